package cn.lanrivio.sdk.model

import com.squareup.moshi.JsonClass

/**
 * Every field has a default, so missing JSON keys fall back to empty text or 0.
 */
@JsonClass(generateAdapter = true)
data class PrivacyModel(
    var title: String = "",
    var content: String = "",
    var denyContent: String = "",
    var version: Int = 0,
    var positiveMsg: String = "",
    var negativeMsg: String = ""
)
