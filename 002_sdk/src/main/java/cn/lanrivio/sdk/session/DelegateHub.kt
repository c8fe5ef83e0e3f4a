/*
 * Gives one object that implements the SDK, user and lifecycle interfaces by routing each call to
 * one of three delegates. Login, logout, forceLogout and isLogin go to the user delegate. The
 * Activity lifecycle callbacks go to the lifecycle delegate. Everything else goes to the SDK
 * delegate: init, callback registration, exit, versions, role events, custom events, ads and
 * recharge. On construction, each delegate receives this hub as its composite, so a delegate can
 * reach the other two through it. The hub holds no state of its own beyond the three delegates,
 * which are exposed both as properties and through getters.
 */
package cn.lanrivio.sdk.session

import android.app.Application
import android.content.res.Configuration

import androidx.appcompat.app.AppCompatActivity

import cn.lanrivio.sdk.base.LifecycleInterface
import cn.lanrivio.sdk.base.SdkInterface
import cn.lanrivio.sdk.base.UserInterface
import cn.lanrivio.sdk.bean.InitOptions
import cn.lanrivio.sdk.bean.RechargeOptions
import cn.lanrivio.sdk.bean.RoleEventOptions
import cn.lanrivio.sdk.bean.RoleEventType
import cn.lanrivio.sdk.billing.CleanupTask
import cn.lanrivio.sdk.callback.BingoExitCallBack
import cn.lanrivio.sdk.callback.BingoSDKCallBack

