/*
 * The OkHttp callback of HttpClient.post2: turns the reply into an ApiResult2 and resumes the waiting
 * coroutine. A 2xx reply gives Success with its body, the request id the reply echoes (else the one
 * sent) and the encryption flag the reply carries in its "bg-enrc" header; any other status gives
 * Error(ServerException(status)); a call that fails gives Error with ErrorMapper's exception.
 */
package cn.lanrivio.sdk.network

import android.content.Context
import cn.lanrivio.sdk.util.LogHelper
import java.io.IOException
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class ResponseCallback(
    private val continuation: CancellableContinuation<ApiResult2>,
    private val url: String,
    private val requestId: String?,
    private val context: Context
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        LogHelper.e("请求失败: $url ${e.message}", tag = "Network")
        continuation.resume(ApiResult2.Error(url, requestId, ErrorMapper.mapException(e)))
    }

    override fun onResponse(call: Call, response: Response) {
        val result = response.use {
            val id = it.header("request_id") ?: requestId
            if (!it.isSuccessful) {
                LogHelper.e("请求失败: $url HTTP ${it.code}", tag = "Network")
                ApiResult2.Error(url, id, ServerException(it.code))
            } else {
                try {
                    ApiResult2.Success(url, id, it.body?.string().orEmpty(), it.header("bg-enrc") == "1")
                } catch (e: IOException) {
                    ApiResult2.Error(url, id, ErrorMapper.mapException(e))
                }
            }
        }
        continuation.resume(result)
    }
}
