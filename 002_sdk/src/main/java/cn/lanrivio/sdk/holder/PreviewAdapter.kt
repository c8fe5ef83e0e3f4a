/*
 * The picker's preview pager adapter; holds the listener types its PreviewViewHolder calls.
 */
package cn.lanrivio.sdk.holder

import androidx.recyclerview.widget.RecyclerView
import cn.lanrivio.sdk.adapter2.PreviewViewHolder
import cn.lanrivio.sdk.pictureselector.entity.LocalMedia

abstract class PreviewAdapter : RecyclerView.Adapter<PreviewViewHolder>() {

    interface OnSelectListener {
        fun onSelect(media: LocalMedia)
    }

    interface OnPathChangedListener {
        fun onPathChanged(path: String)
    }
}
