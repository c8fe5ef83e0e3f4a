/*
 * Sends JSON POST requests through one shared OkHttp client and suspends the caller until the
 * response callback resumes it. The client is built at first use with a header interceptor and
 * 15-second timeouts, and takes the test-server branch when ServerConfig says so. rebuildClient
 * must be called after that setting changes for the change to apply. post2 logs the request, sets
 * headers and optionally encrypts the body, then enqueues the call and ties its cancellation to
 * the coroutine.
 */
package cn.lanrivio.sdk.network

import cn.lanrivio.sdk.session2.ContextProvider
import cn.lanrivio.sdk.model.LocalLogModel
import cn.lanrivio.sdk.network.RequestHelper.encrypt
import cn.lanrivio.sdk.util.LogHelper
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * 网络请求入口。
 * 根据 ServerConfig 构建测试或正式环境的 OkHttp 实例。
 */
internal object HttpClient {

    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * post2 reads this field on every call, so a rebuild affects only later requests.
     */
    private var client: OkHttpClient = buildClient()

    init {
        LogHelper.i("HttpClient initialized, isTestServer=${ServerConfig.isTestServer()}")
    }

    private fun buildClient(): OkHttpClient {
        val builder = OkHttpClient.Builder()
        builder.addInterceptor(HeaderInterceptor())
            .connectTimeout(15L, TimeUnit.SECONDS)
            .readTimeout(15L, TimeUnit.SECONDS)
            .writeTimeout(15L, TimeUnit.SECONDS)
        return if (ServerConfig.isTestServer()) {
            LogHelper.i("测试环境,使用不安全的OkHttpClient")
            InsecureClientFactory.create(builder)
        } else {
            builder.build()
        }
    }

    fun rebuildClient() {
        LogHelper.i("HttpClient rebuild, isTestServer=${ServerConfig.isTestServer()}")
        client = buildClient()
    }

    suspend fun post2(
        url: String,
        params: JSONObject?,
        needEncrypt: Boolean = true,
        requestId: String? = null,
        headers: Map<String, String>? = null,
        signature: String? = null
    ): ApiResult2 {
        val context = ContextProvider.context
        val requestBuilder = Request.Builder()
        // A null params is sent as an empty JSON object.
        var body = params ?: JSONObject()
        if (requestId != null && requestId.isNotEmpty()) {
            // The logged body is the plain one, before encryption.
            ContextProvider.sessionState.globalViewModel.postLog(LocalLogModel(requestId, url, body.toString(), null, needEncrypt))
            requestBuilder.addHeader("request_id", requestId)
        }
        headers?.forEach { (name, value) -> requestBuilder.header(name, value) }
        // Set after the custom headers, so it replaces any token entry among them.
        signature?.let { requestBuilder.header("token", it) }
        if (!needEncrypt) {
            requestBuilder.addHeader("bg-enrc", "0")
        } else {
            requestBuilder.addHeader("bg-enrc", "1")
            // If encryption yields null, no request is sent and an Error is returned at once.
            body = body.encrypt() ?: return ApiResult2.Error(url, requestId, Exception("数据加密错误"))
        }
        val requestBody = body.toString().toRequestBody(jsonMediaType)
        val request = requestBuilder.url(url).post(requestBody).build()
        val call = client.newCall(request)
        return suspendCancellableCoroutine { continuation ->
            // Abort the HTTP call when the coroutine is cancelled
            continuation.invokeOnCancellation {
                try {
                    call.cancel()
                } catch (e: Exception) {
                }
            }
            // Hands the continuation to ResponseCallback together with url, requestId and context.
            call.enqueue(ResponseCallback(continuation, url, requestId, context))
        }
    }

}
