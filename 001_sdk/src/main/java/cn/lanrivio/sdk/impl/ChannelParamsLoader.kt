/*
 * Reads channel settings from bingoconfig.xml once into ContextProvider.channelParam. Four known keys
 * fill typed fields, and every other key goes into extraMap, where AppsFlyerTracker later reads
 * its app id. The getters only return what load stored, so they give empty strings before a
 * successful load, and they do not use their context argument.
 */
package cn.lanrivio.sdk.impl

import android.content.Context
import cn.lanrivio.sdk.ads.XmlConfigLoader
import cn.lanrivio.sdk.session2.ContextProvider
import cn.lanrivio.sdk.delegate.ChannelProvider
import cn.lanrivio.sdk.util.DeviceUtil
import cn.lanrivio.sdk.util.LogHelper

class ChannelParamsLoader : ChannelProvider {

    private fun loadChannelParams(context: Context) {
        if (ContextProvider.channelParam.isLoaded) {
            LogHelper.i("Channel parameters already loaded, skipping")
            return
        }
        
        LogHelper.i("Loading channel parameters from XML")
        // Load the XML configuration file
        val filename = "bingoconfig.xml"
        val configMap = XmlConfigLoader.loadXmlConfig(context, filename)
        if (!configMap.isNullOrEmpty()) {
            // isLoaded is set only for a non-empty result, so a missing or empty file leaves it
            // false and the next load call tries again.
            ContextProvider.channelParam.isLoaded = true
            applyParams(configMap)
            LogHelper.i("Channel parameters loaded: ${ ContextProvider.channelParam}")
        } else {
            LogHelper.e("Load empty data from file: $filename")
        }
    }

    private fun applyParams(configMap: Map<String, String>) {
        val configStore = ContextProvider.channelParam
        configStore.gameId = configMap["game_id"] ?: ""
        configStore.partnerId = configMap["partner_id"] ?: ""
        configStore.channelId = configMap["channel_id"] ?: ""
        configStore.dispatchId = configMap["dispatch_id"] ?: ""
        // Remove the four keys from the map
        val fixedKeys = setOf("game_id", "partner_id", "channel_id", "dispatch_id")
        // Works on a copy, so the loader's map is untouched; {game_id=7, foo=x} leaves extraParams
        // as {foo=x}, and fixed keys that are absent become empty strings.
        val extraParams = configMap.toMutableMap().apply {
            fixedKeys.forEach { remove(it) }
        }
        LogHelper.i("Remaining map except refer: $extraParams")
        // Clearing first makes extraParams exactly the file's leftover keys instead of merging
        // them with earlier values.
        configStore.extraMap.clear()
        configStore.extraMap.putAll(extraParams)
    }

    override fun load(context: Context) {
        loadChannelParams(context)
    }

    override fun gameId(context: Context): String {
        return ContextProvider.channelParam.gameId
    }

    override fun channelId(context: Context): String {
        return ContextProvider.channelParam.channelId
    }

    override fun partnerId(context: Context): String {
        return ContextProvider.channelParam.partnerId
    }

    override fun dispatchId(context: Context): String {
        return ContextProvider.channelParam.dispatchId
    }

    override fun getAppVersion(context: Context): String {
        return DeviceUtil.getAppVersionCode(context).toString()
    }

    override fun getDeviceId(context: Context): String {
        return ContextProvider.sessionState.deviceCode
    }

    override fun getPlatform(context: Context): String {
        return "Android"
    }
}
