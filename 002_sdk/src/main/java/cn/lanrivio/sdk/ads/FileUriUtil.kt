/*
 * Classifies media by MIME type or file extension, builds MediaStore URI strings and paged query
 * bundles, and reads dimensions or duration from a path or content URI into a MediaInfo. The
 * predicate helpers are pure checks that return false on null input. getMediaUriString and
 * loadMediaInfo both route on the image, video and audio prefix checks in that order, so a MIME
 * type is handled by the first family it matches. loadMediaInfo is a suspend function that moves
 * its blocking reads onto the IO dispatcher.
 */
package cn.lanrivio.sdk.ads

import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.TextUtils
import android.webkit.MimeTypeMap
import androidx.exifinterface.media.ExifInterface
import cn.lanrivio.sdk.io.StreamCloser
import cn.lanrivio.sdk.pictureselector.entity.MediaInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.InputStream
import java.net.URLConnection
import java.util.Locale
import android.media.MediaMetadataRetriever

object FileUriUtil {

    // 1. 判断图片
    fun isImageMime(mime: String?): Boolean = mime?.startsWith("image") ?: false

    // 2. 判断视频
    fun isVideoMime(mime: String?): Boolean = mime?.startsWith("video") ?: false

    // 3. 判断音频
    fun isAudioMime(mime: String?): Boolean = mime?.startsWith("audio") ?: false

    // 判断通配图片类型 image/*
    fun isImageWildcard(mime: String?): Boolean {
        // Matches only the literal wildcard prefix, so a concrete type such as image/png returns
        // false.
        return mime?.startsWith("image/*") ?: false
    }

    // 极端图片：长宽比超过 3:1
    fun isExtremeRatio(shortSide: Int, longSide: Int): Boolean {
        // True only when both sides are positive and the long side exceeds three times the short
        // one: 100 and 301 gives true, 100 and 300 gives false, and any zero or negative side
        // gives false.
        return shortSide > 0 && longSide > 0 && longSide > shortSide * 3
    }

    fun isGifMime(mime: String?): Boolean {
        // Compares exactly, so only these two spellings match, and a mixed case such as image/Gif
        // does not.
        return mime?.let { it == "image/gif" || it == "image/GIF" } ?: false
    }

    fun hasGifExtension(path: String?): Boolean {
        // Lowercases with the default locale before the suffix check, so photo.GIF also matches.
        return path?.lowercase(Locale.getDefault())?.endsWith(".gif") ?: false
    }

    fun isWebpMime(mime: String?): Boolean {
        return mime?.let { it == "image/webp" } ?: false
    }

    fun isBmpMime(mime: String?): Boolean {
        return mime?.let { it == "image/bmp" } ?: false
    }

    fun isHeicMime(mime: String?): Boolean {
        return mime?.let { it == "image/heic" } ?: false
    }

    fun hasWebpExtension(path: String?): Boolean {
        return path?.lowercase(Locale.getDefault())?.endsWith(".webp") ?: false
    }

    fun isContentUri(url: String): Boolean {
        if (TextUtils.isEmpty(url)) return false
        return url.startsWith("content://")
    }

    //获取mineType
    fun getMimeType(url: String?): String? {
        val extension = MimeTypeMap.getFileExtensionFromUrl(url)
        val mimeTypeMap = MimeTypeMap.getSingleton()
        var contentType =
            mimeTypeMap.getMimeTypeFromExtension(extension!!.lowercase(Locale.getDefault()))
        // When the platform map has no entry, it falls back to the JDK file-name map on the last
        // path segment, and the result may still be null.
        if (TextUtils.isEmpty(contentType)) {
            val fileNameMap = URLConnection.getFileNameMap()
            val fileName = url?.let { File(it).name }
            contentType = fileNameMap.getContentTypeFor(fileName)
        }
        return contentType
    }

    //获取MediaUriString
    fun getMediaUriString(id: Long, mime: String?): String {
        // Image, video and audio collections are tried in that order, and any other or null MIME
        // type falls back to the generic external Files collection.
        val uri: Uri = when {
            isImageMime(mime) -> {
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            }

            isVideoMime(mime) -> {
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            }

            isAudioMime(mime) -> {
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            }

            else -> {
                MediaStore.Files.getContentUri("external")
            }
        }
        // Appends the row id as the last path segment, so id 42 with image/png gives the external
        // images URI followed by /42.
        return ContentUris.withAppendedId(uri, id).toString()
    }

