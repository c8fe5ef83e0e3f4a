/*
 * Device and app-metadata helpers for the SDK: locale, timezone, signing-certificate fingerprints,
 * version info, screen metrics, install source, Play Store launch, and a persisted device code.
 * Most methods only read from the passed Context. loadDeviceCode instead reads and writes both the
 * session state held by ContextProvider and the "bingoSdkSetting" shared preferences. Many helpers
 * branch on API level, through SdkFeatureGate or Build.VERSION.SDK_INT, so newer platform APIs are
 * used where available and deprecated ones elsewhere. Both signature helpers send each certificate
 * through computeCertSha1 and join the results with "||".
 */
package cn.lanrivio.sdk.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.res.Configuration
import android.graphics.Point
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import android.view.WindowManager
import cn.lanrivio.sdk.R
import cn.lanrivio.sdk.ads.SdkFeatureGate
import cn.lanrivio.sdk.session2.ContextProvider
import cn.lanrivio.sdk.crypto.DeviceCodeBuilder
import cn.lanrivio.sdk.util2.UuidHelper
import cn.lanrivio.sdk.util2.bytesToColonHex
import cn.lanrivio.sdk.util2.dropLast
import cn.lanrivio.sdk.util2.trimOrEmpty
import java.io.ByteArrayInputStream
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.UUID
import java.util.regex.Pattern

object DeviceUtil {
    /**
     * 获取当前语言代码
     */
    fun getLanguageCode(context: Context): String {
        return getCurrentLocale(context).language
    }

    /**
     * 获取国家代码
     */
    fun getCountryCode(context: Context): String {
        return getCurrentLocale(context).country
    }

    /**
     * When the gate reports Nougat or later, the first entry of the configured locale list (the
     * user's top preference) is used; otherwise the single legacy locale field is used. The !!
     * throws a NullPointerException if that value is null.
     */
    fun getCurrentLocale(context: Context): Locale {
        val locale: Locale
        if (SdkFeatureGate.isAtLeastNougat()) {
            locale = context.getResources().getConfiguration().getLocales().get(0)!!
        } else {
            locale = context.getResources().getConfiguration().locale!!
        }
        return locale
    }

    fun getTimezone(): String {
        val now = System.currentTimeMillis()
        // Formats the current instant, so the zone text reflects the offset in force right now,
        // daylight saving included.
        return SimpleDateFormat("ZZZZ", Locale.getDefault()).format(now)
    }

    /**
     * On Pie and later the signing-certificate history from signingInfo is hashed; earlier
     * versions hash the legacy signatures array. A missing package or an unparsable certificate
     * throws to the caller, since neither helper catches.
     */
    fun getSignSHA1(context: Context): String {
        return if (SdkFeatureGate.isAtLeastPie()) getSigningHistoryHashes(context) else getSignatureHashes(
            context
        )
    }

    private fun getSignatureHashes(context: Context): String {
        val packageManager = context.packageManager
        val signatures: Array<Signature>? = packageManager.getPackageInfo(
            context.packageName,
            PackageManager.GET_SIGNATURES
        ).signatures
        // A null or empty signatures array yields an empty string instead of a fingerprint list.
        if (signatures != null && signatures.size > 0) {
            val sb = StringBuilder()
            val count = signatures.size
            for (index in 0..<count) {
                val signature: Signature = signatures[index]
                val certificate = signature.toByteArray()
                sb.append(certificate.computeCertSha1()).append("||")
            }
            sb.dropLast(2)
            return sb.toString()
        } else {
            return ""
        }
    }

    private fun getSigningHistoryHashes(context: Context): String {
        val packageManager = context.packageManager
        val packageInfo = packageManager.getPackageInfo(
            context.packageName,
            PackageManager.GET_SIGNING_CERTIFICATES
        )
        val signingInfo = packageInfo.signingInfo
        var signingCertificateHistory: Array<Signature>? = null
        // signingInfo may be null, so the history stays null and the method falls through to the
        // empty-string result.
        if (signingInfo != null) {
            signingCertificateHistory = signingInfo.signingCertificateHistory
        }
        if (signingCertificateHistory != null && signingCertificateHistory.size > 0) {
            val sb = StringBuilder()
            val count = signingCertificateHistory.size
            for (index in 0..<count) {
                val signature: Signature = signingCertificateHistory[index]
                val certificate = signature.toByteArray()
                sb.append(certificate.computeCertSha1()).append("||")
            }
            sb.dropLast(2)
            return sb.toString()
        } else {
            return ""
        }
    }

