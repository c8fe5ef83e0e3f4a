/*
 * Presents one object for the SDK's general, user and lifecycle interfaces by routing each call to
 * one of three delegates, with no logic of its own. Login and logout calls go to the user delegate
 * and onCreate goes to the lifecycle delegate. Everything else, including recharge, goes to the
 * SDK delegate. On construction each delegate is handed this facade, which exposes all three
 * delegates through the getters below.
 */
package cn.lanrivio.sdk.delegate

import android.app.Application

import androidx.fragment.app.FragmentActivity

import cn.lanrivio.sdk.base.LifecycleInterface
import cn.lanrivio.sdk.base.SdkInterface
import cn.lanrivio.sdk.base.UserInterface
import cn.lanrivio.sdk.bean.InitOptions
import cn.lanrivio.sdk.bean.RechargeOptions
import cn.lanrivio.sdk.bean.RoleEventOptions
import cn.lanrivio.sdk.bean.RoleEventType
import cn.lanrivio.sdk.billing.BillingListener
import cn.lanrivio.sdk.callback.BingoExitCallBack
import cn.lanrivio.sdk.callback.BingoSDKCallBack

class SdkFacade(
    val userDelegate: LoginManager,
    val lifecycleDelegate: LifecycleDelegate,
    val sdkDelegate: DelegateSdk
) : SdkInterface, UserInterface, LifecycleInterface {

    /**
     * Runs after the three constructor properties are assigned, so a delegate that reads them back
     * through this facade finds them set. The SDK delegate is linked first, then the user
     * delegate, then the lifecycle delegate.
     */
    init {
        // Each delegate gets a reference back to this facade
        sdkDelegate.compositeDelegate = this
        userDelegate.compositeDelegate = this
        lifecycleDelegate.compositeDelegate = this
    }


    override fun registerCallback(callback: BingoSDKCallBack) {
        sdkDelegate.registerCallback(callback)
    }

    override fun initSdk(activity: FragmentActivity, options: InitOptions) {
        sdkDelegate.initSdk(activity, options)
    }

    override fun initApplication(application: Application) {
        sdkDelegate.initApplication(application)
    }

    override fun exit(activity: FragmentActivity, callback: BingoExitCallBack) {
        sdkDelegate.exit(activity, callback)
    }

    override fun getSdkVersion(): String {
        return sdkDelegate.getSdkVersion()
    }

    override fun getSdkVersionCode(): Long {
        return sdkDelegate.getSdkVersionCode()
    }

    override fun roleEvent(activity: FragmentActivity, options: RoleEventOptions, eventType: RoleEventType) {
        sdkDelegate.roleEvent(activity, options, eventType)
    }

    /**
     * Calls the SDK delegate's getChannelProvider on every invocation and keeps no result here, so any caching is left
     * to the SDK delegate.
     */
    fun getChannelProvider(): ChannelProvider {
        return sdkDelegate.getChannelProvider()
    }

    override fun logCustomEvent(eventName: String, extraMap: Map<String, Any?>?) {
        sdkDelegate.logCustomEvent(eventName, extraMap)
    }

    override fun showRewardAd(activity: FragmentActivity, code: String, customData: String) {
        sdkDelegate.showRewardAd(activity, code, customData)
    }

    /**
     * Returns the SDK delegate's billing client, typed as BillingListener.
     */
    fun getBillingListener(): BillingListener? {
        return sdkDelegate.getBillingListener()
    }

    /**
     * Returns the same instance passed to the constructor and linked to this facade in init.
     */
    fun getUserDelegateRef() = userDelegate

    fun getLifecycleDelegateRef() = lifecycleDelegate

    fun getSdkDelegateRef() = sdkDelegate

    override fun login(activity: FragmentActivity) {
        userDelegate.login(activity)
    }

    override fun logout(activity: FragmentActivity, showUI: Boolean) {
        userDelegate.logout(activity, showUI)
    }

    override fun forceLogout() {
        userDelegate.forceLogout()
    }

    /**
     * Recharge goes to the SDK delegate, not the user delegate, even though it sits among the user
     * calls here.
     */
    override fun recharge(activity: FragmentActivity, options: RechargeOptions) {
        sdkDelegate.recharge(activity, options)
    }

    override fun isLogin(): Boolean {
        return userDelegate.isLogin()
    }

    override fun onCreate(activity: FragmentActivity) {
        lifecycleDelegate.onCreate(activity)
    }

    override fun isTestServer(): Boolean {
        return sdkDelegate.isTestServer()
    }
}
