/*
 * Writes a 4x2 JPEG, stamps an EXIF orientation into it and checks that FileUriUtil.loadMediaInfo
 * reports width and height with that orientation applied.
 */
package cn.lanrivio.sdk.ads

import androidx.exifinterface.media.ExifInterface
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.awt.image.BufferedImage
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class FileUriUtilTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun imageSizeFollowsExifOrientation() {
        // a stored 4x2 JPEG: turned upside down it stays 4x2, transposed it shows as 2x4
        assertEquals(4 to 2, sizeOf(ExifInterface.ORIENTATION_ROTATE_180))
        assertEquals(2 to 4, sizeOf(ExifInterface.ORIENTATION_TRANSPOSE))
    }

    private fun sizeOf(orientation: Int): Pair<Int, Int> {
        // The orientation in the file name keeps the two calls from asking the folder for the same
        // file.
        val file = folder.newFile("photo$orientation.jpg")
        ImageIO.write(BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB), "jpg", file)
        // saveAttributes writes the tag into the file on disk, where loadMediaInfo reads it by
        // path.
        ExifInterface(file).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "$orientation") }.saveAttributes()
        val info = runBlocking { FileUriUtil.loadMediaInfo(RuntimeEnvironment.getApplication(), "image/jpeg", file.path) }
        return info.width to info.height
    }
}