class DelegateHub(
    val userDelegate: UserDelegate,
    val lifecycleDelegate: LifecycleDelegate,
    val sdkDelegate: SdkDelegate,
) : SdkInterface, UserInterface, LifecycleInterface {

    /**
     * The back-references are set in init, so every delegate already holds the hub before any
     * forwarded call can arrive. All three properties are assigned by then, so a delegate may read
     * the others during setCompositeDelegate. The order is SDK, then user, then lifecycle.
     */
    init {
        sdkDelegate.setCompositeDelegate(this)
        userDelegate.setCompositeDelegate(this)
        lifecycleDelegate.setCompositeDelegate(this)
    }

    /**
     * 获取用户代理
     */
    fun getUser(): UserDelegate {
        return userDelegate
    }

    /**
     * 获取生命周期代理
     */
    fun getLifecycle(): LifecycleDelegate {
        return lifecycleDelegate
    }

    /**
     * 获取SDK代理
     */
    fun getSdk(): SdkDelegate {
        return sdkDelegate
    }

    /**
     * 注册SDK回调
     *
     * @param callback CallBack回调
     */
    override fun registerCallback(callback: BingoSDKCallBack) {
        // The hub stores no callback. Where it is kept and when it fires is up to the SDK
        // delegate.
        sdkDelegate.registerCallback(callback)
    }

    /**
     * 应用初始化操作
     * @param activity     AppCompatActivity
     * @param options  InitOptions
     */
    override fun initSdk(activity: AppCompatActivity, options: InitOptions) {
        sdkDelegate.initSdk(activity, options)
    }

    /**
     * Application初始化
     * @param application Application
     */
    override fun initApplication(application: Application) {
        // Application-level setup and the Activity-level initSdk both go to the same SDK delegate.
        sdkDelegate.initApplication(application)
    }

    /**
     * 调用SDK退出接口
     *
     * @param activity 调用此方法的Activity
     * @param callback 用于响应退出SDK结果的回调
     */
    override fun exit(activity: AppCompatActivity, callback: BingoExitCallBack) {
        sdkDelegate.exit(activity, callback)
    }

    /**
     * 获取SDK版本相关信息
     *
     * @return SDK版本号
     */
    override fun getSdkVersion(): String {
        return sdkDelegate.getSdkVersion()
    }

    /**
     * 获取SDK Code
     * @return SDK版本Code
     */
    override fun getSdkVersionCode(): Long {
        return sdkDelegate.getSdkVersionCode()
    }

    /**
     * 游戏调用该接口上报角色相关信息
     * @param activity 调用此方法的Activity
     * @param options 角色信息,必传
     * @param eventType 触发类型,必传
     */
    override fun roleEvent(activity: AppCompatActivity, options: RoleEventOptions, eventType: RoleEventType) {
        sdkDelegate.roleEvent(activity, options, eventType)
    }

    /**
     * 获取配置信息
     * @return ReferInfo
     */
    fun getSdkConfig(): ReferInfo {
        // Each call goes straight to the SDK delegate's createPayHelper, and its ReferInfo result
        // is returned as is. Nothing is cached in the hub.
        return sdkDelegate.createPayHelper()
    }

    /**
     * 上报自定义事件
     * @param eventName      事件名称
     * @param extend    扩展字段上报
     */
    override fun logCustomEvent(eventName: String, extend: Map<*, *>?) {
        sdkDelegate.logCustomEvent(eventName, extend)
    }

    /**
     * 显示广告
     *
     * @param activity 调用此方法的Activity
     * @param rewardType 奖励类型
     */
    override fun showRewardAd(activity: AppCompatActivity, rewardType: String) {
        sdkDelegate.showRewardAd(activity, rewardType)
    }

    /**
     * 获取CleanupTask对象
     *
     * @return CleanupTask
     */
    fun getSdkContext(): CleanupTask {
        // Each call returns the CleanupTask from the SDK delegate's getBillingClient, with nothing
        // cached here.
        return sdkDelegate.getBillingClient()
    }

    /**
     * 登录入口
     *
     * @param activity 调用此方法的activity，必须为当前正在显示的activity
     */
    override fun login(activity: AppCompatActivity) {
        // Account calls go to the user delegate, while recharge goes to the SDK delegate.
        userDelegate.login(activity)
    }

    /**
     * 登出接口
     *
     * @param activity 调用此方法的activity，必须为当前正在显示的activity
     */
    override fun logout(activity: AppCompatActivity, force: Boolean) {
        // The force flag is passed on unchanged. The choice between a normal and a forced logout
        // belongs to the user delegate.
        userDelegate.logout(activity, force)
    }

    /**
     * 强制退出登录
     */
    override fun forceLogout() {
        userDelegate.forceLogout()
    }

    /**
     * 充值接口
     * @param activity  Activity
     * @param options  充值订单参数
     */
    override fun recharge(activity: AppCompatActivity, options: RechargeOptions) {
        // Payment is routed to the SDK delegate even though it sits beside the user calls in this
        // interface.
        sdkDelegate.recharge(activity, options)
    }

    /**
     * 判断是否为登陆状态
     */
    override fun isLogin(): Boolean {
        return userDelegate.isLogin()
    }

    /**
     * Activity onCreate方法,必须调用
     * @param activity AppCompatActivity
     */
    override fun onCreate(activity: AppCompatActivity) {
        // The lifecycle methods only forward. The host Activity has to call each of them itself
        // from its own matching callback, or the lifecycle delegate never sees the event.
        lifecycleDelegate.onCreate(activity)
    }

    /**
     * Activity onResume方法,必须调用
     * @param activity AppCompatActivity
     */
    override fun onResume(activity: AppCompatActivity) {
        lifecycleDelegate.onResume(activity)
    }

    /**
     * Activity onDestroy方法,必须调用
     * @param activity AppCompatActivity
     */
    override fun onDestroy(activity: AppCompatActivity) {
        lifecycleDelegate.onDestroy(activity)
    }

    /**
     * Activity onConfigureChanged方法,必须调用
     * @param activity AppCompatActivity
     */
    override fun onConfigureChanged(activity: AppCompatActivity, newConfig: Configuration) {
        // The new Configuration is handed over with the Activity, unchanged.
        lifecycleDelegate.onConfigureChanged(activity, newConfig)
    }
}
