/*
 * Bundles SDK startup steps run from an activity: AdMob initialization followed by ad preloading,
 * config and version requests, emulator detection under a one-second limit, a GAID cached in
 * shared preferences, and shutdown. The class holds no fields; its only lasting state is the
 * bingoSdkSetting preferences file.
 */
package cn.lanrivio.sdk.delegate

import android.app.Activity
import android.content.Context
import android.text.TextUtils

import androidx.fragment.app.FragmentActivity

import cn.lanrivio.sdk.BingoSdkCore
import cn.lanrivio.sdk.ads.AdManager
import cn.lanrivio.sdk.ads.GaidHelper as DeviceIdFetcher
import cn.lanrivio.sdk.callback.BingoExitCallBack
import cn.lanrivio.sdk.session2.ContextProvider
import cn.lanrivio.sdk.emulator.EmulatorDetectionResult
import cn.lanrivio.sdk.emulator.EmulatorDetector
import cn.lanrivio.sdk.model.GameModel
import cn.lanrivio.sdk.util.LogHelper

import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.InitializationStatus

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 业务类，业务委托代理
 */
class DelegateSdk {

    /**
     * 初始化广告SDK，完成后预加载游戏配置中的广告位
     */
    fun initAdMob(activity: Activity, game: GameModel) {
        MobileAds.initialize(activity) { status ->
            onAdMobInitialized(game, activity, status)
        }
    }

    /**
     * Runs as the MobileAds completion callback and does not read status; ads are preloaded only
     * when the game lists at least one ad unit.
     */
    private fun onAdMobInitialized(game: GameModel, activity: Activity, status: InitializationStatus) {
        LogHelper.i("DelegateSdk init adMob finished")
        val idList = game.adUnitList?.map { it.adId }
        val hasIds = !idList.isNullOrEmpty()
        if (hasIds) {
            // The isNullOrEmpty check above guarantees idList is non-null here.
            AdManager.preloadAds(activity, idList!!)
        } else
            LogHelper.i("No ad unit ids found in game config")
    }

    suspend fun consentRequest(activity: FragmentActivity) = loadGameConfig(activity)


    suspend fun consentForm(activity: FragmentActivity) =
        getRemoteApi().checkVersion(activity)

    /**
     * 检测模拟器环境。
     * 使用 EmulatorDetector + 1s 超时；超时返回 Unknown。
     */
    suspend fun checkEmulatorEnv(
        activity: FragmentActivity
    ): Pair<EmulatorDetectionResult, String> {
        // If detection runs past 1000 ms the block is cancelled and yields null, so the fallback
        // returns an Unknown result paired with "Timeout".
        return withTimeoutOrNull(1000L) {
            val detector = EmulatorDetector(activity)
            val result = detector.detect()
            result to detector.describe()
        } ?: (EmulatorDetectionResult.Unknown("Detection Timeout") to "Timeout")
    }

    /**
     * 读取缓存的GAID；没有缓存时重新获取并保存。
     */
    suspend fun fetchOrGenerateMD5(activity: FragmentActivity): String {
        LogHelper.i("getSpData: key=gaid,  prefName=bingoSdkSetting")
        val sp = activity.getSharedPreferences("bingoSdkSetting", Context.MODE_PRIVATE)
        // A missing key gives the empty default, which counts as no cached value and leads to a
        // fresh fetch.
        var gaid = sp.getString("gaid", "")!!
        return if (!TextUtils.isEmpty(gaid)) {
            LogHelper.i("DelegateSdk get gaid from sp: $gaid")
            gaid
        } else {
            gaid = fetchGaid()
            val editor = sp.edit()
            editor.putString("gaid", gaid)
            // apply writes in the background, so the new value is returned without waiting for the
            // write.
            editor.apply()
            LogHelper.i("Gaid获取结束,开始生成新设备码")
            gaid
        }
    }

    //退出SDK
    suspend fun exitSdk(onExit: BingoExitCallBack) {
        BingoSdkCore.getInstance().release()
        // Waits 200 ms after release before reporting success to the callback.
        delay(200L)
        onExit.onExit(true)
    }

    private suspend fun gaidFetchBlock(): String = DeviceIdFetcher().getGaid(ContextProvider.context).orEmpty()

    /**
     * Runs the advertising-id lookup on the IO dispatcher.
     */
    private suspend fun gaidFetchOnIo(): String = withContext(Dispatchers.IO) {
        gaidFetchBlock()
    }
}
