/*
 * setScreenOrientation: the login surface that the game's login opens requests the orientation the host set,
 * whichever way the game itself is turned.
 */
package cn.lanrivio.sdk.activity

import android.content.pm.ActivityInfo
import cn.lanrivio.sdk.BingoSdkCore
import cn.lanrivio.sdk.TestHost
import cn.lanrivio.sdk.bean.ScreenOrientation
import cn.lanrivio.sdk.example.ExampleGameActivity
import cn.lanrivio.sdk.standin.SdkServerStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BingoSurfaceActivityTest {
    private val server = SdkServerStandIn().start()

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun loginSurfaceRequestsTheOrientationTheHostSet() {
        TestHost.startSdk(server.url)
        for ((gameTurned, set, requested) in listOf(
            Triple("port", ScreenOrientation.LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE),
            Triple("land", ScreenOrientation.PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        )) {
            RuntimeEnvironment.setQualifiers("+$gameTurned")
            BingoSdkCore.setScreenOrientation(set)
            val game = Robolectric.buildActivity(ExampleGameActivity::class.java)
            val surface = TestHost.startGameAndOpenLogin(game)
            assertEquals(requested, surface.get().requestedOrientation)
            surface.pause().stop().destroy()
            game.stop().destroy()
        }
    }
}
