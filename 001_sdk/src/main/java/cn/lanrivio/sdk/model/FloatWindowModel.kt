/*
 * Describes one float-window entry; every property has a default, so any JSON key may be absent
 * when parsing.
 */
package cn.lanrivio.sdk.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FloatWindowModel(
        val name: String = "",
        val type: Int = 0,
        val h5Url: String? ="",
        val icon: String ="",
        val activeIcon: String ="",
        var selected: Boolean = false,
        var unreadMsgCount: Int = 0
)
