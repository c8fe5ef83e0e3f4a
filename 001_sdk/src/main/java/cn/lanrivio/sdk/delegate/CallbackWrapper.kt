/*
 * Wraps a caller's BingoSDKCallBack and forwards every event to it unchanged. The one exception is
 * a finished login, which is first reported to the delegate's login observer.
 */
package cn.lanrivio.sdk.delegate

import cn.lanrivio.sdk.callback.BingoSDKCallBack

class CallbackWrapper(
    private val back: BingoSDKCallBack,
    private val delegate: DelegateSdk
) : BingoSDKCallBack {
    override fun onLoginFinished(code: Int, result: String) {
        // This runs for every login result, whatever its code, and before the caller is told, so
        // the observer is already notified when the caller reacts.
        delegate.compositeDelegate.userDelegate.resetLoginProcessing()
        back.onLoginFinished(code, result)
    }

    override fun onInitFinished(code: Int, msg: String) {
        back.onInitFinished(code, msg)
    }

    override fun onPayFinished(code: Int, result: String) {
        back.onPayFinished(code, result)
    }

    override fun onLogout() {
        back.onLogout()
    }


    override fun onAdReward(
        rewarded: Boolean,
        adType: String?,
        rewardAmount: Int,
        rewardName: String?,
        code: Int,
        message: String?
    ) {
        back.onAdReward(rewarded, adType, rewardAmount, rewardName, code, message)
    }

}
