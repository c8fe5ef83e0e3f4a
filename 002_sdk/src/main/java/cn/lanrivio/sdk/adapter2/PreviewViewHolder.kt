/*
 * Base holder for preview pages. bindMedia runs the three abstract bind hooks for image, duration
 * and badge in that order, then attaches click and long-click handlers to the cover image that
 * forward to whichever listeners are set. Screen width, height and status bar height are read once
 * at construction. Playback and recycle hooks are left to subclasses.
 */
package cn.lanrivio.sdk.adapter2

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import cn.lanrivio.sdk.R
import cn.lanrivio.sdk.session.SelectorSession
import cn.lanrivio.sdk.util.DeviceUtil
import cn.lanrivio.sdk.pictureselector.config.SelectorConfig
import cn.lanrivio.sdk.pictureselector.entity.LocalMedia
import cn.lanrivio.sdk.pictureselector.interfaces.OnLongClickListener
import cn.lanrivio.sdk.holder.PreviewAdapter

/**
 * desc   : 预览界面的ViewHolder
 */
abstract class PreviewViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    val selectorConfig: SelectorConfig = SelectorSession.instance.session().config

    // 屏幕信息 宽度，高度，状态栏
    val screenWidth: Int = DeviceUtil.getScreenWidth(itemView.context)
    val screenHeight: Int = DeviceUtil.getScreenHeight(itemView.context)
    val statusBarHeight: Int = DeviceUtil.getStatusBarHeight(itemView.context)

    // 图像显示ImageView
    val coverImage: ImageView = itemView.findViewById(R.id.iv_preview_cover)

    var selectListener: PreviewAdapter.OnSelectListener? = null
    var longClickListener: OnLongClickListener? = null
    var pathListener: PreviewAdapter.OnPathChangedListener? = null

    /**
     * The handlers are reattached on each bind so that they capture the current media and
     * position.
     */
    open fun bindMedia(media: LocalMedia, position: Int) {
        bindImage(media)
        bindDuration(media)
        bindBadge(media)

        coverImage.setOnClickListener {
            onItemSelected(media)
        }

        coverImage.setOnLongClickListener {
            onItemLongClick(this, position, media)
            // Returning false leaves the long press unconsumed, so the view may also deliver a
            // normal click, and with it onItemSelected, when the finger lifts.
            false
        }
    }

    abstract fun bindImage(media: LocalMedia)
    abstract fun bindDuration(media: LocalMedia)
    abstract fun bindBadge(media: LocalMedia)

    abstract fun onPlayStarted()
    abstract fun onPlayStopped()

    abstract fun onRecycled()

    /**
     * 返回预览内容的长宽尺寸.
     *
     * @param media 当前预览的媒体资源
     * @return 媒体资源的尺寸[width, height]
     */
    open fun getImageSize(media: LocalMedia): IntArray {
        // This returns the entry's stored width and height in that order, for example [1080, 1920]
        // for a portrait item.
        return intArrayOf(media.width, media.height)
    }

    // Item的单击事件
    open fun onItemSelected(media: LocalMedia) {
        // Each forwarding method does nothing when its listener is null.
        selectListener?.onSelect(media)
    }

    // Item的长按事件
    open fun onItemLongClick(holder: RecyclerView.ViewHolder, position: Int, media: LocalMedia) {
        longClickListener?.onLongClick(holder, position, media)
    }

    // 真实路径发生变更的时候会回调
    open fun onPathChanged(path: String) {
        pathListener?.onPathChanged(path)
    }
}
