/*
 * The reset-password job: from the login surface "forgot password" sends a code to the e-mail, a too short
 * password is refused, and the code with a new password resets it at the stand-in server and returns to login.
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

        screen().findViewById<EditText>(R.id.bingo_et_account).setText("player@example.com")
        screen().findViewById<TextView>(R.id.bingo_btn_send_code).performClick()
        assertTrue(server.takeRequest()!!.path!!.endsWith("/sendCodeFoundPassWord"))

        screen().findViewById<EditText>(R.id.bingo_et__code).setText("123456")
        screen().findViewById<EditText>(R.id.bingo_et_password).setText("12345")
        screen().findViewById<EditText>(R.id.bingo_et_confirm_password).setText("12345")
        screen().findViewById<TextView>(R.id.bingo_btn_reset).performClick()
        assertEquals(surface.getString(R.string.text_bingo_password_too_short), ShadowToast.getTextOfLatestToast())

        // the player takes a moment to retype (taps on one button within 1.5 s count once)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        screen().findViewById<EditText>(R.id.bingo_et_password).setText("secret123")
        screen().findViewById<EditText>(R.id.bingo_et_confirm_password).setText("secret123")
        screen().findViewById<TextView>(R.id.bingo_btn_reset).performClick()
        TestHost.waitFor("the reset") { ShadowToast.getTextOfLatestToast() == surface.getString(R.string.text_bingo_password_reset_success) }
        assertTrue(server.takeRequest()!!.path!!.endsWith("/updatePasswordFromEmail"))
        // back on the login screen
        TestHost.waitFor("the login screen") { surface.supportFragmentManager.findFragmentById(R.id.bingo_surface_fragment_container) is MainLoginFragment }
    }
}
