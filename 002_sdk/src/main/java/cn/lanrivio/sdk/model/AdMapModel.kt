/*
 * Pairs a code with an ad id; Moshi builds its JSON adapter.
 */
package cn.lanrivio.sdk.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AdMapModel(
    val code: String,
    val adId: String,
)
