/*
 * One required flag telling whether a payment succeeded.
 */
package cn.lanrivio.sdk.innner.bean

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PayResult(
    val success: Boolean
)