    /**
     * On Pie and later longVersionCode is used, which also carries versionCodeMajor in its upper
     * 32 bits. Any failure returns 0.
     */
    fun getAppVersionCode(context: Context): Long = try {
        val packageInfo = context.packageManager
            .getPackageInfo(context.packageName, 0)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo.longVersionCode else packageInfo.versionCode.toLong()
    } catch (e: Exception) {
        0
    }


    /**
     * Parses the raw signature bytes as an X.509 certificate and hashes its re-encoded DER form
     * with SHA-1. The bytes are then formatted with bytesToColonHex. Bytes that are not a
     * certificate make generateCertificate throw.
     */
    private fun ByteArray.computeCertSha1(): String {
        ByteArrayInputStream(this).use { arrayInputStream ->
            val cf = CertificateFactory.getInstance("X509")
            val c = cf.generateCertificate(arrayInputStream)
            val md = MessageDigest.getInstance("SHA-1")
            return md.digest(c.encoded).bytesToColonHex()
        }
    }

    private fun isValidDeviceCode(deviceCode: String?): Boolean {
        if (TextUtils.isEmpty(deviceCode)) {
            return false
        }
        // Accepts exactly 32 hex characters that are all lowercase or all uppercase, e.g. "0a1b…"
        // or "0A1B…". A mixed-case value such as "0aB…" fails because each alternative fixes one
        // case.
        val rule = "[a-f\\d]{32}|[A-F\\d]{32}"
        return Pattern.compile(rule).matcher(deviceCode).matches()
    }

    /**
     * 依次从session、sp中加载deviceCode，两个都不存在再走生成的逻辑：
     * gaid为空或在屏蔽列表中时使用随机UUID生成，否则使用gaid生成，并写回session和sp
     */
    @Synchronized
    fun loadDeviceCode(gaid: String?) {
        // Lookup order is session, then preferences, then generation. @Synchronized on this object
        // stops two concurrent callers from each generating and storing a different code.
        ContextProvider.let { session ->
            var curDeviceCode = session.sessionState.deviceCode
            if (isValidDeviceCode(curDeviceCode)) {
                LogHelper.i("Load device code from session success")
                return
            }
            val spKey = "device_code"
            // A missing key returns the "" default, which fails validation and moves on to
            // generation.
            curDeviceCode = session.context.getSharedPreferences("bingoSdkSetting", Context.MODE_PRIVATE).getString(spKey, "")
            if (isValidDeviceCode(curDeviceCode)) {
                LogHelper.i("Load device code from sp success")
                // Copying the stored value into the session lets later calls return at the first
                // check without touching preferences.
                session.sessionState.deviceCode = curDeviceCode
                return
            }
            LogHelper.i("Load device code from cache is empty")
            // An empty result after trimOrEmpty, or a value listed in UuidHelper.nilUuids, makes
            // the code come from a random UUID instead. That value then stays fixed only as long
            // as it remains stored.
            val oaid = gaid.trimOrEmpty()
            curDeviceCode =
                if (oaid.isEmpty() || UuidHelper.nilUuids.contains(oaid)) {
                    LogHelper.i("Generate device code by uuid")
                    DeviceCodeBuilder.build(UUID.randomUUID().toString()) //fake oaid/gaid
                } else {
                    LogHelper.i("Generate device code by oaid")
                    DeviceCodeBuilder.build(oaid)
                }
            // The session is updated first, then the preferences. apply() writes to disk
            // asynchronously. A later call reuses the stored value only if it passes
            // isValidDeviceCode.
            session.sessionState.deviceCode = curDeviceCode
            session.context.getSharedPreferences("bingoSdkSetting", Context.MODE_PRIVATE).edit().putString(spKey, curDeviceCode).apply()
        }
    }

    /**
     * 获取屏幕宽度
     */
    fun getScreenWidth(context: Context): Int {
        // Reads the resource display metrics, which can differ from the full-display bounds
        // returned by getRealScreenSize.
        return context.resources.displayMetrics.widthPixels
    }

    /**
     * 获取屏幕高度
     */
    fun getScreenHeight(context: Context): Int {
        return context.resources.displayMetrics.heightPixels
    }

