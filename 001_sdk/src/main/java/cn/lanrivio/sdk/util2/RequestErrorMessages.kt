/*
 * Turns an HTTP status code into a localized message by looking up a string resource id in a fixed
 * map and resolving it through the given Context.
 */
package cn.lanrivio.sdk.util2

import android.content.Context
import cn.lanrivio.sdk.R

/**
 * 请求错误消息映射
 * 
 * 提供 HTTP 状态码到错误消息的映射
 */
object RequestErrorMessages {
    /**
     * Only these eleven codes have their own text. The map is built once, when the object is first
     * used.
     */
    private val errorMessages = mapOf(
        400 to R.string.text_bingo_request_error_code_400,
        401 to R.string.text_bingo_request_error_code_401,
        403 to R.string.text_bingo_request_error_code_403,
        404 to R.string.text_bingo_request_error_code_404,
        405 to R.string.text_bingo_request_error_code_405,
        408 to R.string.text_bingo_request_error_code_408,
        429 to R.string.text_bingo_request_error_code_429,
        500 to R.string.text_bingo_request_error_code_500,
        502 to R.string.text_bingo_request_error_code_502,
        503 to R.string.text_bingo_request_error_code_503,
        504 to R.string.text_bingo_request_error_code_504,
    )

    /**
     * 根据 HTTP 状态码获取对应的错误消息
     * 
     * @param code HTTP 状态码
     * @return 对应的错误消息字符串，如果未找到则返回通用错误消息
     */
    fun getErrorMessage(context: Context, code: Int): String {
        // Any other code, such as 200, 418 or a negative value, falls back to the default message,
        // so a string is always returned.
        val resId = errorMessages[code] ?: R.string.text_bingo_request_error_code_default
        // Resolved against the given context, so the text follows that context's locale.
        return context.getString(resId)
    }
}
