/*
 * Starts the mobile ads SDK and sets up the rewarded ad manager with a fixed ad unit id.
 */
package cn.lanrivio.sdk.session

import android.app.Activity
import cn.lanrivio.sdk.ads.RewardedAdManager
import cn.lanrivio.sdk.util.LogHelper
import com.google.android.gms.ads.MobileAds
import kotlinx.coroutines.CoroutineScope

internal class InitAdMobLambda(private val activity: Activity) {

    suspend operator fun CoroutineScope.invoke() {
        // Invoke returns without waiting. The rewarded setup runs later, inside the initialization
        // callback.
        MobileAds.initialize(activity) { initializationStatus ->
            LogHelper.i("DelegateSdk init adMob finished")
            RewardedAdManager.initialize(
                activity,
                "ca-app-pub-3940256099942544/5224354917"
            )
        }
    }
}
