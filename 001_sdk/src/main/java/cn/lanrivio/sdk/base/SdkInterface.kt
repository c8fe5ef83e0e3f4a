/*
 * Declares the SDK surface a host app calls: register a result callback, initialise with an
 * Application and with an activity plus InitOptions, then request payments, role events, custom
 * events, reward ads and exit. Outcomes reach the host through BingoSDKCallBack, which covers
 * init, login, pay, logout and ad reward, while exit reports through its own BingoExitCallBack.
 */
package cn.lanrivio.sdk.base

import android.app.Application
import androidx.fragment.app.FragmentActivity
import cn.lanrivio.sdk.bean.InitOptions
import cn.lanrivio.sdk.bean.RechargeOptions
import cn.lanrivio.sdk.bean.RoleEventOptions
import cn.lanrivio.sdk.bean.RoleEventType
import cn.lanrivio.sdk.callback.BingoExitCallBack
import cn.lanrivio.sdk.callback.BingoSDKCallBack

interface SdkInterface {
    fun registerCallback(callback: BingoSDKCallBack)
    fun initSdk(activity: FragmentActivity, initOptions: InitOptions)
    fun initApplication(application: Application)
    fun exit(activity: FragmentActivity, exitCallBack: BingoExitCallBack)
    fun recharge(activity: FragmentActivity, rechargeOptions: RechargeOptions)
    fun roleEvent(activity: FragmentActivity, roleEvent: RoleEventOptions, type: RoleEventType)
    fun logCustomEvent(eventName: String, params: Map<String, Any?>?)
    fun showRewardAd(activity: FragmentActivity, adType: String, rewardId: String)
    fun getSdkVersion(): String
    fun getSdkVersionCode(): Long
    fun isTestServer(): Boolean
}
