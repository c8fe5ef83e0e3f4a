/*
 * Holds an integer error code together with its message text.
 */
package cn.lanrivio.sdk.model

data class ErrorModel(var code: Int, var msg: String)
