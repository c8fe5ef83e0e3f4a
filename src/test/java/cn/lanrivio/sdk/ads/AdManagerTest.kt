/*
 * Checks AdManager's rewarded-ad flow from preload to reward. RewardedAd.fill sets the reward that
 * a shown ad hands out, and each onAdReward call on the global ContextProvider.callback becomes
 * one line in rewards. AdManager keeps one ad on screen at a time and refuses any other show with
 * code -1 while that ad is up.
 */
package cn.lanrivio.sdk.ads

import android.app.Activity
import android.os.Looper
import cn.lanrivio.sdk.callback.BingoSDKCallBack
import cn.lanrivio.sdk.session2.ContextProvider
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdManagerTest {
    /**
     * Each entry reads "rewarded adType amount name code message", and the second argument of the
     * show comes back as the name.
     */
    private val rewards = mutableListOf<String>()

    @After
    fun tearDown() {
        // These are process-wide, so they are cleared for the next test.
        RewardedAd.fill = null
        ContextProvider.callback = null
        AdManager.releaseAll()
    }

    @Test
    fun showsPreloadedAdReportsRewardAndRefusesSecondShowMeanwhile() {
        RewardedAd.fill = object : RewardItem {
            override fun getAmount() = 10
            override fun getType() = "coins"
        }
        ContextProvider.callback = object : BingoSDKCallBack {
            override fun onInitFinished(code: Int, msg: String) {}
            override fun onLoginFinished(code: Int, result: String) {}
            override fun onPayFinished(code: Int, result: String) {}
            override fun onLogout() {}
            override fun onAdReward(rewarded: Boolean, adType: String?, rewardAmount: Int, rewardName: String?, code: Int, message: String?) {
                rewards += "$rewarded $adType $rewardAmount $rewardName $code $message"
            }
        }
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        AdManager.preloadAds(activity, listOf("unit-1"))
        shadowOf(Looper.getMainLooper()).idle()

        AdManager.showAdById(activity, "{\"lvl\":3}", "unit-1")
        // This show is asked for while unit-1's ad is up, so it is refused at once; that is why
        // its refusal comes before the first show's reward.
        AdManager.showAdById(activity, "second", "unit-1")
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(
            listOf("false null 0 second -1 Another ad is already showing", "true coins 10 {\"lvl\":3} 0 "),
            rewards
        )

        // unit-2 starts loading for a waiting show; unit-1's ready ad is shown before that load ends
        rewards.clear()
        AdManager.showAdById(activity, "waiting", "unit-2")
        // Running a single task starts unit-2's load without letting it finish.
        shadowOf(Looper.getMainLooper()).runOneTask()
        AdManager.showAdById(activity, "shown", "unit-1")
        shadowOf(Looper.getMainLooper()).idle()

        // unit-1 is already ready, so its ad shows first; by the time unit-2's load ends an ad is
        // on screen, and the waiting show is refused.
        assertEquals(listOf("true coins 10 shown 0 ", "false null 0 waiting -1 Another ad is already showing"), rewards)
    }
}
