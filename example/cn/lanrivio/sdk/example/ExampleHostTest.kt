/*
 * Runs the example host under Robolectric against the stand-in server (stubs/server), as a player would:
 * the game starts, logs in, buys, sends a role event, watches a rewarded ad and exits. Every callback the
 * host receives is printed ("host <- ..."). README's start command runs it.
 */
package cn.lanrivio.sdk.example

import cn.lanrivio.sdk.R
import cn.lanrivio.sdk.TestHost
import cn.lanrivio.sdk.dialog.DialogController
import cn.lanrivio.sdk.standin.SdkServerStandIn
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExampleHostTest {
    private val server = SdkServerStandIn().start()

    @After
    fun tearDown() {
        RewardedAd.fill = null
        server.shutdown()
    }

    @Test
    fun gameRunsThroughTheSdk() {
        // The host's channel config (assets/bingoconfig.xml) would carry server_url; here it points at the stand-in.
        TestHost.startSdk(server.url)
        // The ad network (the Mobile Ads stand-in) has an ad to serve.
        RewardedAd.fill = object : RewardItem {
            override fun getAmount() = 10
            override fun getType() = "coins"
        }
        val controller = Robolectric.buildActivity(ExampleGameActivity::class.java)
        // No saved account yet: login opens the login surface, where the player signs in with a password.
        TestHost.startGameAndLogIn(controller)
        val game = controller.get()

        // the order is the one request in flight: its log row is not overtaken by another (the log keeps the last)
        game.recharge()
        TestHost.waitFor("onPayFinished") { game.received.any { it.startsWith("onPayFinished") } }
        // the game's log observer gets the order request's row: the server's request id and its reply
        TestHost.waitFor("the order's log row") { game.received.any {
            it.startsWith("log(requestId=standin-req-") && "\"orderNumber\":\"${SdkServerStandIn.ORDER_NUMBER}\"" in it
        } }
        game.roleEvent()

        game.showRewardAd()
        TestHost.waitFor("onAdReward") { game.received.any { it.startsWith("onAdReward(rewarded=true") } }

        game.exit()
        TestHost.waitFor("the exit dialog") { DialogController.instance.getShowingDialog() != null }
        // the game goes to the background and comes back: the exit dialog waits for its answer
        controller.pause().resume()
        DialogController.instance.getShowingDialog()!!.getView(R.id.bingo_btn_confirm).performClick()
        TestHost.waitFor("onExit") { "onExit(exit=true)" in game.received }
        // the game has finished: it goes as on a device
        controller.pause().stop().destroy()
    }
}
