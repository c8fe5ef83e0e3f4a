/*
 * Outcome of a call: Success holds the data, while Special and Failure each hold a code and a
 * message.
 */
package cn.lanrivio.sdk.network

// 网络结果
sealed class ApiResult<out T> {
    data class Success<out T>(val data: T) : ApiResult<T>()

    data class Special(val code: Int, val msg: String) : ApiResult<Nothing>()

    data class Failure(val code: Int, val msg: String) : ApiResult<Nothing>()
}
