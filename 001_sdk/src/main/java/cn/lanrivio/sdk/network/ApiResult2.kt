/*
 * Result of one request: Success holds the body and its encryption flag, Error the exception.
 */
package cn.lanrivio.sdk.network

sealed class ApiResult2 {
    data class Success(val url: String, val requestId: String?, val data: String, val encrypted: Boolean) : ApiResult2()
    data class Error(val url: String, val requestId: String?, val exception: Exception) : ApiResult2()
}
