/*
 * Exposes one process-wide SDK entry point that forwards initialization, login, payment, role
 * events, custom logging and lifecycle calls to a single SdkFacade built from a LoginManager, a
 * LifecycleDelegate and a DelegateSdk. Configuration setters skip the facade and write straight to
 * global helpers such as ServerConfig, ContextProvider, LanguageHelper and LogHelper. The object and
 * its facade are created once, so every caller shares the same managers and their state until
 * release tears the shared resources down.
 */
package cn.lanrivio.sdk

import android.app.Application
import android.content.Context

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer

import cn.lanrivio.sdk.ads.AdManager
import cn.lanrivio.sdk.ads.DialogHelper
import cn.lanrivio.sdk.ads.UserSessionManager
import cn.lanrivio.sdk.network.HttpClient
import cn.lanrivio.sdk.network.ServerConfig
import cn.lanrivio.sdk.delegate.DelegateSdk
import cn.lanrivio.sdk.delegate.LifecycleDelegate
import cn.lanrivio.sdk.delegate.LoginManager
import cn.lanrivio.sdk.delegate.SdkFacade
import cn.lanrivio.sdk.base.LifecycleInterface
import cn.lanrivio.sdk.base.SdkInterface
import cn.lanrivio.sdk.base.UserInterface
import cn.lanrivio.sdk.bean.InitOptions
import cn.lanrivio.sdk.bean.LanguageType
import cn.lanrivio.sdk.bean.RechargeOptions
import cn.lanrivio.sdk.bean.RoleEventOptions
import cn.lanrivio.sdk.bean.RoleEventType
import cn.lanrivio.sdk.bean.ScreenOrientation
import cn.lanrivio.sdk.bean.ServerType
import cn.lanrivio.sdk.callback.BingoExitCallBack
import cn.lanrivio.sdk.callback.BingoSDKCallBack
import cn.lanrivio.sdk.model.LocalLogModel
import cn.lanrivio.sdk.ads.LiveDataHub
import cn.lanrivio.sdk.session2.ContextProvider
import cn.lanrivio.sdk.util.LanguageHelper
import cn.lanrivio.sdk.pictureselector.PictureSelector
import cn.lanrivio.sdk.pictureselector.entity.LocalMedia
import cn.lanrivio.sdk.pictureselector.interfaces.OnResultCallbackListener
import cn.lanrivio.sdk.engine.ImageEngine
import cn.lanrivio.sdk.style.AnimationStyle
import cn.lanrivio.sdk.style.TitleBarStyle
import cn.lanrivio.sdk.config.ConfigHolder
import cn.lanrivio.sdk.picker2.MediaType
import cn.lanrivio.sdk.util.LogHelper

import kotlinx.coroutines.cancelChildren

import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

// SDK 核心入口类，对外提供初始化、登录、支付等核心功能
object BingoSdkCore : SdkInterface, UserInterface, LifecycleInterface {

    /**
     * Built once on first access to the object; the internal getters below hand out these same
     * manager instances, so any state they keep is shared by all SDK calls.
     */
    private val delegates: SdkFacade = SdkFacade(
        userDelegate = LoginManager(),
        lifecycleDelegate = LifecycleDelegate(),
        sdkDelegate = DelegateSdk()
    )


    /**
     * Lets Java callers write BingoSdkCore.getInstance() and always receive the same singleton
     * object.
     */
    @JvmStatic
    fun getInstance(): BingoSdkCore {
        return BingoSdkCore
    }

    /**
     * The server type is stored before the HTTP client is rebuilt, so the rebuild runs with the
     * new type already set.
     */
    fun setServer(type: ServerType) {
        LogHelper.i("setServer: $type")
        ServerConfig.setType(type)
        HttpClient.rebuildClient()
    }

    fun setScreenOrientation(screenOrientation: ScreenOrientation) {
        ContextProvider.sessionState.orientation = screenOrientation
        LogHelper.i("set screen orientation: ${screenOrientation.value}")
    }

    /**
     * JvmOverloads also generates a two-argument overload for Java callers, which passes null as
     * region.
     */
    @JvmOverloads
    fun setLanguage(context: Context, language: LanguageType, region: String? = null) {
        LanguageHelper.setLanguage(context, language, region)
    }


    /**
     * Only toggles LogHelper output; server choice and other settings are unaffected.
     */
    fun setDebugMode(debug: Boolean) {
        LogHelper.enable(debug)
    }

    // 释放SDK资源，清理缓存
    fun release() {
        LogHelper.i("BingoSdkCore release")
        // Cancels the DelegateSdk scope first. It then clears stored logs, logs out through a
        // fresh UserSessionManager, releases ads, stops ContextProvider work and dismisses dialogs.
        // Finally it notifies the billing listener, a step skipped when the facade returns null.
        delegates.getSdkDelegateRef().cancelScope()
        LiveDataHub.initialize(ContextProvider.context)
        UserSessionManager().logout()
        AdManager.releaseAll()
        ContextProvider.sessionState.scope.coroutineContext.cancelChildren()
        DialogHelper.clearAllDialogs()
        delegates.getBillingListener()?.onNotify()
    }

