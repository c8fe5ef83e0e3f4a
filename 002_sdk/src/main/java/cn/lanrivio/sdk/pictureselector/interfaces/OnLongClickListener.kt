/*
 * Long press on a media item of the preview pager.
 */
package cn.lanrivio.sdk.pictureselector.interfaces

import androidx.recyclerview.widget.RecyclerView
import cn.lanrivio.sdk.pictureselector.entity.LocalMedia

interface OnLongClickListener {
    fun onLongClick(holder: RecyclerView.ViewHolder, position: Int, media: LocalMedia)
}
