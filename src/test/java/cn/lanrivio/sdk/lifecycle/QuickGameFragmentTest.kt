/*
 * The quick registration job: on the login surface "quick game" registers a new account at the stand-in
 * server, shows its name, and "next" logs the player in (onLoginFinished 0) and closes the surface.
 */
package cn.lanrivio.sdk.lifecycle

import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import cn.lanrivio.sdk.R
import cn.lanrivio.sdk.TestHost
import cn.lanrivio.sdk.activity.BingoSurfaceActivity
import cn.lanrivio.sdk.ads.DialogLauncher
import cn.lanrivio.sdk.dialog.DialogController
import cn.lanrivio.sdk.session2.ContextProvider
import cn.lanrivio.sdk.standin.SdkServerStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Drives the login surface end to end against the local SdkServerStandIn server.
 */
@RunWith(RobolectricTestRunner::class)
class QuickGameFragmentTest {
    /**
     * Each test instance starts its own server at construction; tearDown shuts it down.
     */
    private val server = SdkServerStandIn().start()
    /**
     * TestHost.recordLogins adds one pair per onLoginFinished call; only the first element, the
     * result code, is checked.
     */
    private val logins = mutableListOf<Pair<Int, String>>()

    @After
    fun tearDown() {
        // ContextProvider and DialogController state is shared across tests, so dialogs, the
        // callback and the channel extras are cleared here before the server stops.
        DialogController.instance.clearAll()
        ContextProvider.callback = null
        ContextProvider.channelParam.extraMap.clear()
        server.shutdown()
    }

    @Test
    fun quickGameRegistersAndLogsIn() {
        TestHost.startSdk(server.url)
        TestHost.recordLogins(logins)
        val game = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        DialogLauncher.showLoginDialog(game)
        // Robolectric records the started activity instead of launching it, so the surface is
        // built from the intent the game started.
        val surface = Robolectric.buildActivity(BingoSurfaceActivity::class.java, shadowOf(game).nextStartedActivity).setup().get()

        surface.findViewById<TextView>(R.id.bingo_tv_quick_game).performClick()
        // The account name shows only after the registration round trip, so the test polls instead
        // of checking at once.
        TestHost.waitFor("the new account") { surface.findViewById<TextView>(R.id.bingo_tv_account)?.text?.contains(SdkServerStandIn.USER_NAME) == true }
        surface.findViewById<TextView>(R.id.bingo_btn_next).performClick()
        TestHost.waitFor("onLoginFinished") { logins.isNotEmpty() }

        // Exactly one login, with code 0.
        assertEquals(listOf(0), logins.map { it.first })
        // the surface closes after its exit animation
        TestHost.waitFor("the surface to close") { surface.isFinishing }
    }
}