    fun addGlobalLogObserver(activity: FragmentActivity, observer: Observer<LocalLogModel>) {
        ContextProvider.sessionState.globalViewModel.logs.observe(activity, observer)
    }

    /**
     * Opens the picture selector for all media types with the SDK's animation, grey title bar and
     * image engine; results go only to PickResultListener, which logs them.
     */
    fun test(activity: AppCompatActivity) {
        val listener = PickResultListener()
        val animationStyle = AnimationStyle()
        animationStyle.setActivityAnimation(R.anim.bingo_anim_ps_enter, R.anim.bingo_anim_ps_exit)
        val titleBarStyle = TitleBarStyle()
        titleBarStyle.setTitleBarStyle(
            false,
            ContextCompat.getColor(activity, R.color.color_bingo_ps_grey),
            ContextCompat.getColor(activity, R.color.color_bingo_ps_grey)
        )
        // The size limit is 200L * 1000 * 1000 = 200,000,000, computed as a Long with decimal
        // multiples, for videos. Up to 3 items, 3 of them videos, images and videos together.
        PictureSelector.create(activity).openGallery(MediaType.ALL)
            .setSelectorConfig(ConfigHolder.config.get())
            .setImageEngine(ImageEngine::class.java)
            .setAnimationStyle(animationStyle)
            .setMaxVideoSize(200L * 1000 * 1000)
            .setSelectNum(3,3,true)
            .setTitleBar(titleBarStyle)
            .forResult(listener)
    }

    // 获取用户数据管理器
    internal fun getUserDelegate(): LoginManager {
        return delegates.getUserDelegateRef()
    }

    // 获取生命周期管理器
    internal fun getLifecycleDelegate(): LifecycleDelegate {
        return delegates.getLifecycleDelegateRef()
    }

    // 获取SDK功能管理器
    internal fun getSdkDelegate(): DelegateSdk {
        return delegates.getSdkDelegateRef()
    }

    // 生成渠道推广标识
    fun getRefer(context: Context): String {
        // Four values from the SDK components are joined with dots in a fixed order; for example
        // channel 1001, version 23, device abc and platform android give 1001.23.abc.android.
        val channelProvider = delegates.getChannelProvider()
        val channel = channelProvider.channelId(context)
        val version = channelProvider.getAppVersion(context)
        val deviceId = channelProvider.getDeviceId(context)
        val platform = channelProvider.getPlatform(context)

        return "${channel}.${version}.${deviceId}.${platform}"
    }


    override fun registerCallback(callback: BingoSDKCallBack) {
        delegates.registerCallback(callback)
    }

    // SDK初始化接口
    override fun initSdk(activity: FragmentActivity, options: InitOptions) {
        delegates.initSdk(activity, options)
    }

    // 应用程序级别SDK初始化接口
    override fun initApplication(application: Application) {
        delegates.initApplication(application)
    }

    // 退出游戏接口
    override fun exit(activity: FragmentActivity, callback: BingoExitCallBack) {
        delegates.exit(activity, callback)
    }

    // 获取当前SDK版本号
    override fun getSdkVersion(): String {
        return delegates.getSdkVersion()
    }

    override fun getSdkVersionCode(): Long {
        return delegates.getSdkVersionCode()
    }

    // 充值支付接口
    override fun recharge(activity: FragmentActivity, options: RechargeOptions) {
        delegates.recharge(activity, options)
    }

    // 角色事件上报接口
    override fun roleEvent(
        activity: FragmentActivity,
        options: RoleEventOptions,
        eventType: RoleEventType
    ) {
        delegates.roleEvent(activity, options, eventType)
    }

    // 用户登录接口
    override fun login(activity: FragmentActivity) {
        delegates.login(activity)
    }

    // 用户登出接口
    override fun logout(activity: FragmentActivity, reLogin: Boolean) {
        delegates.logout(activity, reLogin)
    }

    // 强制注销用户会话
    override fun forceLogout() {
        delegates.forceLogout()
    }

    // 检查用户是否已登录
    override fun isLogin(): Boolean {
        return delegates.isLogin()
    }

    // 生命周期方法 - 创建时调用
    override fun onCreate(activity: FragmentActivity) {
        delegates.onCreate(activity)
    }

    // 自定义事件日志记录
    override fun logCustomEvent(eventName: String, params: Map<String, Any?>?) {
        delegates.logCustomEvent(eventName, params)
    }

    // 检查是否为测试服务器
    override fun isTestServer(): Boolean {
        return delegates.isTestServer()
    }

    override fun showRewardAd(activity: FragmentActivity, code: String, customData: String) {
        // Unlike the other overrides, this goes through the facade's getSdkDelegate() instead of a
        // facade method of the same name.
        delegates.getSdkDelegateRef().showRewardAd(activity, code, customData)
    }

    class PickResultListener() : OnResultCallbackListener<LocalMedia> {
        override fun onResult(result: List<LocalMedia>) {
            // The list is presized to the result count, so an empty result logs "0, []".
            val paths = ArrayList<String>(result.size)
            for (media in result) {
                paths.add(media.path)
            }
            LogHelper.i("chose file onResult: ${result.size}, $paths")
        }

        override fun onCancel() {
            LogHelper.i("chose file onCancel")
        }
    }
}
