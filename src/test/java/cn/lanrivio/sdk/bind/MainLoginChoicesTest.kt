/*
 * The login surface's other ways in: the token Google's sign-in returns and the profile Facebook's login returns
 * each log in at the stand-in server and report code 0; a saved account is listed (with the add-account row)
 * and a tap logs in with its token; scrolled, the list shows account rows as account rows again.
 */
package cn.lanrivio.sdk.bind

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.room.Room
import cn.lanrivio.sdk.R
import cn.lanrivio.sdk.TestHost
import cn.lanrivio.sdk.activity.BingoSurfaceActivity
import cn.lanrivio.sdk.adapter.AccountLoginAdapter
import cn.lanrivio.sdk.ads.CredentialListener
import cn.lanrivio.sdk.ads.DialogLauncher
import cn.lanrivio.sdk.ads.LoginOutcome
import cn.lanrivio.sdk.ads.LoginResultHandler
import cn.lanrivio.sdk.db.AppDataBase
import cn.lanrivio.sdk.dialog.DialogController
import cn.lanrivio.sdk.model.GameModel
import cn.lanrivio.sdk.model.ThirdPartyParamsModel
import cn.lanrivio.sdk.model.UserModel
import cn.lanrivio.sdk.session2.ContextProvider
import cn.lanrivio.sdk.standin.SdkServerStandIn
import com.facebook.FacebookActivity
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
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
import org.robolectric.shadows.ShadowToast

/**
 * Each test gets a fresh instance, so the server, the recorded logins and the game activity belong
 * to that test alone, and tearDown resets the shared ContextProvider state the test changes.
 */
@RunWith(RobolectricTestRunner::class)
class MainLoginChoicesTest {
    private val server = SdkServerStandIn().start()
    /**
     * TestHost.recordLogins adds one (code, message) pair per login result, and assertLoggedInAt
     * expects exactly one entry.
     */
    private val logins = mutableListOf<Pair<Int, String>>()
    private lateinit var game: FragmentActivity

    @Before
    fun setUp() {
        // The SDK is pointed at this test's server before any screen opens, so every login request
        // goes there.
        TestHost.startSdk(server.url)
        TestHost.recordLogins(logins)
        // the game config's Google client id, without which the screen offers no Google sign-in
        ContextProvider.sessionState.game = GameModel(thirdPartyParams = ThirdPartyParamsModel("standin-client-id"))
        game = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    }

    @After
    fun tearDown() {
        DialogController.instance.clearAll()
        ContextProvider.callback = null
        ContextProvider.sessionState.game = null
        ContextProvider.sessionState.user = null
        // Only the saved-account test sets a database, so for the other tests this close does
        // nothing; the database is closed before its reference is cleared.
        ContextProvider.sessionState.database?.close()
        ContextProvider.sessionState.database = null
        ContextProvider.channelParam.extraMap.clear()
        server.shutdown()
    }

    private fun openLogin(): MainLoginFragment {
        DialogLauncher.showLoginDialog(game)
        // showLoginDialog only records an intent from the game, and Robolectric does not launch
        // it, so the surface activity is built from that intent; the cast throws if its container
        // holds any fragment other than MainLoginFragment.
        val surface = Robolectric.buildActivity(BingoSurfaceActivity::class.java, shadowOf(game).nextStartedActivity).setup().get()
        return surface.supportFragmentManager.findFragmentById(R.id.bingo_surface_fragment_container) as MainLoginFragment
    }

    private fun assertLoggedInAt(path: String) {
        // Login results arrive asynchronously, so the test waits for one. single() then fails on
        // zero or on several reports, code 0 means success, and the next request taken from the
        // server must end in path.
        TestHost.waitFor("onLoginFinished") { logins.isNotEmpty() }
        assertEquals(0, logins.single().first)
        assertTrue(logins.single().second.contains(SdkServerStandIn.USER_NAME))
        assertTrue(server.takeRequest()!!.path!!.endsWith(path))
    }

