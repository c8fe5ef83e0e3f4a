/*
 * Describes an available app update; every property is mutable and nullable, with a non-null
 * default.
 */
package cn.lanrivio.sdk.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class UpdateModel(
    var versionName: String? = "",
    var versionDesc: String? = "",
    var downloadUrl: String? = "",
    var forceUpdate: Boolean? = false, //true：強制更新 false：非強制更新
    var size: Double? = 0.0, //大小
)
