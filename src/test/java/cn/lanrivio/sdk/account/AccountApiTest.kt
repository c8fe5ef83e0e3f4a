/*
 * account/AccountApi and account/RemoteApi against the stand-in server.
 */
package cn.lanrivio.sdk.account

import androidx.appcompat.app.AppCompatActivity
import cn.lanrivio.sdk.BingoSdkCore
import cn.lanrivio.sdk.R
import cn.lanrivio.sdk.model.GameModel
import cn.lanrivio.sdk.model.UserModel
import cn.lanrivio.sdk.network.ApiResult
import cn.lanrivio.sdk.session2.ContextProvider
import cn.lanrivio.sdk.standin.SdkServerStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AccountApiTest {
    /**
     * JUnit builds a new instance for each test method, so every test gets its own freshly started
     * SdkServerStandIn, which tearDown shuts down.
     */
    private val server = SdkServerStandIn().start()
    private val api = AccountApi()
    /**
     * This is a getter, so each read returns the context that initDefault set in setUp, not a
     * value fixed when the instance was built.
     */
    private val context get() = ContextProvider.context

    @Before
    fun setUp() {
        ContextProvider.initDefault(RuntimeEnvironment.getApplication())
        // The server address goes into the channel parameters' extra map under "server_url", and
        // tearDown clears the map so no later test inherits it.
        ContextProvider.channelParam.extraMap["server_url"] = server.url
    }

    @After
    fun tearDown() {
        ContextProvider.channelParam.extraMap.clear()
        server.shutdown()
    }

    @Test
    fun quickRegistrationThenTokenLoginReturnsTheUser() = runBlocking {
        val registered = api.registerRapid(context) as ApiResult.Success<UserModel>
        // Name and password are left blank and only the token from registration is passed, so the
        // expected success rests on that token.
        val login = api.accountLogin(context, "", "", registered.data.token) as ApiResult.Success<UserModel>

        assertEquals(SdkServerStandIn.TOKEN, registered.data.token)
        assertEquals(registered.data.userName, login.data.userName)
    }

    @Test
    fun businessErrorCodeMapsToFailureWithItsMessage() = runBlocking {
        // Primes the server so its next reply carries business code 1002 and this message instead
        // of a success.
        server.failNext(1002, "wrong password")

        assertEquals(ApiResult.Failure(1002, "wrong password"), api.accountLogin(context, "guest", "x", ""))
    }

    @Test
    fun forcedLogoutCodeMapsToSpecialAndLogsOut() = runBlocking {
        // Before the heartbeat the session holds an activity, the registered user and its token,
        // so the assertions can see the -3003 reply end the login and reset the token to an empty
        // string.
        ContextProvider.sessionState.setActivity(Robolectric.buildActivity(AppCompatActivity::class.java).get())
        val user = (api.registerRapid(context) as ApiResult.Success<UserModel>).data
        ContextProvider.sessionState.user = user
        ContextProvider.sessionState.accessToken = user.token
        server.failNext(-3003, "logged in elsewhere")

        // Code -3003 comes back as Special, not as Failure.
        assertEquals(ApiResult.Special(-3003, "logged in elsewhere"), api.sendLineHeartbeat(context, 60L))
        assertFalse(BingoSdkCore.getInstance().isLogin())
        assertEquals("", ContextProvider.sessionState.accessToken)
    }

    @Test
    fun undecodableBodyMapsToFailureOne() = runBlocking {
        server.replyNext("<html>busy</html>")

        // A body that cannot be read as response data yields Failure with code 1 and the localized
        // invalid-response text.
        assertEquals(ApiResult.Failure(1, context.getString(R.string.text_bingo_response_invalid)), api.getSalt(context, "guest"))
    }

    @Test
    fun gameConfigHoldsProductIdsAndAdUnits() = runBlocking {
        val game = (RemoteApi().requestSeaConfig(context) as ApiResult.Success<GameModel>).data

        assertEquals(listOf(SdkServerStandIn.PRODUCT_ID, "coins_500"), game.googleProductIds)
        assertEquals("reward", game.adUnitList!![0].code)
    }
}
