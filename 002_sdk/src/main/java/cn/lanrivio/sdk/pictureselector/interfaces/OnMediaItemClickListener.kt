/*
 * Click on a media cell of the picker grid; position is the index in the adapter's media list.
 */
package cn.lanrivio.sdk.pictureselector.interfaces

import cn.lanrivio.sdk.pictureselector.entity.LocalMedia

interface OnMediaItemClickListener {
    fun onItemClick(media: LocalMedia, position: Int)
}
