/*
 * Acts as the SDK's single entry point: a Kotlin object that implements the SDK, user and
 * lifecycle interfaces and forwards most calls to one DelegateHub built from a user, a lifecycle
 * and an SDK delegate. The configuration setters skip the hub and write straight to ServerConfig,
 * ContextProvider, LanguageHelper or LogHelper. Because the object is a process-wide singleton,
 * every caller shares the same hub and delegates until release() runs its cleanup steps.
 */
package cn.lanrivio.sdk

import android.app.Application
import android.content.Context
import android.content.res.Configuration

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer

import cn.lanrivio.sdk.ads.RecyclerCleaner
import cn.lanrivio.sdk.ads.DialogHelper
import cn.lanrivio.sdk.server.ServerConfig
import cn.lanrivio.sdk.session.DelegateHub
import cn.lanrivio.sdk.session.LifecycleDelegate
import cn.lanrivio.sdk.session.SdkDelegate
import cn.lanrivio.sdk.session.UserDelegate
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
import cn.lanrivio.sdk.provider.ContextProvider
import cn.lanrivio.sdk.pictureselector.PictureSelector
import cn.lanrivio.sdk.pictureselector.entity.LocalMedia
import cn.lanrivio.sdk.pictureselector.interfaces.OnResultCallbackListener
import cn.lanrivio.sdk.engine.ImageEngine
import cn.lanrivio.sdk.style.AnimationStyle
import cn.lanrivio.sdk.style.TitleBarStyle
import cn.lanrivio.sdk.config.ConfigHolder
import cn.lanrivio.sdk.media.MediaType
import cn.lanrivio.sdk.util.LanguageHelper
import cn.lanrivio.sdk.util.LogHelper

/**
 * @Desc 主流程的实现
 */
