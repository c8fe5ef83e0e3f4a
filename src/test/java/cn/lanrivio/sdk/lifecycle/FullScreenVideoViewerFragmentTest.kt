/*
 * The video viewer job: the video plays once
 * prepared, a tap on the play button pauses it and the next one resumes it.
 */
package cn.lanrivio.sdk.lifecycle

import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.fragment.app.FragmentActivity
import cn.lanrivio.sdk.R
import cn.lanrivio.sdk.player.VideoPlayer
import cn.lanrivio.sdk.session2.ContextProvider
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/**
 * The player here is Robolectric's shadow MediaPlayer, so "playing" is that shadow's state and no
 * real decoding happens.
 */
@RunWith(RobolectricTestRunner::class)
class FullScreenVideoViewerFragmentTest {

    @Test
    fun playsWhenPreparedAndPlayButtonPausesAndResumes() {
        val app = RuntimeEnvironment.getApplication()
        ContextProvider.initDefault(app)
        val url = "https://cdn.example.com/clip.mp4"
        // The shadow player only plays sources registered this way: 10 000 ms of media and a
        // preparation delay of 0, so preparing completes as soon as the looper runs.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(url)), ShadowMediaPlayer.MediaInfo(10_000, 0))

        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // commitNow adds the fragment synchronously, so its views exist for the lookups below.
        activity.supportFragmentManager.beginTransaction()
            .add(android.R.id.content, FullScreenVideoViewerFragment.newInstance(Bundle().apply { putString("url", url) }))
            .commitNow()
        // Running the main looper delivers the prepared callback, so playback has started before
        // the first check.
        shadowOf(Looper.getMainLooper()).idle()

        // Takes the player as child 0 of bingo_layout_main, so this fails if the fragment puts
        // anything before it.
        val player = activity.findViewById<FrameLayout>(R.id.bingo_layout_main).getChildAt(0) as VideoPlayer
        val playButton = activity.findViewById<ImageView>(R.id.iv_play)
        assertTrue(player.isPlaying())

        // One click pauses; idling lets any work posted by the click run before the state is read.
        playButton.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(player.isPlaying())

        // The same button resumes, so it toggles rather than only pausing.
        playButton.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(player.isPlaying())
    }
}
