/*
 * Grid adapter for a media list with an optional camera cell at position 0. getItemCount,
 * getItemViewType and onBindViewHolder all shift positions by one when showCameraItem is set, so
 * adapter position p maps to mediaList[p-1]. The view type picks one of three abstract factory
 * methods that subclasses implement. Binding hands each holder the shared click listener and data
 * provider, then passes media rows to bindMedia. appendMedia posts a ranged insert, while
 * setMediaList refreshes everything.
 */
package cn.lanrivio.sdk.adapter2

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import cn.lanrivio.sdk.session.SelectorSession
import cn.lanrivio.sdk.ads.FileUriUtil
import cn.lanrivio.sdk.cache.MediaCache
import cn.lanrivio.sdk.holder.CameraViewHolder
import cn.lanrivio.sdk.holder.MediaItemViewHolder
import cn.lanrivio.sdk.pictureselector.config.SelectorConfig
import cn.lanrivio.sdk.pictureselector.entity.LocalMedia
import cn.lanrivio.sdk.pictureselector.interfaces.OnMediaItemClickListener

abstract class MediaAdapter : RecyclerView.Adapter<MediaViewHolder>() {

    // 全局配置
    val selectorConfig: SelectorConfig = SelectorSession.instance.session().config
    // 媒体缓存
    val mediaCache: MediaCache = MediaCache()

    // 媒体列表
    val mediaList = mutableListOf<LocalMedia>()
    // 是否显示拍照按钮
    var showCameraItem = false

    // 点击事件
    var itemClickListener: OnMediaItemClickListener? = null
    // 数据提供器
    var dataProvider: DataProvider? = null

    fun appendMedia(data: List<LocalMedia>) {
        // The insert starts after the old items plus the camera cell: with 3 items and the camera
        // shown, appending 2 notifies adapter positions 4 and 5.
        val old = mediaList.size
        mediaList.addAll(data)
        // 局部更新
        notifyItemRangeInserted(old + if (showCameraItem) 1 else 0, data.size)
    }

    fun setMediaList(data: List<LocalMedia>) {
        mediaList.clear()
        mediaList.addAll(data)
        // 全量刷新
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MediaViewHolder {
        // 构建LayoutInflater(布局加载器)
        val inflater = LayoutInflater.from(parent.context)
        // 创建结果
        // Any view type other than camera or video gets an image holder.
        return when(viewType) {
            // Subclasses must return a CameraViewHolder here, because onBindViewHolder casts the
            // camera holder to that type.
            TYPE_CAMERA -> createCameraViewHolder(inflater, parent)
            TYPE_VIDEO -> createVideoViewHolder(inflater, parent)
            else -> createImageViewHolder(inflater, parent)
        }
    }

    override fun onBindViewHolder(holder: MediaViewHolder, position: Int) {
        // 基础赋值
        holder.clickListener = itemClickListener
        holder.dataProvider = dataProvider

        val itemType = getItemViewType(position)
        if (itemType == TYPE_CAMERA) {
            (holder as CameraViewHolder).bind(position)
        } else {
            // This removes the camera offset; for example, with the camera shown, position 3 binds
            // mediaList[2].
            val newPosition = if (showCameraItem) position - 1 else position
            bindMedia(holder as MediaItemViewHolder, mediaList[newPosition], newPosition)
        }
    }

    open fun bindMedia(holder: MediaItemViewHolder, media: LocalMedia, position: Int) {
        // The item is read again from mediaList at the already shifted index, so position here is
        // a list index, not an adapter position.
        holder.bindData(mediaList[position], position)
    }

    protected abstract fun createImageViewHolder(inflater: LayoutInflater, parent: ViewGroup): MediaItemViewHolder
    protected abstract fun createVideoViewHolder(inflater: LayoutInflater, parent: ViewGroup): MediaItemViewHolder
    protected abstract fun createCameraViewHolder(inflater: LayoutInflater, parent: ViewGroup): MediaViewHolder

    // 获取Item的类型
    override fun getItemViewType(position: Int): Int {
        // Position 0 is the camera only while showCameraItem is set; otherwise it is the first
        // media item.
        if (showCameraItem && position == 0) {
            // Item ViewType是拍照
            return TYPE_CAMERA
        } else {
            // 计算其他ViewType
            val newPosition = if (showCameraItem) position - 1 else position

            // 获取媒体类型
            val mimeType = mediaList[newPosition].mimeType
            // Anything FileUriUtil does not report as video, including unknown MIME types, is
            // drawn as an image.
            if (FileUriUtil.isVideoMime(mimeType)) {
                return TYPE_VIDEO
            }
            // 其他情况一律返回图片
            return TYPE_IMAGE
        }
    }

    // 获取Item的总数
    override fun getItemCount(): Int {
        return if (showCameraItem) mediaList.size + 1 else mediaList.size
    }

    interface DataProvider {
        fun getMedia(): List<LocalMedia>
    }

    companion object {
        private const val TYPE_CAMERA = -1
        private const val TYPE_IMAGE = 1
        private const val TYPE_VIDEO = 2
    }

}