    fun buildQueryArgs(
        selection: String,
        selectionArgs: Array<String>,
        limit: Int,
        offset: Int,
        sortOrder: String?
    ): Bundle {
        val queryArgs = Bundle()
        // Selection, its arguments and the sort order are added only when
        // SdkFeatureGate.isAtLeastOreo() is true; otherwise the bundle stays empty and gives
        // callers no filtering.
        if (SdkFeatureGate.isAtLeastOreo()) {
            queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selection)
            queryArgs.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, selectionArgs)
            queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, sortOrder)
        }
        if (SdkFeatureGate.isAtLeastR()) {
            // Limit and offset are packed into one string, so limit 20 and offset 40 become "20
            // offset 40"; when isAtLeastR() is false, no paging is set.
            queryArgs.putString(ContentResolver.QUERY_ARG_SQL_LIMIT, "$limit offset $offset")
        }
        return queryArgs
    }

    suspend fun loadMediaInfo(context: Context, mimeType: String?, path: String): MediaInfo = withContext(Dispatchers.IO) {
            // Only mimeType is set up front, so a MIME type outside the three families yields a
            // MediaInfo with its own defaults for every other field.
            val media = MediaInfo()
            media.mimeType = mimeType
            if (isImageMime(mimeType)) {
                var exif: ExifInterface? = null
                var inputStream: InputStream? = null
                if (isContentUri(path)) {
                    inputStream = context.contentResolver.openInputStream(Uri.parse(path))
                    // EXIF is read from a content URI only when the stream opened and the device
                    // is on API 24 or later; otherwise exif stays null and width and height are
                    // left unset.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && inputStream != null) {
                        exif = ExifInterface(inputStream)
                    }
                } else {
                    exif = ExifInterface(path)
                }
                if (exif != null) {
                    val orientation = exif.getAttributeInt(
                        ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL
                    )
                    // Missing size tags default to 0, which passes straight into the result.
                    val width = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0)
                    val height = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0)
                    when (orientation) {
                        // These four orientations mean the stored pixels are turned a quarter
                        // turn, so the displayed width is the stored height: a 4000 by 3000 image
                        // tagged ROTATE_90 is reported as 3000 wide and 4000 tall.
                        ExifInterface.ORIENTATION_TRANSPOSE, ExifInterface.ORIENTATION_ROTATE_90, ExifInterface.ORIENTATION_TRANSVERSE, ExifInterface.ORIENTATION_ROTATE_270 -> {
                            media.width = height
                            media.height = width
                        }

                        else -> {
                            media.width = width
                            media.height = height
                        }
                    }
                }
                // Closes the stream opened for the content URI; file paths never open one here.
                if (inputStream != null) {
                    StreamCloser.close(inputStream)
                }
            } else if (isVideoMime(mimeType)) {
                val retriever = MediaMetadataRetriever()
                try {
                    if (isContentUri(path)) {
                        retriever.setDataSource(context, Uri.parse(path))
                    } else {
                        retriever.setDataSource(path)
                    }
                    var metaData = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                    if (metaData != null) {
                        media.duration = metaData.toLong()
                    }
                    metaData = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
                    if (metaData != null) {
                        media.orientation = metaData.toInt()
                    }
                    // A 90 or 270 degree rotation swaps the stored width and height, the same way
                    // as in the image branch.
                    if (media.orientation == 90 || media.orientation == 270) {
                        metaData = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                        if (metaData != null) {
                            media.height = metaData.toInt()
                        }
                        metaData = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                        if (metaData != null) {
                            media.width = metaData.toInt()
                        }
                    } else {
                        metaData = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                        if (metaData != null) {
                            media.width = metaData.toInt()
                        }
                        metaData = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                        if (metaData != null) {
                            media.height = metaData.toInt()
                        }
                    }
                } finally {
                    // Releases the native retriever whether or not extraction succeeded.
                    retriever.release()
                }
            } else if (isAudioMime(mimeType)) {
                val retriever = MediaMetadataRetriever()
                try {
                    if (isContentUri(path)) {
                        retriever.setDataSource(context, Uri.parse(path))
                    } else {
                        retriever.setDataSource(path)
                    }
                    // Audio yields only a duration, in milliseconds; width and height are never
                    // set.
                    val metaData = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                    if (metaData != null) {
                        media.duration = metaData.toLong()
                    }
                } finally {
                    retriever.release()
                }
            }
            media
        }
}
