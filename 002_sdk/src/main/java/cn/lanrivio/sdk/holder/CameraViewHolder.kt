/*
 * The camera cell at position 0 of the picker grid (shown only when MediaAdapter.showCameraItem is
 * set); it has no data to bind.
 */
package cn.lanrivio.sdk.holder

import android.view.View
import cn.lanrivio.sdk.adapter2.MediaViewHolder

class CameraViewHolder(itemView: View) : MediaViewHolder(itemView) {

    fun bind(position: Int) = Unit
}
