package cn.lanrivio.sdk.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * The JSON key bindStatus is exposed as isBound.
 */
@JsonClass(generateAdapter = true)
data class BindThirdModel(
    val userName: String,
    @Json(name = "bindStatus")
    val isBound: Boolean
)
