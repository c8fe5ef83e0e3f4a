/*
 * Declares the SDK's public entry points: version queries, callback registration, application and
 * activity setup, exit, payment, role and custom events, and reward ads. Most of them take the
 * calling AppCompatActivity.
 */
package cn.lanrivio.sdk.base

import android.app.Application

import androidx.appcompat.app.AppCompatActivity

import cn.lanrivio.sdk.bean.InitOptions
import cn.lanrivio.sdk.bean.RechargeOptions
import cn.lanrivio.sdk.bean.RoleEventOptions
import cn.lanrivio.sdk.bean.RoleEventType
import cn.lanrivio.sdk.callback.BingoExitCallBack
import cn.lanrivio.sdk.callback.BingoSDKCallBack

interface SdkInterface {
    fun getSdkVersion(): String
    fun getSdkVersionCode(): Long
    fun registerCallback(callBack: BingoSDKCallBack)
    fun initSdk(activity: AppCompatActivity, initOptions: InitOptions)
    fun initApplication(application: Application)
    fun exit(activity: AppCompatActivity, callBack: BingoExitCallBack)
    fun recharge(activity: AppCompatActivity, rechargeOptions: RechargeOptions)
    fun roleEvent(activity: AppCompatActivity, options: RoleEventOptions, type: RoleEventType)
    /**
     * additionalInfo may be null, and the map's key and value types are left open.
     */
    fun logCustomEvent(eventName: String, additionalInfo: Map<*, *>?)
    fun showRewardAd(activity: AppCompatActivity, placementId: String)
}
