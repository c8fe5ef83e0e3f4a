/*
 * setScreenOrientation: the login surface that the game's login opens requests the orientation the host set,
 * whichever way the game itself is turned. A tap outside the surface closes it only over a cancelable screen;
 * a recreated surface brings back the screen it showed.
 */
package cn.lanrivio.sdk.activity

import android.content.pm.ActivityInfo
import android.os.Looper
import android.view.View
import androidx.fragment.app.FragmentActivity
import cn.lanrivio.sdk.BingoSdkCore
import cn.lanrivio.sdk.R
import cn.lanrivio.sdk.TestHost
import cn.lanrivio.sdk.ads.DialogLauncher
import cn.lanrivio.sdk.bean.ScreenOrientation
import cn.lanrivio.sdk.bind.BindThirdPartyFragment
import cn.lanrivio.sdk.bind.MainLoginFragment
import cn.lanrivio.sdk.example.ExampleGameActivity
import cn.lanrivio.sdk.session2.ContextProvider
import cn.lanrivio.sdk.standin.SdkServerStandIn
import java.time.Duration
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
class BingoSurfaceActivityTest {
    private val server = SdkServerStandIn().start()

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun loginSurfaceRequestsTheOrientationTheHostSet() {
        // Starts the SDK against this test's server before any game screen is built.
        TestHost.startSdk(server.url)
        // Each triple holds the game's own orientation qualifier, the orientation the host sets
        // and the requestedOrientation expected on the login surface: a portrait game with
        // LANDSCAPE set expects SENSOR_LANDSCAPE, and a landscape game with PORTRAIT set expects
        // PORTRAIT.
        for ((gameTurned, set, requested) in listOf(
            Triple("port", ScreenOrientation.LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE),
            Triple("land", ScreenOrientation.PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        )) {
            // The leading plus adds the orientation to the current qualifiers instead of replacing
            // all of them.
            RuntimeEnvironment.setQualifiers("+$gameTurned")
            BingoSdkCore.setScreenOrientation(set)
            val game = Robolectric.buildActivity(ExampleGameActivity::class.java)
            val surface = TestHost.startGameAndOpenLogin(game)
            assertEquals(requested, surface.get().requestedOrientation)
            // Both screens are torn down in each pass, so the second pass starts with no surface
            // or game left over.
            surface.pause().stop().destroy()
            game.stop().destroy()
        }
    }

    @Test
    fun anOutsideTapClosesTheSurfaceOfACancelableScreenOnly() {
        TestHost.startSdk(server.url)
        val game = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // The bind screen opens as a surface activity, which the test builds from the intent the
        // game started.
        DialogLauncher.showAccountBindDialog(game)
        val bind = Robolectric.buildActivity(BingoSurfaceActivity::class.java, shadowOf(game).nextStartedActivity).setup().get()
        // The dim view around the surface takes the place of a tap outside it.
        bind.findViewById<View>(R.id.bingo_surface_dim).performClick()
        TestHost.waitFor("the bind surface to close") { bind.isFinishing }

        // the login screen is not cancelable, even on a surface that closes on an outside tap
        DialogLauncher.showLoginDialog(game)
        val intent = shadowOf(game).nextStartedActivity
        // The intent's "fragment_configuration" extra is the key of this screen's UI
        // configuration. Forcing its cancelOnTouchOutside to true shows that the login screen
        // itself refuses to be closed from outside.
        ContextProvider.uiConfigurations[intent.getStringExtra("fragment_configuration")]!!.surfaceConfiguration.cancelOnTouchOutside = true
        val login = Robolectric.buildActivity(BingoSurfaceActivity::class.java, intent).setup().get()
        login.findViewById<View>(R.id.bingo_surface_dim).performClick()
        // A second of main-looper time lets any posted close run before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertFalse(login.isFinishing)
    }

    @Test
    fun aRecreatedSurfaceShowsItsScreenAgain() {
        TestHost.startSdk(server.url)
        val game = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // Each pair is a launcher and the fragment class that its surface should hold after being
        // recreated.
        for ((open, screen) in listOf<Pair<(FragmentActivity) -> Unit, Class<*>>>(
            DialogLauncher::showLoginDialog to MainLoginFragment::class.java,
            DialogLauncher::showAccountBindDialog to BindThirdPartyFragment::class.java
        )) {
            open(game)
            // as after a configuration change or a process restore, the fragment manager makes the screen again
            val surface = Robolectric.buildActivity(BingoSurfaceActivity::class.java, shadowOf(game).nextStartedActivity).setup().recreate()
            // Runs pending main-looper work so the recreated fragment transactions are done before
            // the container is read.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(screen, surface.get().supportFragmentManager.findFragmentById(R.id.bingo_surface_fragment_container)!!.javaClass)
        }
    }
}
