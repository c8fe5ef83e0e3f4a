/*
 * Keeps one rewarded-ad slot per ad unit ID and moves each slot through IDLE, LOADING, READY and
 * ERROR as Google Mobile Ads loads and shows it. Callers either preload units or ask to show one
 * by a configured code or by ID. A show request on a slot that is not READY records a pending
 * request, which the load result later fulfils or fails. Load and display outcomes are posted to
 * the main looper before they touch slot state. A single adShowing flag keeps two ads from being
 * on screen at once, and every outcome reaches the caller through onAdReward.
 */
package cn.lanrivio.sdk.ads

import android.app.Activity
import android.os.Handler
import android.os.Looper
import cn.lanrivio.sdk.crypto.Base64Util
import cn.lanrivio.sdk.state.AdStatus
import cn.lanrivio.sdk.callback.BingoSDKCallBack
import cn.lanrivio.sdk.session2.ContextProvider
import cn.lanrivio.sdk.util.LogHelper
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

object AdManager {

    /**
     * Holds mutable state for one ad unit. The pending fields hold only one deferred show request,
     * so a second request made while loading overwrites the first request's activity and custom
     * data.
     */
    private data class AdSlot(
        var status: AdStatus = AdStatus.IDLE,
        var rewardedAd: RewardedAd? = null,
        var pendingShow: Boolean = false,
        var pendingActivity: Activity? = null,
        var pendingCustomData: String = ""
    )

    /** 广告位缓存，key 为广告单元 ID */
    private val adSlots = ConcurrentHashMap<String, AdSlot>()
    /**
     * Becomes true when showAd hands the ad to the SDK and stays true until dismissal or a show
     * failure resets it; releaseAll also clears it.
     */
    private var adShowing = false
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Creates slots for every ID but starts loads for at most two. For IDs [a, b, c], a and b
     * begin loading, while c stays IDLE until a show request for it triggers a load.
     */
    fun preloadAds(context: Activity, adUnitIds: List<String>) {
        if (adUnitIds.isEmpty()) {
            LogHelper.i("BingoAdManager: No ad unit ids provided.")
            return
        }

        adUnitIds.forEach {
            if (!adSlots.containsKey(it)) {
                adSlots[it] = AdSlot()
            }
        }

        // 只预加载前两个广告位
        adUnitIds.take(2).forEach { adUnitId ->
            LogHelper.i("BingoAdManager: Preloading ad unit: $adUnitId")
            postLoad(context, adUnitId)
        }
    }

    /**
     * Resolves a game-defined code to an ad unit through the logged-in session's game config, then
     * hands off to showAdById. The passed callback only receives these early rejections; later
     * outcomes go to the callback held by ContextProvider.callbackManager. When several entries share
     * the code, the first in list order wins.
     */
    fun showAdByCode(activity: Activity, code: String, customData: String, back: BingoSDKCallBack?) {
        if (ContextProvider.sessionState.user == null) {
            LogHelper.i("BingoAdManager: Not login")
            back?.onAdReward(false, null, 0, customData, -1, "User not logged in")
            return
        }

        val adMapModels = ContextProvider.sessionState.game?.adUnitList

        if (adMapModels.isNullOrEmpty()) {
            LogHelper.i("BingoAdManager: Ad list is null or empty")
            back?.onAdReward(false, null, 0, customData, -1, "Ad config list is empty")
            return
        }

        // 按 code 筛选配置
        val targetAdConfig = adMapModels.firstOrNull { it.code == code }
        if (targetAdConfig == null) {
            // 根据 code 筛选后，没有找到适用的广告配置
            LogHelper.e("BingoAdManager: No matching ad unit found for code: '$code'")
            back?.onAdReward(false, null, 0, customData, -1, "Ad config not found for code: $code")
            return
        }

        LogHelper.i("BingoAdManager: Map code '$code' to adId '${targetAdConfig.adId}'")
        showAdById(
            activity = activity,
            customData = customData,
            targetAdUnitId = targetAdConfig.adId
        )
    }

