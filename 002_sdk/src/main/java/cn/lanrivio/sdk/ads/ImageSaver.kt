/*
 * Downloads an image from a URL with Glide and saves it into the device's shared Pictures
 * collection. saveImageToGallery is the entry point. It checks the URL and whether ContextProvider
 * is ready, then suspends in loadBitmap until BitmapTarget resumes it with the decoded bitmap or
 * an error. It then passes the bitmap to saveBitmap, which picks an image format from the URL's
 * extension. On Android 10 and later saveBitmap writes through MediaStore; on older versions it
 * writes a file directly and broadcasts a media scan. Results come back as ImageSaveResult values
 * (Empty, Failure or Success) rather than as thrown exceptions.
 */
package cn.lanrivio.sdk.ads

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import cn.lanrivio.sdk.session2.ContextProvider
import cn.lanrivio.sdk.util.LogHelper
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

// 保存图片到图库
object ImageSaver {

    /**
     * Connects Glide's callback target to a coroutine: the ready callback and the failed callback
     * each resume the continuation that loadBitmap passes in.
     */
    private class BitmapTarget(
        private val continuation: CancellableContinuation<Bitmap>
    ) : CustomTarget<Bitmap>() {
        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
            LogHelper.i("saveImageToGallery onResourceReady")
            continuation.resume(resource)
        }

        /**
         * Leaves the continuation untouched; only the ready and failed callbacks resume it.
         */
        override fun onLoadCleared(placeholder: Drawable?) {

        }

        override fun onLoadFailed(errorDrawable: Drawable?) {
            // Resuming with an exception makes loadBitmap throw, and saveImageToGallery catches
            // that and turns it into a Failure.
            continuation.resumeWithException(Exception("Failed to load image"))
        }
    }

    private suspend fun loadBitmap(context: Context, url: String): Bitmap {

        return suspendCancellableCoroutine { continuation ->

            val target = BitmapTarget(continuation)

            // This call starts the request, and the lambda then returns at once; the coroutine
            // stays suspended until a BitmapTarget callback fires.
            Glide.with(context)
                .asBitmap()
                .load(url)
                .into(target)

        }
    }

    /**
     * Only the extension of sourceName is used. On Android 10 and later Success carries a path
     * relative to shared storage; on older versions it carries the file's absolute path.
     */
    private suspend fun saveBitmap(context: Context, bitmap: Bitmap, sourceName: String): ImageSaveResult {

        return withContext(Dispatchers.IO) {

            // The name ends with a dot so that the extension added below completes it, for example
            // export_123.png.
            var filename = "export_${System.currentTimeMillis()}."
            var mimeType = "image/jpeg"
            var compressFormat = Bitmap.CompressFormat.JPEG

            try {
                // Takes the text after the last dot, in lowercase: ".../a.WEBP" gives "webp", a
                // name without a dot gives "", and "a.png?v=2" gives "png?v=2", so the last two
                // fall through to JPEG.
                val ext = sourceName.substringAfterLast(".", "").lowercase()

                when (ext) {
                    "png" -> {
                        filename += "png"
                        mimeType = "image/png"
                        compressFormat = Bitmap.CompressFormat.PNG
                    }
                    "webp" -> {
                        filename += "webp"
                        mimeType = "image/webp"
                        compressFormat = Bitmap.CompressFormat.WEBP
                    }
                    else -> filename += "jpg"
                }

            } catch (e: Exception) {
                // If parsing the extension throws, the JPEG defaults set above are kept.
                filename += "jpg"
            }

            LogHelper.i("saveBitmapToGallery filename: $filename\tmimeType: $mimeType\tformat: $compressFormat")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
                    put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/BingoGame")
                    // IS_PENDING=1 keeps the new entry hidden from other apps until its bytes are
                    // written; it is cleared after the stream closes.
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                }

                val collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                try {
                    val uri = context.contentResolver.insert(collection, values)

                    uri?.let {
                        // use closes the stream before the pending flag is cleared. The quality
                        // value 100 is the maximum, and PNG ignores it.
                        context.contentResolver.openOutputStream(it)?.use { outputStream ->
                            bitmap.compress(compressFormat, 100, outputStream)
                        }

                        // Clearing the values first means the update changes only IS_PENDING,
                        // which publishes the finished entry.
                        values.clear()
                        values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                        context.contentResolver.update(it, values, null, null)

                        LogHelper.i("saveBitmapToGallery success")
                        return@withContext ImageSaveResult.Success(Environment.DIRECTORY_PICTURES + "/BingoGame/" + filename)

                    } ?: return@withContext ImageSaveResult.Failure("Failed to insert image into MediaStore")

                } catch (e: Exception) {
                    LogHelper.e("saveBitmapToGallery error: ${e.message}")
                    return@withContext ImageSaveResult.Failure(e.message)
                }
            } else {
                // Before Android 10 the image is written straight into the public Pictures
                // directory, in the same subfolder name that MediaStore uses above.
                val path = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "BingoGame")

                if (!path.exists()) {
                    // The result of mkdirs is not checked; if the folder is missing,
                    // FileOutputStream throws, and the catch below reports it.
                    path.mkdirs()
                }

                try {
                    val image = File(path, filename)
                    FileOutputStream(image).use { fos ->
                        bitmap.compress(compressFormat, 100, fos)
                    }
                    // Asks the media scanner to index the new file so that gallery apps can list
                    // it.
                    context.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(image)))
                    LogHelper.i("saveBitmapToGallery success")
                    return@withContext ImageSaveResult.Success(image.absolutePath)
                } catch (e: Exception) {
                    LogHelper.e("saveBitmapToGallery error: ${e.message}")
                    return@withContext ImageSaveResult.Failure(e.message)
                }
            }
        }

    }

    /**
     * Switches to the IO dispatcher and returns Empty for a blank URL. It returns Failure when the
     * context is not ready or when loading or saving throws.
     */
    suspend fun saveImageToGallery(imageUrl: String): ImageSaveResult {

        return withContext(Dispatchers.IO) {

            // isBlank rejects both empty URLs and URLs made only of whitespace.
            if (imageUrl.isBlank()) {
                LogHelper.e("saveImageToGallery imageUrl is empty")
                return@withContext ImageSaveResult.Empty
            }

            if (!ContextProvider.isReady) {
                LogHelper.e("saveImageToGallery application not initialized")
                return@withContext ImageSaveResult.Failure("Application not initialized")
            }

            val context = ContextProvider.context

            try {
                // The same URL is passed to saveBitmap as the source name, which only reads its
                // extension.
                val bitmap = loadBitmap(context, imageUrl)
                return@withContext saveBitmap(context, bitmap, imageUrl)
            }
            catch (e: Exception) {
                LogHelper.e("saveImageToGallery error: ${e.message}")
                return@withContext ImageSaveResult.Failure(e.message)
            }

        }
    }

}