    @Test
    fun googleTokenLogsIn() {
        val login = openLogin()
        login.requireView().findViewById<View>(R.id.bingo_layout_google_sign_in).performClick()
        // A credential shaped like the one Google's sign-in returns goes straight to the
        // fragment's googleSignInManager listener, so no real sign-in screen is involved.
        val token = GoogleIdTokenCredential.Builder().setId("player@gmail.com").setIdToken("google-id-token").build()
        (TestHost.signInHandler(login, "googleSignInManager") as CredentialListener).onCredentialReceived(token, "nonce-1")
        assertLoggedInAt("/google/login")
    }

    @Test
    fun facebookCancelIsQuietAndFacebookProfileLogsIn() {
        val login = openLogin()
        login.requireView().findViewById<View>(R.id.bingo_layout_facebook_sign_in).performClick()
        // Idling runs the work the click posts; after that, a FacebookActivity must have been
        // started for a result.
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(login.requireActivity()).nextStartedActivityForResult.intent
        assertEquals(FacebookActivity::class.java.name, started.component!!.className)
        // The player backs out of Facebook's login: no failure message, no login.
        shadowOf(login.requireActivity()).receiveResult(started, Activity.RESULT_CANCELED, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(ShadowToast.getLatestToast())
        assertTrue(logins.isEmpty())

        // After the second tap, the handler stored in facebookSignInManager gets a successful
        // outcome directly, in place of a real Facebook login.
        login.requireView().findViewById<View>(R.id.bingo_layout_facebook_sign_in).performClick()
        (TestHost.signInHandler(login, "facebookSignInManager") as LoginResultHandler)
            .onResult(LoginOutcome.Success("fb-1001", "Player", "facebook-token"))
        assertLoggedInAt("/facebook/login")
    }

    @Test
    fun savedAccountIsListedAndLogsInWithItsToken() {
        // The database is built with the same name and migration the SDK uses and is placed in the
        // session state, where the login screen reads its saved accounts.
        val db = Room.databaseBuilder(RuntimeEnvironment.getApplication(), AppDataBase::class.java, "bg_game_db")
            .addMigrations(AppDataBase.createMigration()).build()
        ContextProvider.sessionState.database = db
        // Room refuses queries on the main thread by default, so the write runs on Dispatchers.IO
        // and runBlocking waits for it to finish.
        runBlocking(Dispatchers.IO) {
            db.userDao().upsertUser(UserModel(userName = SdkServerStandIn.USER_NAME, token = "saved-token", expireTime = Long.MAX_VALUE))
        }
        val accounts = openLogin().requireView().findViewById<ListView>(R.id.bingo_lv_account)
        // the account and the add-account row
        TestHost.waitFor("the saved account") { accounts.isShown && accounts.childCount == 2 }
        // Row 0 is the saved account, and clicking it logs in with "saved-token".
        accounts.getChildAt(0).findViewById<View>(R.id.layout_item_main).performClick()
        assertLoggedInAt("/account/login")
    }

    @Test
    fun scrolledAccountListKeepsItsRows() {
        val accounts = ListView(game)
        // Ten accounts, player1 to player10, sit at positions 0 to 9, and position 10 is the
        // add-account row.
        accounts.adapter = AccountLoginAdapter(game, (1..10).map { UserModel(userName = "player$it") })
        // An exact 150 × 150 size fits only some of the rows, so scrolling reuses row views. The
        // list is in no window, so it is measured and laid out by hand.
        val size = View.MeasureSpec.makeMeasureSpec(150, View.MeasureSpec.EXACTLY)
        fun layOut() = accounts.run { measure(size, size); layout(0, 0, 150, 150) }
        accounts.setSelection(10)
        layOut()
        // the add-account row goes off the bottom and the account rows above come in
        accounts.scrollListBy(-100)
        layOut()
        // The row at each position must read player(position + 1), so a first visible position of
        // 7 gives player8, player9 and so on. A reused add-account view has no tv_user_id and
        // reads "null", which fails the comparison.
        val first = accounts.firstVisiblePosition
        assertEquals((first until first + accounts.childCount).map { "player${it + 1}" },
            (0 until accounts.childCount).map { accounts.getChildAt(it).findViewById<TextView>(R.id.tv_user_id)?.text.toString() })
    }
}
