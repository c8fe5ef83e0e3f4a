/*
 * Holds an icon string and scale ratio, defaulting to empty and 1.0f.
 */
package cn.lanrivio.sdk.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class IndexIconModel(
    var icon: String? = "",
    var scaleRatio: Float? = 1.0f
)
