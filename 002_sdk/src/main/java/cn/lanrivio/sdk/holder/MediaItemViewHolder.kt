/*
 * An image or video cell of the picker grid: thumbnail, selection number (from the adapter's
 * DataProvider, the picked media) and, for videos, the duration.
 */
package cn.lanrivio.sdk.holder

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import cn.lanrivio.sdk.R
import cn.lanrivio.sdk.adapter2.MediaViewHolder
import cn.lanrivio.sdk.ads.FileUriUtil
import cn.lanrivio.sdk.pictureselector.entity.LocalMedia
import java.util.Locale

class MediaItemViewHolder(itemView: View) : MediaViewHolder(itemView) {

    private val ivThumb: ImageView = itemView.findViewById(R.id.bingo_ps_iv_thumb)
    private val tvSelect: TextView = itemView.findViewById(R.id.bingo_ps_tv_select)
    private val tvDuration: TextView = itemView.findViewById(R.id.bingo_ps_tv_duration)

    /**
     * Also sets the click listener on every bind, so a recycled cell reports its current media and
     * position.
     */
    fun bindData(media: LocalMedia, position: Int) {
        selectorConfig.imageEngine?.loadThumbnail(itemView.context, media.path, ivThumb)
        // The media counts as picked if its path matches one in the provider's list; with no
        // provider, or no match, the index is -1.
        val index = dataProvider?.getMedia()?.indexOfFirst { it.path == media.path } ?: -1
        tvSelect.isSelected = index >= 0
        // Numbers start at 1, so the third picked item shows 3; a cell that is not picked shows an
        // empty label.
        tvSelect.text = if (index >= 0) (index + 1).toString() else ""
        ivThumb.alpha = if (index >= 0) 0.6f else 1f
        if (FileUriUtil.isVideoMime(media.mimeType)) {
            // Duration is in milliseconds and is cut to whole seconds: 125000 becomes 125, shown
            // as 2:05; minutes are not wrapped into hours, so 3725 seconds shows 62:05.
            val seconds = media.duration / 1000
            tvDuration.text = String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60)
            tvDuration.visibility = View.VISIBLE
        } else {
            tvDuration.visibility = View.GONE
        }
        itemView.setOnClickListener { clickListener?.onItemClick(media, position) }
    }
}
