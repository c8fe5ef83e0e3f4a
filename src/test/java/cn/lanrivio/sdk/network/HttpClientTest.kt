/*
 * Sends HttpClient.post2 requests to a local SdkServerStandIn server and checks both the request
 * that arrives and the result returned. setUp points the SDK at that server through the server_url
 * channel extra and sets the access token. tearDown clears the extras and stops the server, so
 * each test starts from that setup.
 */
package cn.lanrivio.sdk.network

import org.robolectric.RuntimeEnvironment
import cn.lanrivio.sdk.session2.ContextProvider
import cn.lanrivio.sdk.standin.SdkServerStandIn
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HttpClientTest {
    private val server = SdkServerStandIn().start()

    @Before
    fun setUp() {
        ContextProvider.initDefault(RuntimeEnvironment.getApplication())
        // The first test checks that buildUrl builds on this address.
        ContextProvider.channelParam.extraMap["server_url"] = server.url
        ContextProvider.sessionState.accessToken = SdkServerStandIn.TOKEN
    }

    @After
    fun tearDown() {
        ContextProvider.channelParam.extraMap.clear()
        server.shutdown()
    }

    @Test
    fun postSendsTokenLanguageAndEncryptedBodyAndReadsPlainReply() {
        val url = RequestHelper.buildUrl("/game-app-server-api/api/v1/account/oversea/model/user/salt")
        val params = RequestHelper.buildCommonParams(ContextProvider.context, true, true)
        val result = runBlocking { HttpClient.post2(url, params, headers = RequestHelper.requestHeaders()) }

        assertTrue(url.startsWith(server.url))
        // The cast fails the test with a ClassCastException if post2 returned an Error; after it,
        // result is known to be a Success.
        result as ApiResult2.Success
        // The reply is read as plain text, not decrypted.
        assertFalse(result.encrypted)
        assertEquals(SdkServerStandIn.SALT, JSONObject(result.data).getString("data"))
        val request = server.takeRequest()!!
        // values returns every token header, so this also proves it was sent exactly once.
        assertEquals(listOf(SdkServerStandIn.TOKEN), request.headers.values("token"))
        assertEquals("zh-TW", request.getHeader("Accept-Language"))
        assertEquals("1", request.getHeader("bg-enrc"))
        val body = JSONObject(request.body.readUtf8())
        // The body holds only k and v, so none of the common params travel in plain text.
        assertEquals(setOf("k", "v"), body.keys().asSequence().toSet())
    }

    @Test
    fun httpErrorStatusMapsToServerException() {
        // The server has no such path and answers 404; post2 maps that status to an Error whose
        // exception must equal ServerException(404).
        val result = runBlocking { HttpClient.post2(RequestHelper.buildUrl("/no/such/path"), JSONObject(), needEncrypt = false) }

        assertEquals(ServerException(404), (result as ApiResult2.Error).exception)
    }
}