    fun getStatusBarHeight(context: Context): Int {
        var result = 0
        // getIdentifier returns 0 when the system dimen is not found, so the method reports a
        // height of 0 in that case.
        val resourceId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            result = context.resources.getDimensionPixelSize(resourceId)
        }
        return result
    }

    /**
     * 获取屏幕旋转角
     */
    fun getScreenRotation(context: Context): Int {
        // Both branches return one of the Surface.ROTATION_* values (0 to 3). On R and later,
        // Context.display throws if the context has no associated display, as with an application
        // context.
        return if (SdkFeatureGate.isAtLeastR()) {
            context.display.rotation
        } else {
            val windowManager =
                context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            windowManager.defaultDisplay.rotation
        }
    }

    fun hasNotch(context: Activity): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val decorView = context.window.decorView
            // rootWindowInsets is null until the decor view is attached, so an early call reports
            // no notch.
            val windowInsets = decorView.rootWindowInsets
            if (windowInsets != null) {
                return windowInsets.displayCutout != null
            }
        }
        return false
    }

    fun getRealScreenSize(context: Activity): Pair<Int, Int> {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On R and later these are the current window bounds, which can be smaller than the
            // display in multi-window mode. Before R, getRealSize returns the full display
            // including system decorations.
            val metrics = context.windowManager.currentWindowMetrics
            val bounds = metrics.bounds
            return Pair(bounds.width(), bounds.height())
        } else {
            val size = Point()
            @Suppress("DEPRECATION")
            context.windowManager.defaultDisplay.getRealSize(size)
            return Pair(size.x, size.y)
        }
    }

    /**
     * Open Google Play app to update the current app
     * @param context Android context (Activity or Application)
     * @param onStoreNotInstalled Callback when Google Play Store app is not installed
     */
    fun openGooglePlayForUpdate(
        context: Context,
        onStoreNotInstalled: ((String) -> Unit)? = null
    ) {
        val packageName = context.packageName
        // getPackageInfo throws NameNotFoundException when the store package is absent. Only that
        // case reaches onStoreNotInstalled, with a localized message. Any other failure, such as
        // startActivity rejecting the intent, is only logged.
        try {
            // Check if Google Play Store is installed
            context.packageManager.getPackageInfo("com.android.vending", 0)

            val uri = Uri.parse("market://details?id=$packageName")
            val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                setPackage("com.android.vending")
            }
            context.startActivity(intent)
        } catch (e: PackageManager.NameNotFoundException) {
            // Google Play Store not installed
            LogHelper.e("Google Play Store not installed: ${e.message}")
            val message = context.getString(R.string.text_bingo_google_play_not_installed)
            onStoreNotInstalled?.invoke(message)
        } catch (e: Exception) {
            LogHelper.e("Error opening Google Play for update: ${e.message}")
        }
    }

    /**
     * 获取应用的安装来源
     * @param context Context
     * @return 安装来源包名，如 "com.android.vending"(Google Play)
     */
    fun getAppInstallSource(context: Context): String? {
        val packageManager = context.packageManager
        val packageName = context.packageName
        // Returns null when the lookup throws or no installer is recorded, e.g. for sideloaded
        // builds.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11+ 使用新 API
            try {
                val installSourceInfo = packageManager.getInstallSourceInfo(packageName)
                installSourceInfo.installingPackageName
            } catch (e: Exception) {
                null
            }
        } else {
            // Android 10 及以下使用旧 API
            @Suppress("DEPRECATION")
            try {
                packageManager.getInstallerPackageName(packageName)
            } catch (e: Exception) {
                null
            }
        }
    }

    /**
     * A fixed string, independent of the host app's own version.
     */
    val sdkVersion: String
        get() = "overseas_0.0.1-alpha1"

    fun getAppVersionName(context: Context): String {
        try {
            val packageInfo = context.packageManager
                .getPackageInfo(context.packageName, PackageManager.GET_META_DATA)
            // A missing versionName becomes "", and so does a missing package.
            return packageInfo.versionName ?: ""
        } catch (e: PackageManager.NameNotFoundException) {
            return ""
        }
    }

    /**
     * Any failure while resolving the label returns "".
     */
    fun getAppName(context: Context): String {
        return try {
            val packageManager = context.packageManager
            packageManager.getApplicationLabel(
                packageManager.getApplicationInfo(
                    context.packageName,
                    0
                )
            ).toString()
        } catch (_: Exception) {
            ""
        }
    }

    fun isLandScape(orientation: Int): Boolean {
        // Only ORIENTATION_LANDSCAPE maps to true; undefined and unknown values count as not
        // landscape.
        return when (orientation) {
            Configuration.ORIENTATION_UNDEFINED -> false
            Configuration.ORIENTATION_PORTRAIT -> false
            Configuration.ORIENTATION_LANDSCAPE -> true
            else -> false
        }
    }
}
