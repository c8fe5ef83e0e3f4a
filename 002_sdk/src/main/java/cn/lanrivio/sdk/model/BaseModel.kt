/*
 * Generic wrapper pairing an integer code and message with a typed data value; code defaults to -1
 * and msg to an empty string.
 */
package cn.lanrivio.sdk.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class BaseModel<T>(
    var code: Int = -1,
    var msg: String? = "",
    var data: T?,
)
