/*
 * The bind job: the user center's bind entry opens the bind screen; the token Google's sign-in returns binds at
 * the stand-in server, the screen says so and closes; the profile Facebook's login returns binds the same way.
 */
package cn.lanrivio.sdk.bind

import android.os.Looper
import android.view.View
import androidx.fragment.app.FragmentActivity
import cn.lanrivio.sdk.R
import cn.lanrivio.sdk.TestHost
import cn.lanrivio.sdk.activity.BingoSurfaceActivity
import cn.lanrivio.sdk.ads.CredentialListener
import cn.lanrivio.sdk.ads.DialogLauncher
import cn.lanrivio.sdk.ads.LoginOutcome
import cn.lanrivio.sdk.ads.LoginResultHandler
import cn.lanrivio.sdk.delegate.LifecycleDelegate
import cn.lanrivio.sdk.dialog.DialogController
import cn.lanrivio.sdk.model.FloatWindowModel
import cn.lanrivio.sdk.model.GameModel
import cn.lanrivio.sdk.model.ThirdPartyParamsModel
import cn.lanrivio.sdk.model.UserModel
import cn.lanrivio.sdk.session2.ContextProvider
import cn.lanrivio.sdk.standin.SdkServerStandIn
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Runs the bind flow through the real surface activity and fragment. The user and game are put
 * straight into session state, so no login takes place.
 */
@RunWith(RobolectricTestRunner::class)
class BindThirdPartyFragmentTest {
    private val server = SdkServerStandIn().start()

    @After
    fun tearDown() {
        // Dialogs, the session's user and game, and the channel parameters are process-wide, so
        // each is reset for the next test.
        DialogController.instance.clearAll()
        ContextProvider.sessionState.user = null
        ContextProvider.sessionState.game = null
        ContextProvider.channelParam.extraMap.clear()
        server.shutdown()
    }

    @Test
    fun userCenterBindsGoogleThenFacebookAtTheServer() {
        TestHost.startSdk(server.url)
        // Long.MAX_VALUE gives the session user the latest expiry possible.
        ContextProvider.sessionState.user = UserModel(userName = SdkServerStandIn.USER_NAME, token = SdkServerStandIn.TOKEN, expireTime = Long.MAX_VALUE)
        ContextProvider.sessionState.game = GameModel(
            floatWindowsList = listOf(FloatWindowModel("service", 2, "https://cs.example.com/")),
            thirdPartyParams = ThirdPartyParamsModel("standin-client-id")
        )
        val game = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // The float view leads into the user center, and the idle lets it finish showing before
        // openUserCenter.
        LifecycleDelegate().showFloatView(game)
        shadowOf(Looper.getMainLooper()).idle()
        val entries = TestHost.openUserCenter(game)
        // the bind entry comes first while the user has no third-party account bound
        entries.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.layout_main).performClick()

        var bind = openBindScreen(game)
        bind.requireView().findViewById<View>(R.id.bingo_layout_google_sign_in).performClick()
        val token = GoogleIdTokenCredential.Builder().setId("player@gmail.com").setIdToken("google-id-token").build()
        (TestHost.signInHandler(bind, "googleSignInManager") as CredentialListener).onCredentialReceived(token, "nonce-1")
        assertBoundAt("/bindGoogle", bind)

        // The first bind closed the bind screen, so it is opened again for Facebook.
        DialogLauncher.showAccountBindDialog(game)
        bind = openBindScreen(game)
        bind.requireView().findViewById<View>(R.id.bingo_layout_facebook_sign_in).performClick()
        (TestHost.signInHandler(bind, "facebookSignInManager") as LoginResultHandler)
            .onResult(LoginOutcome.Success("fb-1001", "Player", "facebook-token"))
        assertBoundAt("/bindFaceBook", bind)
    }

    private fun openBindScreen(game: FragmentActivity): BindThirdPartyFragment {
        // Idling first lets the start of the surface activity be issued before nextStartedActivity
        // is read.
        shadowOf(Looper.getMainLooper()).idle()
        val surface = Robolectric.buildActivity(BingoSurfaceActivity::class.java, shadowOf(game).nextStartedActivity).setup().get()
        // The cast fails the test if the container holds any other screen.
        return surface.supportFragmentManager.findFragmentById(R.id.bingo_surface_fragment_container) as BindThirdPartyFragment
    }

    private fun assertBoundAt(path: String, bind: BindThirdPartyFragment) {
        // Clearing toasts first keeps the previous bind's success toast from satisfying this wait.
        ShadowToast.reset()
        TestHost.waitFor("the bind") { ShadowToast.getTextOfLatestToast() == bind.getString(R.string.text_bingo_bind_success) }
        // The sequence ends at the first null from takeRequest. any stops at the first match, so
        // requests after it stay queued for the next call.
        assertTrue(generateSequence { server.takeRequest() }.any { it.path!!.endsWith(path) })
        TestHost.waitFor("the bind screen closing") { bind.requireActivity().isFinishing }
    }
}
