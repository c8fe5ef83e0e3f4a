/*
 * Mutable holder of the channel's identifiers and extra values, all blank by default; create()
 * just returns a fresh default instance.
 */
package cn.lanrivio.sdk.session2

data class ChannelParam(
    var isLoaded: Boolean = false,
    var gameId: String = "",
    var partnerId: String = "",
    var channelId: String = "",
    var dispatchId: String = "",
    val extraMap: MutableMap<String, Any> = mutableMapOf()
) {
    companion object {
        fun create() = ChannelParam()
    }
}
