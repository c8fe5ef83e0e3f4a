/*
 * The picture selector's image loader over Glide; the picker creates it from the class that
 * setImageEngine names.
 */
package cn.lanrivio.sdk.engine

import android.content.Context
import android.widget.ImageView
import cn.lanrivio.sdk.imageloader.ImageLoader
import com.bumptech.glide.Glide

/**
 * Each call goes through Glide.with(context), which ties the request to that context's lifecycle,
 * so requests stop when that screen is destroyed.
 */
class ImageEngine : ImageLoader {

    override fun loadImage(context: Context, imageUrl: String, imageView: ImageView) {
        Glide.with(context).load(imageUrl).into(imageView)
    }

    override fun loadResizedImage(context: Context, imageUrl: String, width: Int, height: Int, imageView: ImageView) {
        // override sets the decoded size in pixels, so a large image is not held in memory at full
        // resolution.
        Glide.with(context).load(imageUrl).override(width, height).into(imageView)
    }

    override fun loadGif(context: Context, imageUrl: String, imageView: ImageView) {
        Glide.with(context).asGif().load(imageUrl).into(imageView)
    }

    override fun loadThumbnail(context: Context, imageUrl: String, imageView: ImageView) {
        // Thumbnails are decoded at 240 by 240 and center-cropped, so every grid cell is filled
        // whatever the media's aspect ratio.
        Glide.with(context).load(imageUrl).override(THUMBNAIL_SIZE, THUMBNAIL_SIZE).centerCrop().into(imageView)
    }

    override fun pauseRequests(context: Context) {
        // Holds back every request of that context until resumeRequests is called for the same
        // context.
        Glide.with(context).pauseRequests()
    }

    override fun resumeRequests(context: Context) {
        Glide.with(context).resumeRequests()
    }

    companion object {
        private const val THUMBNAIL_SIZE = 240
    }
}