    /**
     * 展示广告
     *
     * @param activity 当前Activity
     * @param customData 自定义数据
     * @param targetAdUnitId 目标广告单元ID
     */
    fun showAdById(
        activity: Activity,
        customData: String,
        targetAdUnitId: String
    ) {
        // Every rejection below reports through the globally registered callback, not through a
        // parameter.
        val back = ContextProvider.callback

        if (adShowing) {
            LogHelper.i("BingoAdManager: Another ad is showing, ignoring request.")
            back?.onAdReward(false, null, 0, customData, -1, "Another ad is already showing")
            return
        }

        // 确定目标广告位：如果未指定，则使用第一个已缓存的广告位
        val targetId = targetAdUnitId.ifEmpty { adSlots.keys.firstOrNull() }
        // An empty targetAdUnitId falls back to whichever slot key the map yields first.
        // ConcurrentHashMap does not iterate in insertion order, so this need not be the first
        // preloaded unit. A null here means no slots exist yet.
        if (targetId == null) {
            LogHelper.e("BingoAdManager: No ad unit id available.")
            back?.onAdReward(false, null, 0, customData, -1, "No ad config found.")
            return
        }

        // Creates an IDLE slot for an ID that was never preloaded, so the IDLE branch below loads
        // it on demand.
        val slot = adSlots.getOrPut(targetId) { AdSlot() }

        when (slot.status) {
            AdStatus.READY -> showAd(
                activity,
                targetId,
                slot,
                customData
            )

            // A load is already in flight, so only the pending request is recorded; loadAd would
            // return early anyway. When the load finishes, handleLoadSuccess or handleLoadFailure
            // consumes the request.
            AdStatus.LOADING -> {
                LogHelper.i("BingoAdManager: Ad is loading, waiting... ($targetId)")
                android.widget.Toast.makeText(
                    activity,
                    "Ad loading, please wait...",
                    android.widget.Toast.LENGTH_SHORT
                )
                    .show()
                slot.pendingShow = true
                slot.pendingActivity = activity
                slot.pendingCustomData = customData
            }

            // ERROR is handled like IDLE, so a failed load is retried on the next request. The
            // pending fields are set before the load is posted, so the result handler always sees
            // them.
            AdStatus.IDLE, AdStatus.ERROR -> {
                LogHelper.i("BingoAdManager: Ad not ready, start loading... ($targetId)")
                android.widget.Toast.makeText(
                    activity,
                    "Ad loading, please wait...",
                    android.widget.Toast.LENGTH_SHORT
                )
                    .show()
                slot.pendingShow = true
                slot.pendingActivity = activity
                slot.pendingCustomData = customData
                postLoad(activity, targetId)
            }
        }
    }

    /**
     * Resets and drops every slot and clears adShowing. Slots are recreated on the next preload or
     * show.
     */
    fun releaseAll() {
        LogHelper.i("BingoAdManager release")
        adSlots.values.forEach { slot ->
            slot.rewardedAd = null
            slot.pendingActivity = null
            slot.pendingShow = false
            slot.pendingCustomData = ""
            slot.status = AdStatus.IDLE
        }
        adSlots.clear()
        adShowing = false
    }

    /**
     * Runs every load on the main looper, so loadAd's status check and update never race with the
     * result handlers that are posted the same way.
     */
    private fun postLoad(activity: Activity, adUnitId: String) {
        mainHandler.post { loadAd(adUnitId, activity) }
    }

