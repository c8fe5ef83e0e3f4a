/*
 * The web bridge job: the page's android.send(26, ...) sets the customer-service unread count, android.send(15)
 * answers the page through bingoSdk.setWebData(1, <launch data>), the bottom bar's back and refresh reach the
 * page, android.send(1) closes the screen; android.send(11) on the customer-service page over a logged-in game
 * switches the account: the player is logged out and the login surface opens over the game. A page opened
 * without a url closes its screen.
 */
package cn.lanrivio.sdk.lifecycle

import android.os.Bundle
import android.os.Looper
import android.webkit.WebView
import androidx.fragment.app.FragmentActivity
import cn.lanrivio.sdk.R
import cn.lanrivio.sdk.TestHost
import cn.lanrivio.sdk.activity.BingoSupportActivity
import cn.lanrivio.sdk.activity.BingoSurfaceActivity
import cn.lanrivio.sdk.ads.DialogLauncher
import cn.lanrivio.sdk.example.ExampleGameActivity
import cn.lanrivio.sdk.session2.ContextProvider
import cn.lanrivio.sdk.standin.SdkServerStandIn
import cn.lanrivio.sdk.ui.WebViewCommunication
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FullScreenWebFragmentTest {
    private val server = SdkServerStandIn().start()

    @After
    fun tearDown() = server.shutdown()

    private fun bridge(page: FragmentActivity) =
        shadowOf(page.findViewById<WebView>(R.id.bingo_webView)).getJavascriptInterface("android")
            as WebViewCommunication.AndroidJavaScriptInterface

    @Test
    fun pageMessagesReachTheSdkAndSetWebDataReachesThePage() {
        ContextProvider.initDefault(RuntimeEnvironment.getApplication())
        val args = Bundle().apply {
            putString("url", "https://cs.example.com/")
            putString("data", "{\"token\":\"t1\"}")
            putInt("type", 1)
        }
        // The fragment is added before the activity starts, as BingoSupportActivity does in onCreate.
        val controller = Robolectric.buildActivity(FragmentActivity::class.java).create()
        val activity = controller.get()
        activity.supportFragmentManager.beginTransaction()
            .add(android.R.id.content, FullScreenWebFragment.newInstance(args))
            .commitNow()
        controller.start().resume().visible()

        val webView = activity.findViewById<WebView>(R.id.bingo_webView)
        val bridge = bridge(activity)

        bridge.send(26, "{\"status\":1,\"count\":3}")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(3, ContextProvider.sessionState.customerServiceUnreadCount)

        bridge.send(15, "")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(
            "javascript:bingoSdk.setWebData(1, '{\"token\":\"t1\"}')",
            shadowOf(webView).lastEvaluatedJavascript
        )

        // the bottom bar: back once the page has a history, refresh always
        shadowOf(webView).setCanGoBack(true)
        activity.findViewById<android.view.View>(R.id.bingo_iv_back).performClick()
        activity.findViewById<android.view.View>(R.id.bingo_iv_refresh).performClick()
        assertEquals(1 to 1, shadowOf(webView).goBackInvocations to shadowOf(webView).reloadInvocations)

        bridge.send(1, "")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aPageWithoutAUrlClosesItsScreen() {
        ContextProvider.initDefault(RuntimeEnvironment.getApplication())
        val controller = Robolectric.buildActivity(FragmentActivity::class.java).create()
        controller.get().supportFragmentManager.beginTransaction()
            .add(android.R.id.content, FullScreenWebFragment.newInstance(Bundle()))
            .commitNow()
        assertTrue(controller.start().get().isFinishing)
    }

    @Test
    fun switchAccountOnTheCustomerServicePageLogsOutAndOpensTheLoginOverTheGame() {
        TestHost.startSdk(server.url)
        val game = Robolectric.buildActivity(ExampleGameActivity::class.java)
        TestHost.startGameAndLogIn(game)
        DialogLauncher.openFullScreenWeb(game.get(), "${server.url}/cs", "{}")
        game.pause()
        val page = Robolectric.buildActivity(BingoSupportActivity::class.java, shadowOf(game.get()).nextStartedActivity).setup()

        bridge(page.get()).send(11, "")
        TestHost.waitFor("onLogout and the login surface over the game") {
            "onLogout()" in game.get().received &&
                shadowOf(game.get()).peekNextStartedActivity()?.component?.className == BingoSurfaceActivity::class.java.name
        }
        assertTrue(page.get().isFinishing)
        page.pause()
        game.resume()
        page.stop().destroy()
        game.pause().stop().destroy()
    }
}
