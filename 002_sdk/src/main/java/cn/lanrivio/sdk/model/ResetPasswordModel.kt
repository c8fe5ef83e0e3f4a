/*
 * Holds salt, user name and register type as non-null strings for Moshi.
 */
package cn.lanrivio.sdk.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ResetPasswordModel(
    val salt: String,
    val userName: String,
    val registerType: String
)
