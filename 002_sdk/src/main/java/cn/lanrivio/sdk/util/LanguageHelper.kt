/*
 * Stores the SDK's chosen language and region in session state and in the "bingoSdkSetting"
 * preferences, and builds a Context localized to that choice. setLanguage updates the session,
 * raises the languageSet flag, applies the locale and then persists the code and region.
 * getSavedLanguage reads the session once the flag is up; otherwise it loads the preferences once
 * and copies them into the session. An empty code falls back to traditional Chinese.
 * applyLocaleToContext turns the result into a configuration context.
 */
package cn.lanrivio.sdk.util

import android.content.Context
import android.content.res.Configuration
import android.text.TextUtils
import cn.lanrivio.sdk.bean.LanguageType
import cn.lanrivio.sdk.session2.ContextProvider
import cn.lanrivio.sdk.util2.trimOrEmpty
import java.util.Locale

object LanguageHelper {

    private var languageSet: Boolean = false

    internal fun setLanguage(context: Context, language: LanguageType, region: String? = null) {
        val langCode = language.languageCode
        // An empty or null region falls back to the LanguageType's own region, so the session
        // always gets a region when the type defines one.
        val languageRegion = if (region.isNullOrEmpty()) language.region else region
        // The log shows "code-region" only when a region was passed in explicitly; otherwise it
        // shows just the code.
        val languageInfo = if (region.isNullOrEmpty()) langCode else "$langCode-$languageRegion"
        LogHelper.i("set setLanguage: $languageInfo")
        ContextProvider.sessionState.language = Pair(langCode, languageRegion)
        // Raised before applyLocale, so any later getSavedLanguage reads this session value
        // instead of preferences.
        languageSet = true
        ContextProvider.applyLocale()

        val items = mutableListOf<Pair<String, String>>().apply {
            add("language_code" to langCode)
            // language_region is written only when non-empty; otherwise an earlier stored region
            // is removed below.
            if (!languageRegion.isNullOrEmpty()) add("language_region" to languageRegion)
        }

        // apply() writes asynchronously; the session value set above is what reads see
        // immediately.
        context.getSharedPreferences("bingoSdkSetting", Context.MODE_PRIVATE).edit().apply {
            for ((key, value) in items) putString(key, value)
            if (languageRegion.isNullOrEmpty()) remove("language_region")
            apply()
        }
    }

    fun applyLocaleToContext(context: Context): Context {
        val (language, region) = getSavedLanguage(context)
        LogHelper.i("applyLocaleToContext: ${language.languageCode}, region: $region")
        val locale = if (region != null) {
            Locale(language.languageCode, region)
        } else {
            Locale(language.languageCode)
        }
        // The configuration is copied, so the incoming context's resources are left unchanged.
        val config = Configuration(context.resources.configuration)
        config.setLocale(locale)
        return context.createConfigurationContext(config)
    }

    internal fun getSavedLanguage(context: Context): Pair<LanguageType, String> {
        var languageCode: String
        var languageRegion: String?
        if (languageSet) {
            val pair = ContextProvider.sessionState.language
            languageCode = pair.first.trimOrEmpty()
            languageRegion = pair.second
            // A blank stored code, such as one cleared to empty, falls back to the traditional
            // Chinese code and region.
            if (TextUtils.isEmpty(languageCode)) {
                languageCode = LanguageType.CHINESE_TRADITIONAL.languageCode
                languageRegion = LanguageType.CHINESE_TRADITIONAL.region
            }
        } else {
            LogHelper.i("getSpData: key=language_code,  prefName=bingoSdkSetting")
            languageCode = context.getSharedPreferences("bingoSdkSetting", Context.MODE_PRIVATE)
                .getString("language_code", "") ?: ""
            LogHelper.i("getSpData: key=language_region,  prefName=bingoSdkSetting")
            languageRegion = context.getSharedPreferences("bingoSdkSetting", Context.MODE_PRIVATE)
                .getString("language_region", "")

            // Preferences are read at most once while the flag stays up; after this the session
            // copy is used.
            languageSet = true
            if (TextUtils.isEmpty(languageCode)) {
                languageCode = LanguageType.CHINESE_TRADITIONAL.languageCode
                languageRegion = LanguageType.CHINESE_TRADITIONAL.region
            }
            // The fallback is stored too, so later calls see the same pair without reapplying it.
            ContextProvider.sessionState.language = Pair(languageCode, languageRegion)
        }

        val languageType = LanguageType.find(languageCode, languageRegion)
        // The region is passed through trimOrEmpty before it is returned.
        return Pair(languageType, languageRegion.trimOrEmpty())
    }
}
