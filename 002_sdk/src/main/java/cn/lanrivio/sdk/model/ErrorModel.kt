/*
 * Plain mutable pair of an integer code and message text, without a JsonClass annotation.
 */
package cn.lanrivio.sdk.model

data class ErrorModel(var code: Int, var msg: String)
