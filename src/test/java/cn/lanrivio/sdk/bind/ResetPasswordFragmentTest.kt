/*
 * The reset-password job: from the login surface "forgot password" sends a code to the e-mail (none without an
 * e-mail; no second one until the 60 s wait is over), a too short password or two that differ are refused, and
 * the code with a new password resets it at the stand-in server and returns to login.
 */
package cn.lanrivio.sdk.bind

import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import cn.lanrivio.sdk.R
import cn.lanrivio.sdk.TestHost
import cn.lanrivio.sdk.activity.BingoSurfaceActivity
import cn.lanrivio.sdk.ads.DialogLauncher
import cn.lanrivio.sdk.dialog.DialogController
import cn.lanrivio.sdk.session2.ContextProvider
import cn.lanrivio.sdk.standin.SdkServerStandIn
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ResetPasswordFragmentTest {
    private val server = SdkServerStandIn().start()

    @After
    fun tearDown() {
        DialogController.instance.clearAll()
        ContextProvider.channelParam.extraMap.clear()
        server.shutdown()
    }

    /** The player takes a moment to retype (taps on one button within 1.5 s count once). */
    private fun retype() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    @Test
    fun codeAndNewPasswordResetItAndReturnToLogin() {
        TestHost.startSdk(server.url)
        val game = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        DialogLauncher.showLoginDialog(game)
        val surface = Robolectric.buildActivity(BingoSurfaceActivity::class.java, shadowOf(game).nextStartedActivity).setup().get()
        surface.findViewById<TextView>(R.id.bingo_tv_forget_password).performClick()
        // the screen on top (the login screen's views may still be fading out under it)
        fun screen() = surface.supportFragmentManager.findFragmentById(R.id.bingo_surface_fragment_container)!!.requireView()
        TestHost.waitFor("the reset screen") { surface.supportFragmentManager.findFragmentById(R.id.bingo_surface_fragment_container) is ResetPasswordFragment }

        val sendCode = screen().findViewById<TextView>(R.id.bingo_btn_send_code)
        sendCode.performClick()
        assertEquals(surface.getString(R.string.text_bingo_email_empty), ShadowToast.getTextOfLatestToast())
        retype()
        screen().findViewById<EditText>(R.id.bingo_et_account).setText("player@example.com")
        sendCode.performClick()
        assertTrue(server.takeRequest()!!.path!!.endsWith("/sendCodeFoundPassWord"))
        TestHost.waitFor("the wait for a second code") { !sendCode.isEnabled }
        // the seconds left of the 60 s wait (the countdown reads the wall clock)
        assertTrue(sendCode.text.toString() in listOf(60, 59).map { surface.getString(R.string.text_bingo_resend_code_interval, it) })

        screen().findViewById<EditText>(R.id.bingo_et__code).setText("123456")
        screen().findViewById<EditText>(R.id.bingo_et_password).setText("12345")
        screen().findViewById<EditText>(R.id.bingo_et_confirm_password).setText("12345")
        screen().findViewById<TextView>(R.id.bingo_btn_reset).performClick()
        assertEquals(surface.getString(R.string.text_bingo_password_too_short), ShadowToast.getTextOfLatestToast())

        retype()
        screen().findViewById<EditText>(R.id.bingo_et_password).setText("secret123")
        screen().findViewById<EditText>(R.id.bingo_et_confirm_password).setText("secret124")
        screen().findViewById<TextView>(R.id.bingo_btn_reset).performClick()
        assertEquals(surface.getString(R.string.text_bingo_password_difference), ShadowToast.getTextOfLatestToast())

        retype()
        screen().findViewById<EditText>(R.id.bingo_et_confirm_password).setText("secret123")
        screen().findViewById<TextView>(R.id.bingo_btn_reset).performClick()
        TestHost.waitFor("the reset") { ShadowToast.getTextOfLatestToast() == surface.getString(R.string.text_bingo_password_reset_success) }
        assertTrue(server.takeRequest()!!.path!!.endsWith("/updatePasswordFromEmail"))
        // back on the login screen
        TestHost.waitFor("the login screen") { surface.supportFragmentManager.findFragmentById(R.id.bingo_surface_fragment_container) is MainLoginFragment }
    }
}
