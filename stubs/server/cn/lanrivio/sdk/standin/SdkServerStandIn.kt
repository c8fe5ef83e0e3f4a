/*
 * Stand-in for the SDK's own account/pay/log server (the hosts of network/ServerConfig), for tests and
 * the example host. An okhttp3 MockWebServer bound to 127.0.0.1 whose dispatcher answers every path
 * that account/AccountApi and account/RemoteApi post to with plain JSON {"code":0,"msg":"ok","data":..}
 * holding the model each call decodes: a user (the token quick registration issues logs in again),
 * an order number, a verified purchase, a game config with product ids, float windows and ad units...
 * Requests come RSA/AES-encrypted with the product's key, which this stand-in cannot read: it never
 * reads a body and answers unencrypted ("bg-enrc: 0"), each reply with a request id ("request_id": the one the
 * request sent, else one of its own). Unknown paths get HTTP 404.
 * failNext(code, msg) makes the next reply carry that code (e.g. -3003, forced logout); replyNext(body)
 * makes it any body; replyNextOn(path, body) does so for the next request to that path alone; served
 * lists the paths answered so far. Point the SDK at it with the channel config key server_url = url.
 */
package cn.lanrivio.sdk.standin

import java.net.InetAddress
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class SdkServerStandIn {

    private val server = MockWebServer()

    @Volatile
    private var nextBody: String? = null

    @Volatile
    private var nextOnPath: Pair<String, String>? = null

    private val requests = AtomicInteger()

    /** The paths answered so far (as in the list below), in order. */
    val served: MutableList<String> = java.util.concurrent.CopyOnWriteArrayList()

    /** The base URL, for the channel config key server_url. */
    val url: String
        get() = "http://127.0.0.1:${server.port}"

    fun start(): SdkServerStandIn {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = answer(request.requestUrl?.encodedPath.orEmpty())
                .setHeader("request_id", request.getHeader("request_id") ?: "standin-req-${requests.incrementAndGet()}")
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return this
    }

    fun shutdown() = server.shutdown()

    /** The next request the SDK made, headers and (encrypted) body. */
    fun takeRequest(): RecordedRequest? = server.takeRequest(5, TimeUnit.SECONDS)

    /** The next reply carries this code and message and no data. */
    fun failNext(code: Int, msg: String) = replyNext("""{"code":$code,"msg":"$msg","data":null}""")

    /** The next reply is this body, as it stands. */
    fun replyNext(body: String) {
        nextBody = body
    }

    /** The next request to this path (as in the list below, e.g. "/api/v2/account/user/sea/line_heart") gets this body. */
    fun replyNextOn(path: String, body: String) {
        nextOnPath = path to body
    }

    @Synchronized
    private fun answer(fullPath: String): MockResponse {
        val path = fullPath.removePrefix(API)
        served += path
        val onPath = nextOnPath?.takeIf { it.first == path }
        if (onPath != null) {
            nextOnPath = null
            return reply(onPath.second)
        }
        val forced = nextBody
        nextBody = null
        if (forced != null) return reply(forced)
        val data = replies[path] ?: return MockResponse().setResponseCode(404)
        return reply("""{"code":0,"msg":"ok","data":$data}""")
    }

    private fun reply(body: String) = MockResponse()
        .setHeader("Content-Type", "application/json; charset=utf-8")
        .setHeader("bg-enrc", "0")
        .setBody(body)

    private val replies: Map<String, String> by lazy {
        mapOf(
            "/api/v1/account/oversea/model/user/updatePasswordFromEmail" to
                """{"salt":"$SALT","userName":"$USER_NAME","registerType":"account"}""",
            "/api/v1/account/oversea/model/user/sendCodeFoundPassWord" to "true",
            "/api/v1/sys/log/save/event" to "\"ok\"",
            "/gs-customer/api/user/heartbeat" to """{"count":1,"status":1}""",
            // unread counts named by the float-window types of the game config below
            "/api/v1/account/user-new-msg/count" to """[{"name":"2","count":$UNREAD_SERVICE,"childs":[]}]""",
            "/api/v1/sys/log/save/dot/newVersion" to "\"ok\"",
            "/api/v2/account/user/sea/line_heart" to
                """{"startTime":1766016000000,"lastTime":1766019600000,"onlineTime":3600,"overTime":0,""" +
                """"limitTime":0,"continueGame":true,"reason":""}""",
            "/api/v1/pay/app/google/verifyPurchase" to """{"success":true}""",
            "/api/v1/pay/order/create" to
                """{"orderNumber":"$ORDER_NUMBER","productId":"$PRODUCT_ID","identification":"standin-order-1"}""",
            "/api/v1/account/oversea/register/rapid" to USER,
            "/api/v1/account/oversea/account/login" to USER,
            "/api/v1/account/oversea/model/user/salt" to "\"$SALT\"",
            "/api/v1/account/oversea/model/user/bindFaceBook" to """{"userName":"$USER_NAME","bindStatus":true}""",
            "/api/v1/account/oversea/model/user/bindGoogle" to """{"userName":"$USER_NAME","bindStatus":true}""",
            "/api/v1/account/oversea/facebook/login" to USER,
            "/api/v1/account/oversea/google/login" to USER,
            "/api/v1/sys/version/check/android" to
                """{"versionName":"1.0.0","versionDesc":"","downloadUrl":"","forceUpdate":false,"size":0.0}""",
            "/api/v1/sys/game/sea/config" to
                """{"heartInterval":60,"customerUrl":"$url/cs","privacyUrl":"$url/privacy","noticeUrl":"$url/notice",""" +
                """"enablePrivacy":true,"floatWindowsStatus":1,"floatWindowsVoList":[""" +
                """{"name":"account","type":1,"h5Url":null,"icon":"","activeIcon":""},""" +
                """{"name":"service","type":2,"h5Url":"$url/cs","icon":"","activeIcon":""}],""" +
                """"googleProductIds":["$PRODUCT_ID","coins_500"],""" +
                """"adUnitList":[{"code":"reward","adId":"ca-app-pub-3940256099942544/5224354917"}],""" +
                """"thirdPartyParams":{"googleServerClientId":"standin-web-client.apps.googleusercontent.com"}}""",
            "/api/v1/sys/game/sea/privacy/agreement" to
                """{"title":"Privacy","content":"<p>We keep your account data to run the game.</p>$PRIVACY_MORE",""" +
                """"denyContent":"The game needs your consent.","version":1,"positiveMsg":"Agree","negativeMsg":"Deny"}""",
            "/api/v1/sys/log/app/open" to "\"ok\""
        )
    }

    companion object {
        private const val API = "/game-app-server-api"
        const val USER_NAME = "guest1001"
        const val TOKEN = "standin-token-1001"
        const val SALT = "standin-salt"
        const val ORDER_NUMBER = "SO202612180001"
        const val PRODUCT_ID = "coins_100"
        const val UNREAD_SERVICE = 2
        // the rest of the agreement: a privacy agreement runs to many paragraphs
        private val PRIVACY_MORE = listOf("account and device", "purchases", "play statistics", "support messages")
            .joinToString("") { "<p>What we keep of your $it, why, and for how long: see the full terms.</p>" }
        private const val USER =
            """{"userName":"$USER_NAME","nickName":"$USER_NAME","token":"$TOKEN","expireTime":4102444800000,""" +
                """"email":"","isBindEmail":0,"thirdBind":false,"registerType":"account"}"""
    }
}
