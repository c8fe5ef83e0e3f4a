/*
 * Holds a count and a status; isSessionClosed is true only when status equals 2.
 */
package cn.lanrivio.sdk.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CustomerServiceModel(
    val count: Int,
    val status: Int
) {
    val isSessionClosed: Boolean
        get() = status == 2
}
