/*
 * The force-offline job: after login the heartbeat runs while the game is in the foreground; the server answers
 * it -3003 (signed in elsewhere): the SDK logs the player out (the host's onLogout) and shows the force-offline
 * dialog with the server's message, which its button closes. The unread counts the server gives per float window
 * show on the ball (its red dot) and in the user center. Logged events are reported and then deleted.
 */
package cn.lanrivio.sdk.delegate

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ProcessLifecycleOwner
import cn.lanrivio.sdk.BingoSdkCore
import cn.lanrivio.sdk.R
import cn.lanrivio.sdk.TestHost
import cn.lanrivio.sdk.ads.LogRepository
import cn.lanrivio.sdk.ads.PollingManager
import cn.lanrivio.sdk.dialog.DialogController
import cn.lanrivio.sdk.example.ExampleGameActivity
import cn.lanrivio.sdk.session2.ContextProvider
import cn.lanrivio.sdk.standin.SdkServerStandIn
import java.time.Duration
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ForceOfflineTest {
    private val server = SdkServerStandIn().start()
    private val game = Robolectric.buildActivity(ExampleGameActivity::class.java)

    @Volatile
    private var online = true

    @After
    fun tearDown() {
        online = false
        // the game leaves: the process goes to the background (0.7 s later) and the polling stops
        game.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        PollingManager.stopAllTasks()
        DialogController.instance.clearAll()
        server.shutdown()
    }

    /**
     * The device's network: Robolectric's connectivity service never calls a network callback back, a device's
     * does at once; this answers the SDK's check (NetworkStateChecker) that there is one.
     */
    private fun deviceOnline() {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        thread(isDaemon = true) {
            while (online) {
                runCatching { shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(connectivity.activeNetwork!!) } }
                Thread.sleep(5)
            }
        }
    }

    /** The game started and its player logged in on the login surface; the heartbeat has run once. */
    private fun loggedInGame(): ExampleGameActivity {
        TestHost.startSdk(server.url)
        // what the host app's merged manifest does: androidx.startup starts the process lifecycle
        ProcessLifecycleOwner::class.java.getMethod("init\$lifecycle_process_release", Context::class.java)
            .invoke(null, RuntimeEnvironment.getApplication())
        deviceOnline()
        // the player logs in on the login surface, which comes over the game and then gives way to it again
        TestHost.startGameAndLogIn(game)
        TestHost.waitFor("the first heartbeat") { LINE_HEART in server.served }
        return game.get()
    }

    @Test
    fun heartbeatAnsweredSignedInElsewhereLogsOutAndShowsTheForceOfflineDialog() {
        val host = loggedInGame()
        // an hour on, the next heartbeat hears that the account signed in on another device
        server.replyNextOn(LINE_HEART, """{"code":-3003,"msg":"Signed in on another device","data":null}""")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(60))
        TestHost.waitFor("the force-offline dialog") {
            DialogController.instance.getShowingDialog()?.dialogId() == "force_offline_dialog"
        }
        val dialog = DialogController.instance.getShowingDialog()!!
        assertEquals("Signed in on another device", (dialog.getView(R.id.bingo_tv_msg) as TextView).text.toString())
        assertEquals(listOf("onLogout()"), host.received.filter { it.startsWith("onLogout") })
        assertFalse(BingoSdkCore.isLogin())

        dialog.getView(R.id.bingo_btn_known).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
        assertFalse(ContextProvider.sessionState.forceOffline)
        assertEquals(1, host.received.count { it.startsWith("onLogout") })
    }

    @Test
    fun heartbeatThatEndsThePlayTimeShowsItsReasonAndLogsOut() {
        val host = loggedInGame()
        server.replyNextOn(LINE_HEART, """{"code":0,"msg":"ok","data":{"continueGame":false,"reason":"Play time is up for today"}}""")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(60))
        TestHost.waitFor("onLogout and the dialog") {
            "onLogout()" in host.received && DialogController.instance.getShowingDialog() != null
        }
        val dialog = DialogController.instance.getShowingDialog()!!
        assertEquals("Play time is up for today", (dialog.getView(R.id.bingo_tv_msg) as TextView).text.toString())
        assertFalse(BingoSdkCore.isLogin())
    }

    @Test
    fun serversUnreadCountShowsOnTheBallAndInTheUserCenter() {
        val host = loggedInGame()
        TestHost.waitFor("the ball's red dot") { TestHost.ball(host).getChildAt(1).visibility == View.VISIBLE }
        val entries = TestHost.openUserCenter(host)
        // the bind entry, the account window (type 1) and the service window (type 2), which has unread messages
        val unread = (0 until entries.adapter!!.itemCount).map {
            entries.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<View>(R.id.tv_unread).visibility == View.VISIBLE
        }
        assertEquals(listOf(false, false, true), unread)
    }

    @Test
    fun loggedEventIsReportedOnceAndThenDeleted() {
        loggedInGame()
        LogRepository.logEvent("check_out")
        fun stored() = runBlocking { LogRepository.queryLogs(System.currentTimeMillis(), 30).first() }
        TestHost.waitFor("the event stored") { stored().isNotEmpty() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        // the report that the server accepted deletes its events, so the next run has nothing to send
        TestHost.waitFor("the event reported and deleted") { LOG_REPORT in server.served && stored().isEmpty() }
        val reports = server.served.count { it == LOG_REPORT }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        Thread.sleep(500)
        assertEquals(reports, server.served.count { it == LOG_REPORT })
    }

    private companion object {
        const val LOG_REPORT = "/api/v1/sys/log/save/dot/newVersion"
        const val LINE_HEART = "/api/v2/account/user/sea/line_heart"
    }
}
