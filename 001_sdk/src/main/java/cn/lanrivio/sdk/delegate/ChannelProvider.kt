/*
 * The host's channel settings (assets/bingoconfig.xml): load reads them once, the getters return what was
 * read; BingoSdkCore.getRefer adds the app version, device code and platform. impl/ChannelParamsLoader implements it over ContextProvider.channelParam.
 */
package cn.lanrivio.sdk.delegate

import android.content.Context

interface ChannelProvider {
    fun load(context: Context)

    fun gameId(context: Context): String

    fun channelId(context: Context): String

    fun partnerId(context: Context): String

    fun dispatchId(context: Context): String

    fun getAppVersion(context: Context): String

    fun getDeviceId(context: Context): String

    fun getPlatform(context: Context): String
}
