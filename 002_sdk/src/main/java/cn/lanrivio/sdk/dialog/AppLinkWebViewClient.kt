/*
 * Routes WebView navigations: lowercase http and https URLs stay in the WebView, and any other URL
 * is handed to the system as an ACTION_VIEW intent through an Activity Result launcher. When no
 * app can handle that intent, it waits two seconds on the activity's lifecycle scope, then works
 * out a package name, first by asking PackageManager and then by prefix lookup in the companion
 * table, and opens that package's store listing. Results from the launched app are only logged,
 * and an optional listener is told each time a page starts.
 */
package cn.lanrivio.sdk.dialog

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.net.toUri
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import cn.lanrivio.sdk.ads.SdkFeatureGate
import cn.lanrivio.sdk.util.LogHelper
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AppLinkWebViewClient(private val activity: FragmentActivity) : WebViewClient() {
    
    /**
     * Registered when the client is constructed, and the Activity Result API throws if
     * registration comes after the activity has reached STARTED, so this client has to be created
     * early, e.g. in onCreate. Any result code other than RESULT_OK, including RESULT_CANCELED,
     * goes to onTargetFailed.
     */
    private val launcher = activity.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        when (result.resultCode) {
            Activity.RESULT_OK -> {
                // 跳转成功
                LogHelper.i("Target app opened successfully")
            }
            else -> {
                LogHelper.i("Target app failed to open, resultCode: ${result.resultCode}")
                onTargetFailed()
            }
        }
    }
    
    /**
     * Returns true when the URL has been taken over, so the WebView does not load it, and false to
     * let the WebView load it. The prefix test is case-sensitive. E.g. "tel:123" is sent out as an
     * intent and returns true even when launching fails.
     */
    private fun openExternalUrl(url: String): Boolean {
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return false
        }
        try {
            val intent = Intent(Intent.ACTION_VIEW, url.toUri()).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // Throws ActivityNotFoundException at once when no installed activity matches, and
            // that exception is what leads to the store fallback; any other exception only shows
            // its message in a toast.
            launcher.launch(intent)
         } catch (e: android.content.ActivityNotFoundException) {
            LogHelper.i("App not installed for URL: $url")
            openAppStore(url)
        } catch (e: Exception) {
            showError(e.message ?: "未知错误")
        }
        return true
    }

    /**
     * Because this runs on the activity's lifecycle scope, it is cancelled if the activity is
     * destroyed during the two-second wait. It tries the market: scheme first and, when no store
     * app handles it, falls back to the Google Play web page; a null or empty package only
     * produces a toast.
     */
    private fun openAppStore(url: String) {
        activity.lifecycleScope.launch {
            delay(2000) // 等待2秒
            val packageName = resolvePackage(url)
            LogHelper.i("Package name for URL: $url, Package: $packageName")

            if (!packageName.isNullOrEmpty()) {
                try {
                    LogHelper.i("Opening app store for Package: $packageName")
                    val intent =
                        Intent(Intent.ACTION_VIEW, "market://details?id=$packageName".toUri())
                            .apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
                    activity.startActivity(intent)
                } catch (e: android.content.ActivityNotFoundException) {
                    LogHelper.i("Opening google app store for package: $packageName")
                    val googleIntent = Intent(
                        Intent.ACTION_VIEW,
                        "https://play.google.com/store/apps/details?id=$packageName".toUri()
                    ).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
                    activity.startActivity(googleIntent)
                }
            } else {
                showToast(0, "无法识别的协议")
            }
        }
    }

    private fun onTargetFailed(){
        // 目标应用打开失败时的回调，暂无处理

    }

    /**
     * 解析 URL / Scheme -> 包名
     */
    private fun resolvePackage(url: String): String? {
        // The lowercase copy is used only for the fallback table, whose keys are all lowercase,
        // while the PackageManager query uses the URL as given. E.g. "TEL:10086" becomes
        // "tel:10086" and matches the "tel:" key.
        val lowerUrl = url.lowercase()

        // ✅ 动态解析优先，尝试通过 PackageManager 查询谁能处理此 Intent
        try {
            val intent = Intent(Intent.ACTION_VIEW, url.toUri())
            // 仅匹配声明了 CATEGORY_DEFAULT 的 Activity
            // With MATCH_DEFAULT_ONLY only activities declaring CATEGORY_DEFAULT are returned. On
            // the path from openAppStore, ACTION_VIEW has just failed for this URL, so this is
            // usually empty.
            val resolveInfos = activity.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
            
            if (resolveInfos.isNotEmpty()) {
                // When several activities match, the first entry in the query result wins.
                val pkg = resolveInfos[0].activityInfo.packageName
                LogHelper.i("Dynamically resolved package for URL: $url, Package: $pkg")
                return pkg
            }
        } catch (e: Exception) {
            LogHelper.e("Failed to resolve package for URL: $url, $e")
        }

        // 兜底策略：如果系统查不到，使用硬编码映射
        val fallbackPkg = schemeToPackage.entries.firstOrNull { lowerUrl.startsWith(it.key) }?.value
        // firstOrNull walks the table in declaration order, since mapOf keeps insertion order. A
        // URL that matches no prefix returns null, which openAppStore turns into a toast.
        if (fallbackPkg == null) {
            LogHelper.i("No package found for URL: $url")
        }
        return fallbackPkg
    }

    private fun showToast(code: Int, msg: String) {
        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
     }
    
    /**
     * Used for launch failures other than a missing handler; an exception without a message shows
     * the fixed fallback text after the prefix.
     */
    private fun showError(error: String) {
        Toast.makeText(activity, "错误: $error", Toast.LENGTH_LONG).show()
     }

    /**
     * Called from Android 7.0 (API 24) on; below it the WebView calls the older overload.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // When the gate returns false, this overload lets the WebView load the URL without
        // checking its scheme.
        return if (SdkFeatureGate.isAtLeastNougat()) {
            openExternalUrl(request.url.toString())
        } else false
    }

    /**
     * Older overload, the one the WebView calls below API 24.
     */
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        return openExternalUrl(url)
    }

    /**
     * Calls super first and then the listener, for every page start the WebView reports, including
     * the http and https loads that openExternalUrl lets through.
     */
    override fun onPageStarted(view: WebView?, url: String?, favicon: android.graphics.Bitmap?) {
        super.onPageStarted(view, url, favicon)
        pageStartedListener?.invoke()
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        super.onReceivedError(view, request, error)
    }

    /**
     * Holds a single listener: each call to setPageStartedListener replaces the previous one, and
     * while it is null, page starts are not reported.
     */
    private var pageStartedListener: (() -> Unit)? = null
    
    fun setPageStartedListener(listener: () -> Unit) {
        this.pageStartedListener = listener
    }
    
    companion object {
        /**
         * 协议前缀 -> Android 包名的兜底映射表，用于引导打开应用商店
         */
        private val schemeToPackage: Map<String, String> = mapOf(
            // ===== 搜索 / 支付 / 钱包 =====
            "baiduboxapp://" to "com.baidu.searchbox",  // 百度 App
            "baiduboxlite://" to "com.baidu.searchbox",  // 百度 App 轻量版
            "alipay://" to "com.eg.android.AlipayGphone",  // 支付宝
            "weixin://" to "com.tencent.mm",             // 微信
            "wx://" to "com.tencent.mm",                 // 微信（部分跳转）

            // ===== 电商 =====
            "tbopen://" to "com.taobao.taobao",          // 手淘
            "taobao://" to "com.taobao.taobao",
            "jd://" to "com.jingdong.app.mall",          // 京东
            "openjd://" to "com.jingdong.app.mall",

            // ===== 社交 / 内容 / 购物 =====
            "qq://" to "com.tencent.mobileqq",           // QQ
            "mqq://" to "com.tencent.mobileqq",
            "douyin://" to "com.ss.android.ugc.aweme",   // 抖音
            "aweme://" to "com.ss.android.ugc.aweme",
            "pinduoduo://" to "com.xunmeng.pinduoduo",   // 拼多多
            "pdd://" to "com.xunmeng.pinduoduo",
            "sinaweibo://" to "com.sina.weibo",          // 微博
            "weibo://" to "com.sina.weibo",
            "xhs://" to "com.xingin.xhs",                // 小红书
            "xiaohongshu://" to "com.xingin.xhs",

            // ===== 国际模式（常见） =====
            "youtube://" to "com.google.android.youtube",
            "whatsapp://" to "com.whatsapp",
            "instagram://" to "com.instagram.android",
            "twitter://" to "com.twitter.android",
            "x://" to "com.twitter.android",
            "facebook://" to "com.facebook.katana",
            "tiktok://" to "com.zhiliaoapp.musically",

            // ===== 系统能力类 =====
            "mailto:" to "com.google.android.gm",        // 邮件（用 GMail 示例）
            "tel:" to "com.android.dialer",              // 电话（系统拨号器）
            "sms:" to "com.android.mms",                 // 短信（系统短信）
        )
    }
}
