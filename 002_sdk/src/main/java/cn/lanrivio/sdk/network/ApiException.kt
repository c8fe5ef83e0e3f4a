/*
 * Exception that holds a numeric code and an optional message; as a data class it compares by
 * both.
 */
package cn.lanrivio.sdk.network

data class ApiException(
    val code: Int,
    val msg: String?
) : Exception()
