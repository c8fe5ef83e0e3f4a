/*
 * Process-wide singleton that holds the SDK's application context, signature SHA1, session state,
 * channel parameters, host callback and store product details. initDefault has to run before
 * anything reads context, because context reads a lateinit field; isReady reports whether that has
 * happened. applyLocale swaps the stored context for one built with sessionState.language, so
 * anything that later reads context gets localized resources. registerLifecycleCallbacks feeds the
 * resumed game activity into sessionState. reset swaps in a fresh SessionState and leaves the
 * channel, callback and context as they are.
 */
package cn.lanrivio.sdk.session2

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import cn.lanrivio.sdk.activity.BingoBaseActivity
import cn.lanrivio.sdk.callback.BingoSDKCallBack
import cn.lanrivio.sdk.dialog.UIConfiguration
import cn.lanrivio.sdk.login_viewmodel.LogViewModel
import com.android.billingclient.api.ProductDetails
import cn.lanrivio.sdk.util.DeviceUtil
import cn.lanrivio.sdk.util.LanguageHelper
import cn.lanrivio.sdk.util.LogHelper
import java.util.Locale

/**
 * 上下文
 */
object ContextProvider {
    /**
     * 应用上下文，切换语言后替换为带语言配置的上下文
     */
    private lateinit var application: Context

    /**
     * Throws UninitializedPropertyAccessException until initDefault has set application; check
     * isReady first when the call order is not certain.
     */
    val context: Context
        get() {
            return application
        }

    /**
     * 签名SHA1
     */
    var signSha1: String? = null
        private set

    /**
     * SDK的状态信息
     */
    var sessionState: SessionState = SessionState.create()

    /**
     * 渠道信息
     */
    var channelParam: ChannelParam = ChannelParam.create()
    /** The host game's callback, given through registerCallback. */
    var callback: BingoSDKCallBack? = null

    /** What each surface screen shows, parked here under the key its intent carries. */
    val uiConfigurations: MutableMap<String, UIConfiguration> = mutableMapOf()

    /** The store's details of the game's products, as last queried. */
    val productDetails: MutableList<ProductDetails> = mutableListOf()
    val registry: MutableMap<String, Any> = mutableMapOf()
    /**
     * reset clears this list, but it leaves registry untouched.
     */
    var pending: MutableList<Any?> = mutableListOf()

    private fun prepare() {
    }

    /**
     * Becomes true once initDefault has assigned application; applyLocale returns early until
     * then.
     */
    val isReady: Boolean
        get() = ::application.isInitialized

    /**
     * application is assigned first because getSavedLanguage below reads context; globalViewModel
     * is lateinit and gets its value only here, so reading it earlier throws.
     */
    fun initDefault(app: Application) {
        LogHelper.i("Session initDefault")
        application = app
        prepare()
        signSha1 = DeviceUtil.getSignSHA1(app)
        sessionState.globalViewModel = LogViewModel(app) // 初始化

        LanguageHelper.getSavedLanguage(context)
    }

    /**
     * Keeps sessionState.activityRef on the game's activity in front, where dialogs, payment
     * results and the force-offline notice are shown: the SDK's screens (BingoBaseActivity) are passed over.
     */
    fun registerLifecycleCallbacks() {
        (context.applicationContext as Application).registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                // Only the resumed event is used, so the reference follows whichever game activity
                // came to the front last; setActivity also skips the same instance and any
                // finishing or destroyed one.
                if (activity is FragmentActivity && activity !is BingoBaseActivity) sessionState.setActivity(activity)
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    /**
     * Only the session state and pending are replaced; channelParam, callback, signSha1,
     * uiConfigurations, productDetails and registry keep their contents.
     */
    fun reset() {
        sessionState = SessionState.create()
        pending.clear()
    }

    /**
     * 重新创建Context绑定语言信息
     */
    fun applyLocale() {
        if (!isReady) return
        // For example "zh" to "TW" gives Locale("zh", "TW"), while a null or empty region gives
        // Locale("zh").
        val (lang, region) = sessionState.language
        val locale = region?.takeIf { it.isNotEmpty() }?.let { Locale(lang, it) }
            ?: Locale(lang)

        Locale.setDefault(locale)
        val config = Configuration()
        config.setLocale(locale)
        // The new context is derived from the current one, which may already be localized; from
        // here on, every read of context returns it.
        application = context.createConfigurationContext(config)
    }
}
