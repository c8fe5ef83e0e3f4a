/*
 * Saves JPEG images into a shared album folder under Pictures and lists them back. A caller first
 * gets a new row from insertImageUri and then fills it with copyFileToMediaStore.
 * queryAccountImages later finds those rows by the album's bucket name and an account_ file-name
 * prefix. Failures are logged and turned into null or false rather than thrown.
 */
package cn.lanrivio.sdk.ads

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import cn.lanrivio.sdk.util.LogHelper
import java.io.File
import java.io.FileInputStream

object MediaStoreHelper {

    /**
     * The last segment of this relative path is the bucket name that queryAccountImages filters
     * on, so the two must stay in step.
     */
    private val albumPath = Environment.DIRECTORY_PICTURES + File.separator + "bingo_game"

    fun insertImageUri(context: Context, fileName: String): Uri? {
        // MediaStore 的 RELATIVE_PATH API 在 Android 10 (API 29)+ 可用
        if (!SdkFeatureGate.isAtLeastQ()) return null
        return runCatching {
            val contentValues = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                put(MediaStore.Images.Media.TITLE, fileName)
                put(MediaStore.MediaColumns.RELATIVE_PATH, albumPath)
                put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
            }
            // Returns the new row's URI, or null if the insert fails; the MIME type is fixed to
            // image/jpeg whatever the file name says.
            context.contentResolver.insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                contentValues
            )
        }.onFailure {
            LogHelper.e("createAccountImageUri error: ${it.message}")
        }.getOrNull()
    }

    suspend fun copyFileToMediaStore(
        context: Context,
        file: File,
        uri: Uri
    ): Boolean = runCatching {
        // Returns false when the resolver gives no output stream or when opening, reading or
        // writing throws; use closes both streams.
        FileInputStream(file).use { fis ->
            context.contentResolver.openOutputStream(uri)?.use { os ->
                fis.copyTo(os, bufferSize = 1024)
                true
            }
        } ?: false
    }.onFailure {
        LogHelper.e("copyFileToMediaStore error: ${it.message}")
    }.getOrDefault(false)

    fun queryAccountImages(context: Context): List<Pair<String, Uri>>? {
        val queryUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(
            MediaStore.Images.ImageColumns._ID,
            MediaStore.Images.ImageColumns.DISPLAY_NAME,
            MediaStore.Images.ImageColumns.DATE_MODIFIED,
            MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
        )
        val selection = "${MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME} = ? " +
            "AND ${MediaStore.Images.ImageColumns.MIME_TYPE} = ?"
        val args = arrayOf("bingo_game", "image/jpeg")
        val sortOrder = "${MediaStore.Images.ImageColumns.DATE_MODIFIED} DESC"

        context.contentResolver.query(
            queryUri,
            projection,
            selection,
            args,
            sortOrder
        )?.use { cursor ->
            val imageList = mutableListOf<Pair<String, Uri>>()
            val nameCol = cursor
                .getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DISPLAY_NAME)
            val idCol = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID)
            while (cursor.moveToNext()) {
                val name = cursor.getString(nameCol)
                // Only names starting with account_ are kept, and the name is cut at its last dot,
                // so account_7.jpg becomes account_7.
                if (name.startsWith("account_")) {
                    val fileName = name.substringBeforeLast('.')
                    val uri = Uri.withAppendedPath(queryUri, cursor.getLong(idCol).toString())
                    imageList.add(fileName to uri)
                }
            }
            return imageList
        }
        // Null means the query itself returned no cursor, while an empty list means the query ran
        // but nothing matched.
        return null
    }
}
