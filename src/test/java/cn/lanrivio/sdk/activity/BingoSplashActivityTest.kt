/*
 * The splash asks the stand-in server for the privacy agreement (version 1).
 */
package cn.lanrivio.sdk.activity

import android.os.Looper
import android.widget.TextView
import cn.lanrivio.sdk.R
import cn.lanrivio.sdk.TestHost
import cn.lanrivio.sdk.dialog.DialogController
import cn.lanrivio.sdk.session2.ContextProvider
import cn.lanrivio.sdk.standin.SdkServerStandIn
import java.security.Permission
import java.time.Duration
import cn.lanrivio.sdk.util.ThrottleUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BingoSplashActivityTest {
    private val server = SdkServerStandIn().start()

    @Before
    fun setUp() {
        // Click throttles are process-wide and keyed by name; each test starts with none.
        ThrottleUtils.clearAllThrottleStates()
        ContextProvider.initDefault(RuntimeEnvironment.getApplication())
        ContextProvider.channelParam.extraMap["server_url"] = server.url
    }

    @After
    fun tearDown() {
        // The dialog manager outlives a test's activities: the next test must not find this one's dialog.
        DialogController.instance.clearAll()
        ContextProvider.channelParam.extraMap.clear()
        server.shutdown()
    }

    private fun start() = Robolectric.buildActivity(BingoSplashActivity::class.java).setup().get()

    private fun privacyDialog() = DialogController.instance.getShowingDialog()?.takeIf { it.isShowing }

    // Moves the main looper's clock on (the splash waits 1 s) while the fetch runs on the IO threads.
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        assertTrue(done())
    }

    @Test
    fun agreeStartsTheGameAndIsRemembered() {
        val first = start()
        idleUntil { privacyDialog() != null }
        assertEquals("Privacy", (privacyDialog()!!.getView(R.id.bingo_tv_title) as TextView).text.toString())
        TestHost.drawShowingDialog("privacy_dialog")
        privacyDialog()!!.getView(R.id.bingo_btn_agree).performClick()
        idleUntil { first.isFinishing }
        assertEquals("${first.packageName}.launcher", shadowOf(first).nextStartedActivity.action)

        val second = start()
        idleUntil { second.isFinishing }
        assertNull(privacyDialog())
        assertEquals("${second.packageName}.launcher", shadowOf(second).nextStartedActivity.action)
    }

    @Test
    fun disagreeExitsTheProcess() {
        start()
        idleUntil { privacyDialog() != null }
        var status: Int? = null
        // exitProcess would end the test JVM: a security manager catches the exit and its status instead.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(code: Int) {
                status = code
                throw SecurityException("exit $code")
            }
        })
        try {
            privacyDialog()!!.getView(R.id.bingo_btn_disagree).performClick()
        } catch (e: SecurityException) {
        } finally {
            System.setSecurityManager(null)
        }
        assertEquals(0, status)
    }
}
