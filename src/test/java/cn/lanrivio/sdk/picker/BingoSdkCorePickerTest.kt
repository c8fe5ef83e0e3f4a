/*
 * Runs the SDK's picker from a host activity under Robolectric. One JPEG row goes into the
 * provider registered under the MediaStore authority, media permissions are granted and LogHelper
 * logging is turned on. BingoSdkCore.test is then called on the host, and the intent it starts is
 * built into the picker activity. The test taps the first cell and confirm, then looks in the log
 * for the line that reports one picked path.
 */
package cn.lanrivio.sdk.picker

import android.Manifest
import android.content.ContentValues
import android.os.Bundle
import android.os.Looper
import android.provider.MediaStore
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import cn.lanrivio.sdk.BingoSdkCore
import cn.lanrivio.sdk.R
import cn.lanrivio.sdk.util.LogHelper
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class BingoSdkCorePickerTest {

    class GameActivity : AppCompatActivity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            // The theme is set before super.onCreate because AppCompat sets up the window from
            // whatever theme is in place at that call.
            setTheme(R.style.BingoPictureSelectorTheme)
            super.onCreate(savedInstanceState)
        }
    }

    @Test
    fun testOpensThePickerAndLogsThePickedPaths() {
        Robolectric.setupContentProvider(PictureSelectorTest.MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
        val app = RuntimeEnvironment.getApplication()
        app.contentResolver.insert(MediaStore.Files.getContentUri("external"), ContentValues().apply {
            put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
            put(MediaStore.Files.FileColumns.MEDIA_TYPE, 1)
            put(MediaStore.MediaColumns.SIZE, 1000L)
        })
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        LogHelper.enable(true)
        val game = Robolectric.buildActivity(GameActivity::class.java).setup().get()

        BingoSdkCore.test(game)
        val picker = Robolectric.buildActivity(PictureSelectorActivity::class.java, shadowOf(game).nextStartedActivity)
            .setup().get()
        val grid = picker.findViewById<RecyclerView>(R.id.bingo_ps_rv_media)
        // The loop always runs 100 rounds. Each round idles the main looper and sleeps 20 ms only
        // while the grid has no children yet.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (grid.childCount == 0) Thread.sleep(20)
        }
        grid.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        picker.findViewById<android.view.View>(R.id.bingo_ps_tv_confirm).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // The single inserted row gets id 1, so the one pick reads back as the images Uri with id
        // 1.
        assertTrue(ShadowLog.getLogs().any { it.msg == "chose file onResult: 1, [content://media/external/images/media/1]" })
    }
}
