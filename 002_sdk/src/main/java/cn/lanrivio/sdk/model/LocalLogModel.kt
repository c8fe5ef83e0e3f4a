/*
 * Holds one logged request: its id, url, request and response bodies, an encryption flag and error
 * details.
 */
package cn.lanrivio.sdk.model

data class LocalLogModel (
        val requestId: String?,
        val url: String? = null,
        val requestParams: String? = null,
        val responseParams: String? = null,
        val encrypted: Boolean = false,
        val errorMsg: String? = null,
        val errorCode: Int? = null
)
