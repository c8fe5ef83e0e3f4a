/*
 * Carries an optional Google server client ID that defaults to an empty string.
 */
package cn.lanrivio.sdk.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ThirdPartyParamsModel(val googleServerClientId: String? = "")
