/*
 * What the tests that run SDK screens share: the SDK's state as the host's start leaves it (pointed at the
 * stand-in server), a host callback that records logins, and waiting while the main looper (its clock too) and
 * the SDK's background calls run.
 */
package cn.lanrivio.sdk

import android.app.Activity
import android.content.ComponentName
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import cn.lanrivio.sdk.dialog.DialogController
import cn.lanrivio.sdk.activity.BingoSurfaceActivity
import cn.lanrivio.sdk.callback.BingoSDKCallBack
import cn.lanrivio.sdk.example.ExampleGameActivity
import cn.lanrivio.sdk.floating.FloatingView
import cn.lanrivio.sdk.session2.ContextProvider
import cn.lanrivio.sdk.standin.SdkServerStandIn
import cn.lanrivio.sdk.util.ThrottleUtils
import com.facebook.FacebookActivity
import com.facebook.FacebookSdk
import java.io.File
import java.time.Duration
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

object TestHost {
    /**
     * What the host's manifest does in an app: its Facebook app id, which Facebook's init provider reads, and
     * Facebook's login activity, which the merged manifest declares.
     */
    private fun initFacebook() {
        val app = RuntimeEnvironment.getApplication()
        FacebookSdk.setApplicationId("1234567890")
        FacebookSdk.setClientToken("standin")
        FacebookSdk.sdkInitialize(app)
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, FacebookActivity::class.java))
    }

    /**
     * The result handler [screen] gave its sign-in manager ([manager]: "googleSignInManager" or
     * "facebookSignInManager"). Under Robolectric Google's credential service never answers and Facebook's
     * profile request would go to Facebook, so a test hands what they return to this handler.
     */
    fun signInHandler(screen: Fragment, manager: String): Any {
        val signIn = screen.javaClass.getDeclaredField(manager).apply { isAccessible = true }.get(screen)!!
        return signIn.javaClass.getDeclaredField("callback").apply { isAccessible = true }.get(signIn)!!
    }

    /** A fresh SDK state as initApplication leaves it, pointed at [serverUrl]; no click throttled yet. */
    fun startSdk(serverUrl: String) {
        // Click throttles are process-wide and keyed by name; each test starts with none.
        ThrottleUtils.clearAllThrottleStates()
        initFacebook()
        // The SDK's session is process-wide: no user logged in by an earlier test.
        ContextProvider.reset()
        ContextProvider.initDefault(RuntimeEnvironment.getApplication())
        ContextProvider.channelParam.extraMap["server_url"] = serverUrl
    }

    /** The host's callback, recording each onLoginFinished as (code, result) into [logins]. */
    fun recordLogins(logins: MutableList<Pair<Int, String>>) {
        ContextProvider.callback = object : BingoSDKCallBack {
            override fun onInitFinished(code: Int, msg: String) {}
            override fun onLoginFinished(code: Int, result: String) { logins += code to result }
            override fun onPayFinished(code: Int, result: String) {}
            override fun onLogout() {}
            override fun onAdReward(rewarded: Boolean, adType: String?, rewardAmount: Int, rewardName: String?, code: Int, message: String?) {}
        }
    }

    /** Runs the main looper and the SDK's background calls until [done] holds (10 s at most). */
    fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
        assertTrue("waited for $what", done())
    }

    /** Starts [game] (its SDK init done), and its player's login opens the login surface over it (the game paused). */
    fun startGameAndOpenLogin(game: ActivityController<ExampleGameActivity>): ActivityController<BingoSurfaceActivity> {
        val host = game.setup().get()
        waitFor("onInitFinished") { host.received.any { it.startsWith("onInitFinished(code=0") } }
        host.login()
        game.pause()
        return Robolectric.buildActivity(BingoSurfaceActivity::class.java, shadowOf(host).nextStartedActivity).setup()
    }

    /**
     * Starts [game] (its SDK init done), then its player logs in with a password on the login surface, which
     * comes over the game and then gives way to it again, as on a device.
     */
    fun startGameAndLogIn(game: ActivityController<ExampleGameActivity>) {
        val host = game.get()
        val surface = startGameAndOpenLogin(game)
        surface.get().findViewById<EditText>(R.id.bingo_et_account).setText(SdkServerStandIn.USER_NAME)
        surface.get().findViewById<EditText>(R.id.bingo_et_password).setText("secret123")
        surface.get().findViewById<View>(R.id.bingo_btn_login).performClick()
        waitFor("onLoginFinished and the surface closed") {
            host.received.any { it.startsWith("onLoginFinished(code=0") } && surface.get().isFinishing
        }
        surface.pause()
        game.resume()
        surface.stop().destroy()
    }

    /** The floating ball shown over [game]. */
    fun ball(game: Activity): FloatingView =
        Shadow.extract<ShadowWindowManagerImpl>(game.windowManager).views.single { it is FloatingView } as FloatingView

    /** Taps [game]'s ball: the user center's grid of entries, laid out so that each entry has its view. */
    fun openUserCenter(game: Activity): RecyclerView {
        ball(game).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val entries = DialogController.instance.getShowingDialog()!!.getView(R.id.recycler_float_window) as RecyclerView
        entries.measure(0, 0)
        entries.layout(0, 0, 600, 400)
        return entries
    }

    /** Draws the showing dialog's window to /tmp/<name>.png, to look at how it shows. */
    fun drawShowingDialog(name: String) {
        shadowOf(Looper.getMainLooper()).idle()
        val root = DialogController.instance.getShowingDialog()!!.getWindow()!!.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("/tmp/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
