/*
 * The image viewer job: without a URL the viewer says so and closes.
 */
package cn.lanrivio.sdk.lifecycle

import android.os.Bundle
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import cn.lanrivio.sdk.R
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

@RunWith(RobolectricTestRunner::class)
class ImageViewerFragmentTest {

    @Test
    fun emptyUrlShowsItsMessageAndCloses() {
        ContextProvider.initDefault(RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction()
            .add(android.R.id.content, ImageViewerFragment.newInstance(Bundle().apply { putString("url", "") }))
            .commitNow()

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))

        assertEquals(activity.getString(R.string.text_bingo_empty_image_url), ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }
}
