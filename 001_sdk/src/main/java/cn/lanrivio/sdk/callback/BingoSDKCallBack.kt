/*
 * What the host game receives from the SDK: the outcome of init, login, payment and rewarded ads,
 * and the news of a logout. The host registers one through BingoSdkCore.registerCallback.
 */
package cn.lanrivio.sdk.callback

interface BingoSDKCallBack {
    fun onInitFinished(code: Int, msg: String)

    fun onLoginFinished(code: Int, result: String)

    fun onPayFinished(code: Int, result: String)

    fun onLogout()

    fun onAdReward(
        rewarded: Boolean,
        adType: String?,
        rewardAmount: Int,
        rewardName: String?,
        code: Int,
        message: String?
    )
}