    private fun loadAd(adUnitId: String, activity: Activity) {
        val slot = adSlots.getOrPut(adUnitId) { AdSlot() }
        // Guards against duplicate loads: a preload and a show request for the same unit start
        // only one load, and a READY ad is kept rather than replaced.
        if (slot.status == AdStatus.LOADING || slot.status == AdStatus.READY) return

        slot.status = AdStatus.LOADING
        LogHelper.i("BingoAdManager: Start loading ad: $adUnitId")

        val adRequest = AdRequest.Builder().build()

        RewardedAd.load(
            activity, adUnitId, adRequest,
            object : RewardedAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    LogHelper.e("BingoAdManager: Ad failed to load ($adUnitId): ${adError.message}")
                    // Results are posted back to the main looper before slot state changes,
                    // matching where loads and resets run.
                    mainHandler.post { handleLoadFailure(slot, adError) }
                }

                override fun onAdLoaded(rewardedAd: RewardedAd) {
                    LogHelper.i("BingoAdManager: Ad loaded successfully ($adUnitId)")
                    mainHandler.post { handleLoadSuccess(slot, rewardedAd, adUnitId) }
                }
            })
    }

    private fun showAd(activity: Activity, adUnitId: String, slot: AdSlot, customData: String) {
        val back = ContextProvider.callback
        val ad = slot.rewardedAd
        if (ad == null) {
            LogHelper.e("BingoAdManager: Internal error, ad object is null.")
            return
        }
        // Set before the ad is shown, so a second showAdById during display is rejected. Only
        // resetAfterDismiss or resetAfterFailure clear it.
        adShowing = true

        // 1. 构造 Request JSON
        // sdk : 存放平台信息
        // game : 存放开发商自定义的业务数据
        val finalJsonObj = JSONObject().apply {
            // A. 构造 sdk 节点
            val sdkObj = JSONObject().apply {
                put("appNumber", ContextProvider.channelParam.gameId)
            }
            put("sdk", sdkObj)

            // B. 构造 game 节点
            // 优先判断：如果传入的是空白字符串，直接给空对象，完全不走解析逻辑
            if (customData.isBlank()) {
                put("game", JSONObject())
            } else {
                // 只有传入了非空字符，才尝试：
                // 2.1 看看它是不是 JSON 对象
                // 2.2 如果不是，就当作纯文本处理
                try {
                    // The payload has the shape {"sdk":{"appNumber":…},"game":…}. Blank customData
                    // gives game {}, and "{\"lvl\":3}" gives game {"lvl":3}. Plain text such as
                    // "gold", or a JSON array (which JSONObject rejects), gives game
                    // {"raw_text":"gold"}.
                    put("game", JSONObject(customData))
                } catch (e: Exception) {
                    val textObj = JSONObject()
                    textObj.put("raw_text", customData)
                    put("game", textObj)
                }
            }
        }

        // Base64Util encodes the whole JSON string, and the result is attached as the
        // server-side verification custom data. The reward callback still receives the caller's
        // original customData, not this payload.
        val customDataStr = Base64Util.encode(finalJsonObj.toString().toByteArray())

        // With no logged-in user, no verification options are set and the ad shows without them.
        ContextProvider.sessionState.user?.let { user ->
            val options = ServerSideVerificationOptions.Builder()
                .setUserId(user.userName)
                .setCustomData(customDataStr)
                .build()
            ad.setServerSideVerificationOptions(options)
        }

        // Assigned on every show because the slot's ad, activity and custom data differ per
        // request.
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdShowedFullScreenContent() {
                LogHelper.i("BingoAdManager: Ad showed fullscreen content ($adUnitId).")
            }

            override fun onAdDismissedFullScreenContent() {
                LogHelper.i("BingoAdManager: Ad dismissed ($adUnitId).")
                mainHandler.post {
                    resetAfterDismiss(slot, activity, adUnitId)
                }
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                LogHelper.e("BingoAdManager: Ad failed to show: ${adError.message}")
                mainHandler.post {
                    resetAfterFailure(
                        slot,
                        activity,
                        adUnitId,
                        back,
                        customData,
                        adError
                    )
                }
            }
        }

        // The reward is reported through this lambda, separately from the dismissal callback,
        // which only resets state.
        ad.show(activity) { reward -> notifyReward(back, customData, reward) }
    }

    /**
     * A rewarded ad object serves one show, so the slot drops it and queues a reload at once so
     * the next request can find it READY.
     */
    private fun resetAfterDismiss(slot: AdSlot, activity: Activity, adUnitId: String) {
        slot.rewardedAd = null
        slot.status = AdStatus.IDLE
        adShowing = false

        postLoad(activity, adUnitId)
    }

    /**
     * Performs the same reset as dismissal, then reports the failure to the callback captured when
     * showAd ran.
     */
    private fun resetAfterFailure(
        slot: AdSlot,
        activity: Activity,
        adUnitId: String,
        back: BingoSDKCallBack?,
        customData: String,
        adError: AdError
    ) {
        slot.rewardedAd = null
        slot.status = AdStatus.IDLE
        adShowing = false

        postLoad(activity, adUnitId)

        back?.onAdReward(false, null, 0, customData, -1, "Show failed: ${adError.message}")
    }

    /**
     * Marks the slot ERROR so the next show retries the load. Only a pending request gets a toast
     * and a failure callback; a failed preload changes state silently.
     */
    private fun handleLoadFailure(slot: AdSlot, loadError: LoadAdError) {
        slot.rewardedAd = null
        slot.status = AdStatus.ERROR
        if (slot.pendingShow) {
            val customData = slot.pendingCustomData

            slot.pendingActivity?.let { act ->
                android.widget.Toast.makeText(act, "Ad load failed, please retry.", android.widget.Toast.LENGTH_SHORT)
                    .show()
            }
            ContextProvider.callback?.onAdReward(false, null, 0, customData, -1, "Ad load failed: ${loadError.message}")
            resetSlot(slot)
        }
    }

    /**
     * If a show was waiting, its activity is still usable and no other ad is on screen, the ad is
     * shown at once. Otherwise the caller gets a failure and the ad stays READY for the next
     * request. resetSlot runs after showAd has read pendingCustomData, so this order matters.
     */
    private fun handleLoadSuccess(slot: AdSlot, ad: RewardedAd, adUnitId: String) {
        slot.rewardedAd = ad
        slot.status = AdStatus.READY
        if (slot.pendingShow) {
            LogHelper.i("BingoAdManager: Pending show triggered for $adUnitId")
            val activity = slot.pendingActivity
            if (activity == null || activity.isFinishing || activity.isDestroyed) {
                LogHelper.e("BingoAdManager: Pending activity is invalid, cancel show.")
                ContextProvider.callback?.onAdReward(false, null, 0, slot.pendingCustomData, -1, "Activity destroyed")
            } else if (adShowing) {
                LogHelper.i("BingoAdManager: Another ad is showing, cancel pending show.")
                ContextProvider.callback?.onAdReward(false, null, 0, slot.pendingCustomData, -1, "Another ad is already showing")
            } else {
                showAd(activity, adUnitId, slot, slot.pendingCustomData)
            }
            resetSlot(slot)
        }
    }

    private fun resetSlot(slot: AdSlot) {
        slot.pendingShow = false
        slot.pendingActivity = null
        slot.pendingCustomData = ""
    }

    /**
     * Success is reported with the reward type and amount, and with 0 where failures pass -1.
     */
    private fun notifyReward(
        back: BingoSDKCallBack?,
        customData: String,
        item: RewardItem
    ) {
        LogHelper.i("BingoAdManager: User earned reward: ${item.amount} ${item.type}")
        back?.onAdReward(true, item.type, item.amount, customData, 0, "")
    }
}
