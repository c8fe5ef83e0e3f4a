/*
 * Models a named count with optional nested children of the same type.
 */
package cn.lanrivio.sdk.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class UserMsgModel(
    val name: String = "",
    val count: Int = 0,
    val childs: List<UserMsgModel>? = listOf()
)
