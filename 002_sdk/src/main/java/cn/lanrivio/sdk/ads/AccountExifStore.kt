/*
 * Keeps the picture of a quick-registered account (a screenshot showing its name and password) as
 * account_<userName>.jpg with the user name in its EXIF description: in the app's pictures folder
 * and, from Android 10, in the gallery album that MediaStoreHelper.queryAccountImages reads.
 */
package cn.lanrivio.sdk.ads

import android.app.Activity
import android.graphics.Bitmap
import android.media.ExifInterface
import android.os.Environment
import cn.lanrivio.sdk.model.UserModel
import cn.lanrivio.sdk.util.LogHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream

object AccountExifStore {

    /**
     * Returns the (created) file for the account's picture, or null when it cannot be created.
     */
    fun getAccountImageFile(activity: Activity, userName: String): File? = runCatching {
        val dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: activity.filesDir
        File(dir, "account_$userName.jpg").apply {
            parentFile?.mkdirs()
            if (!exists()) createNewFile()
        }
    }.onFailure {
        LogHelper.e("getAccountImageFile error: ${it.message}")
    }.getOrNull()

    /**
     * Writes the bitmap as JPEG into the file, tags it with the user name and copies it to the
     * gallery where MediaStore allows it. Returns false on any failure, which is logged.
     */
    suspend fun saveAccountImage(activity: Activity, file: File, bitmap: Bitmap, userModel: UserModel): Boolean =
        withContext(Dispatchers.IO) {
            runCatching {
                FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
                ExifInterface(file.absolutePath).apply {
                    setAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION, userModel.userName)
                    saveAttributes()
                }
                // Below Android 10 there is no album row to write to, and the app's copy stays.
                val uri = MediaStoreHelper.insertImageUri(activity, file.name)
                if (uri != null) MediaStoreHelper.copyFileToMediaStore(activity, file, uri) else true
            }.onFailure {
                LogHelper.e("saveAccountImage error: ${it.message}")
            }.getOrDefault(false)
        }
}
