/*
 * Describes one floating-window entry with its URL and icons, plus mutable selection and
 * unread-count state.
 */
package cn.lanrivio.sdk.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FloatWindowModel(
    val name: String = "",
    val type: Int = 0,
    val h5Url: String = "",
    val icon: String = "",
    val activeIcon: String = "",
    var selected: Boolean = false,
    var unreadMsgCount: Int = 0
)
