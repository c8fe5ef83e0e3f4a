/*
 * Keeps one rewarded ad loaded and shows it on request, using a state field that moves from IDLE
 * to LOADING and then to READY or ERROR. initialize picks the ad unit id and starts the first
 * load. showAd then shows the ready ad, shows a toast while loading, or starts a new load after an
 * error or idle state. After a shown ad is dismissed or fails to show, the ad is dropped, state
 * goes back to IDLE and a new load begins. initialize must run first, because loadAd does nothing
 * while adUnitId is null.
 */
package cn.lanrivio.sdk.ads

import android.app.Activity
import android.content.Context
import android.widget.Toast

import cn.lanrivio.sdk.state.AdState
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

object RewardedAdManager {

    // ad state
    private var state: AdState = AdState.IDLE

    private var adUnitId: String? = null
    /**
     * Non-null only from onAdLoaded until the ad is dismissed or fails to show.
     */
    private var rewardedAd : RewardedAd? = null

    fun initialize(context: Context, adUnit: String?) {
        // Used when no ad unit id is given.
        val defaultTestId = "ca-app-pub-3940256099942544/5224354917"
        // A null or empty adUnit both fall back to defaultTestId: initialize(ctx, "") loads the
        // default, while a non-empty id is used as given.
        adUnitId = adUnit?.let {
            if (adUnit.isEmpty()) defaultTestId else adUnit
        } ?: defaultTestId
        loadAd(context)
    }

    private fun loadAd(context: Context) {
        // Blocks duplicate loads: a request in flight or an ad already held is kept, so only IDLE
        // or ERROR start a new request.
        if (state == AdState.LOADING || state == AdState.READY){
            return
        }
        val unitId = adUnitId ?: return
        // Set before the asynchronous load, so calls that arrive before the callback see LOADING
        // and return.
        state = AdState.LOADING

        LogHelper.i("BingoAdManager: Start loading ad with unitId: $unitId")
        val adRequest = AdRequest.Builder().build()

        RewardedAd.load(context, unitId, adRequest,
            object : RewardedAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    LogHelper.e( "BingoAdManager: Ad failed to load: ${adError.message}")

                    rewardedAd = null
                    // Nothing retries here; the next showAd call sees ERROR, shows the retry toast
                    // and loads again.
                    state = AdState.ERROR
                }

                override fun onAdLoaded(ad: RewardedAd) {
                    LogHelper.i("BingoAdManager: Ad loaded successfully")
                    rewardedAd = ad
                    state = AdState.READY
                }
            })
    }

    fun showAd(activity: Activity, rewardType: String, back: BingoSDKCallBack?) {
        val appContext = activity.applicationContext
        when (state) {
            AdState.READY -> {
                // conditions met, show ad.
                val ad = rewardedAd
                if (ad != null) {
                    // Verification options are attached only when the session has a user; its
                    // userName becomes the user id and rewardType the custom data.
                    ContextProvider.session().user?.let { userModel ->
                        val options = ServerSideVerificationOptions.Builder()
                            .setUserId(userModel.userName)
                            .setCustomData(rewardType)
                            .build()
                        ad.setServerSideVerificationOptions(options)
                    }

                    ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                        override fun onAdShowedFullScreenContent() {
                            LogHelper.i("BingoAdManager: Ad showed fullscreen content.")
                        }

                        override fun onAdDismissedFullScreenContent() {
                            LogHelper.i("BingoAdManager: Ad dismissed.")
                            // Resetting to IDLE first is required, because loadAd ignores calls
                            // while state is READY.
                            rewardedAd = null
                            state = AdState.IDLE
                            loadAd(appContext)
                        }

                        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                            LogHelper.e("BingoAdManager: Ad failed to show: ${adError.message}")
                            rewardedAd = null
                            state = AdState.IDLE
                            loadAd(appContext)
                            // A failure reports false, a null type, amount 0, code -1 and the
                            // error message; success reports code 0 and an empty message.
                            back?.onAdReward(false, null, 0, -1, "Ad failed to show: ${adError.message}")
                        }
                    }

                    // This listener runs only when the user earns the reward, so an ad closed
                    // early never calls onAdReward.
                    ad.show(activity) { rewardItem: RewardItem ->
                        LogHelper.i("BingoAdManager: User earned reward: ${rewardItem.amount} ${rewardItem.type}")
                        back?.onAdReward(true, rewardItem.type, rewardItem.amount, 0, "")
                    }
                }else{
                    handleNotReady(activity)
                }
            }

            AdState.LOADING -> {
                // loading, give hint.
                Toast.makeText(activity, "Video is loading, please wait...", Toast.LENGTH_SHORT).show()
            }

            AdState.ERROR, AdState.IDLE -> {
                // IDLE and ERROR both reload, but only ERROR shows the toast.
                if (state == AdState.ERROR) {
                    Toast.makeText(activity, "Video load failed, retrying...", Toast.LENGTH_SHORT).show()
                }
                // try again
                loadAd(appContext)
            }
        }
    }

    /**
     * Shows a hint, then asks loadAd for a fresh ad.
     */
    private fun handleNotReady(activity: Activity) {
        Toast.makeText(activity, "Ad is not ready", Toast.LENGTH_SHORT).show()
        // try again
        val appContext = activity.applicationContext
        loadAd(appContext)
    }

}