object BingoSdkCore : SdkInterface,
    UserInterface, LifecycleInterface {
    // 委托Hub
    private val delegates = DelegateHub(
        UserDelegate(),
        LifecycleDelegate(),
        SdkDelegate()
    )

    @JvmStatic
    fun getInstance(): BingoSdkCore {
        return this
    }

    // 设置服务器
    fun setServer(type: ServerType) {
        LogHelper.i("setServer: $type")
        ServerConfig.setType(type)
    }

    // 设置屏幕方向
    fun setScreenOrientation(screenOrientation: ScreenOrientation) {
        ContextProvider.config().setOrientation(screenOrientation)
        LogHelper.i("set screen orientation: ${screenOrientation.value}")
    }

    // 切换语言
    fun setLanguage(context: Context, language: LanguageType, region: String? = null) {
        // region defaults to null, so callers may pass only the language.
        LanguageHelper.setLanguage(context, language, region)
    }

    // 设置debug模式
    fun setDebugMode(debug: Boolean) {
        LogHelper.enable(debug)
    }

    // 释放资源
    fun release() {
        LogHelper.i("BingoSdkCore release")
        // Cleanup runs in a fixed order: recycled resources first, then the provider's cached
        // state, then any open dialogs, and the hub's cleanup task last.
        RecyclerCleaner().clean()
        ContextProvider.clear()
        DialogHelper.dismissAll()
        // The safe call means nothing runs when the hub hands back no cleanup task.
        delegates.cleanupTask()?.execute()
    }

    // 添加日志监听（当前为空实现）
    fun addGlobalLogObserver(activity: AppCompatActivity, observer: Observer<LocalLogModel>) {
    }

    /**
     * Opens the picture selector for all media types, with custom enter and exit animations and a
     * grey title bar; whatever the user picks is only logged through PickResultListener.
     */
    fun test(activity: AppCompatActivity) {
        val listener = PickResultListener()
        val animationStyle = AnimationStyle()
        animationStyle.setAnimations(R.anim.bingo_anim_ps_enter, R.anim.bingo_anim_ps_exit)
        val titleBarStyle = TitleBarStyle()
        titleBarStyle.setColors(
            false,
            ContextCompat.getColor(activity, R.color.color_bingo_ps_grey),
            ContextCompat.getColor(activity, R.color.color_bingo_ps_grey)
        )
        // The selector's base config comes from ConfigHolder, and the size limit 200L * 1000 *
        // 1000 works out to 200,000,000 bytes, computed in Long arithmetic.
        PictureSelector.create(activity).openGallery(MediaType.ALL)
            .setConfig(ConfigHolder.config.get())
            .setImageEngine(ImageEngine::class.java)
            .setAnimationStyle(animationStyle)
            .setMaxFileSize(200L * 1000 * 1000)
            .setCropSize(3,3,true)
            .setTitleBarStyle(titleBarStyle)
            .forResult(listener)
    }


    /**
     * These module-internal accessors hand the hub's delegates to other SDK classes, while outside
     * callers go through the interface methods below.
     */
    internal fun getUserDelegate(): UserDelegate {
        return delegates.userDelegate()
    }

    internal fun getLifecycleDelegate(): LifecycleDelegate {
        return delegates.lifecycleDelegate()
    }

    internal fun getSdkDelegate(): SdkDelegate {
        return delegates.sdkDelegate()
    }


    /**
     * Reads four values from the hub's refer info in the order appId, channel, version, deviceId,
     * passing the same context to each, and joins them with dots. For example, app 1001, channel
     * gp, version 12 and device abc give "1001.gp.12.abc".
     */
    fun getRefer(context: Context): String {
        delegates.referInfo().let {
            return it.appId(context) + "." + it.channel(context) + "." + it.version(context) + "." + it.deviceId(
                context
            )
        }
    }


    /**
     * 注册回调
     *
     * @param callback
     */
    override fun registerCallback(callback: BingoSDKCallBack) {
        delegates.registerCallback(callback)
    }

    /**
     * 初始化
     *
     * @param activity 当前Activity
     * @param options 游戏的配置
     */
    override fun initSdk(
        activity: AppCompatActivity,
        options: InitOptions
    ) {
        delegates.initSdk(activity, options)
    }

    /**
     * 初始化Application
     *
     * @param application
     */
    override fun initApplication(application: Application) {
        delegates.initApplication(application)
    }

    /**
     * 退出
     *
     * @param activity 当前Activity
     * @param callback 退出回调
     */
    override fun exit(
        activity: AppCompatActivity,
        callback: BingoExitCallBack
    ) {
        delegates.exit(activity, callback)
    }


    /**
     * 获取版本号
     */
    override fun getSdkVersion(): String {
        return delegates.getSdkVersion()
    }


    /**
     * 获取版本号数字
     */
    override fun getSdkVersionCode(): Long {
        return delegates.getSdkVersionCode()
    }

    /**
     * 充值
     *
     * @param activity
     */
    override fun recharge(
        activity: AppCompatActivity,
        options: RechargeOptions
    ) {
        delegates.recharge(activity, options)
    }

    override fun roleEvent(
        activity: AppCompatActivity,
        options: RoleEventOptions,
        eventType: RoleEventType
    ) {
        delegates.roleEvent(activity, options, eventType)
    }

    /**
     * 登陆
     *
     * @param activity
     */
    override fun login(activity: AppCompatActivity) {
        delegates.login(activity)
    }

    /**
     * 主动登出
     * @param activity
     */
    override fun logout(activity: AppCompatActivity, reLogin: Boolean) {
        delegates.logout(activity, reLogin)
    }

    /**
     * 是否登录
     */
    override fun isLogin(): Boolean {
        return delegates.isLogin()
    }

    /**
     * 强制登出
     */
    override fun forceLogout() {
        delegates.forceLogout()
    }

    /**
     * 生命周期，onCreate
     * @param activity
     */
    override fun onCreate(activity: AppCompatActivity) {
        delegates.onCreate(activity)
    }

    /**
     * 生命周期，onResume
     * @param activity
     */
    override fun onResume(activity: AppCompatActivity) {
        delegates.onResume(activity)
    }

    /**
     * 生命周期，onDestroy
     * @param activity
     */
    override fun onDestroy(activity: AppCompatActivity) {
        delegates.onDestroy(activity)
    }

    /**
     * 配置变化
     * @param activity
     * @param newConfig
     */
    override fun onConfigureChanged(
        activity: AppCompatActivity,
        newConfig: Configuration
    ) {
        delegates.onConfigureChanged(activity, newConfig)
    }

    /**
     * 自定义事件
     */
    override fun logCustomEvent(eventName: String, params: Map<String, Any>?) {
        delegates.logCustomEvent(eventName, params)
    }

    /**
     * 激励视频
     * @param activity
     * @param rewardType
     */
    override fun showRewardAd(activity: AppCompatActivity, rewardType: String) {
        // Unlike the other calls, this one goes through the hub's ad delegate instead of a method
        // on the hub itself.
        delegates.adDelegate().showRewardAd(activity, rewardType)
    }

    /**
     * Receives the picker's outcome for test() and only writes log lines, for both a pick and a
     * cancel.
     */
    class PickResultListener() : OnResultCallbackListener {
        override fun onResult(result: List<LocalMedia>) {
            val size = result.size
            // The list is presized to the result count, so an empty pick logs 0 and [].
            val paths = ArrayList<String>(result.size)
            for (media in result) {
                paths.add(media.path)
            }
            LogHelper.i("chose file onResult: $size, $paths")
        }

        override fun onCancel() {
            LogHelper.i("chose file onCancel")
        }
    }
}
