/*
 * The image viewer job: without a URL the viewer says so and closes; the shown image is saved into the gallery,
 * also when the viewer is closed before the save is done.
 */
package cn.lanrivio.sdk.lifecycle

import android.os.Bundle
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import cn.lanrivio.sdk.R
import cn.lanrivio.sdk.TestHost
import cn.lanrivio.sdk.picker.PictureSelectorTest
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import cn.lanrivio.sdk.bind.ImageViewerFragment
import cn.lanrivio.sdk.session2.ContextProvider
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Covers a blank url, and a save that must still finish after the viewer's activity is gone.
 */
@RunWith(RobolectricTestRunner::class)
class ImageViewerFragmentTest {

    @Test
    fun emptyUrlShowsItsMessageAndCloses() {
        // The SDK context is set up before the fragment is added, as in the second test.
        ContextProvider.initDefault(RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction()
            .add(android.R.id.content, ImageViewerFragment.newInstance(Bundle().apply { putString("url", "") }))
            .commitNow()

        // Moves the main looper 300 ms ahead, so work the fragment posted up to then, such as the
        // toast and the finish, has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))

        // The toast must be exactly the empty-url resource string.
        assertEquals(activity.getString(R.string.text_bingo_empty_image_url), ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun savingTheShownImagePutsItIntoTheGallery() {
        ContextProvider.initDefault(RuntimeEnvironment.getApplication())
        // the device's MediaStore, and an image the viewer loads from a content Uri
        Robolectric.setupContentProvider(PictureSelectorTest.MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
        // The resolver is shadowed so the test decides what each Uri reads from and writes to.
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        // An 8×8 red PNG, encoded in memory, is the image the viewer will load.
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val image = Uri.parse("content://cn.lanrivio.test/notice.png")
        // Each open of the Uri gets a new stream over the same bytes, so repeated reads all start
        // at the first byte.
        shadowOf(resolver).registerInputStreamSupplier(image) { ByteArrayInputStream(png) }
        val saved = ByteArrayOutputStream()
        // Whatever the save writes to MediaStore row 1 lands in saved, so the test relies on the
        // MediaStoreStandIn provider handing back this Uri for the insert.
        shadowOf(resolver).registerOutputStream(Uri.parse("content://media/external_primary/images/media/1"), saved)

        val viewer = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        val activity = viewer.get()
        activity.supportFragmentManager.beginTransaction()
            .add(android.R.id.content, ImageViewerFragment.newInstance(Bundle().apply { putString("url", image.toString()) }))
            .commitNow()
        activity.findViewById<android.view.View>(R.id.tv_save_image).performClick()
        // Destroying the activity right after the click checks that the save outlives the screen.
        viewer.pause().stop().destroy()
        // Polls until bytes have been written, since the save may finish only after the click
        // returns.
        TestHost.waitFor("the saved image") { saved.size() > 0 }
        // Checks only the prefix: the success string is formatted with an empty argument and
        // trimmed, so the real argument is ignored.
        TestHost.waitFor("the toast") { ShadowToast.getTextOfLatestToast()?.startsWith(activity.getString(R.string.text_bingo_save_image_success, "").trim()) == true }
    }
}
