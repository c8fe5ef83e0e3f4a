/*
 * Maps language and region codes onto four supported languages and prints each one as a tag such
 * as "zh-HK" or "en". find accepts either a combined "lang-region" string or separate codes. It
 * takes the first entry whose language matches and whose region matches or is unset. If none
 * matches, it falls back by Chinese region and otherwise defaults to traditional Chinese.
 */
package cn.lanrivio.sdk.bean

enum class LanguageType(val languageCode: String, val region: String? = null) {
    CHINESE_SIMPLIFIED("zh", "CN"),
    CHINESE_TRADITIONAL("zh", "TW"),
    CHINESE_TRADITIONAL_HK("zh", "HK"),
    ENGLISH("en");

    override fun toString(): String {
        return if (region.isNullOrEmpty()) {
            languageCode
        } else {
            "$languageCode-$region"
        }
    }

    companion object {
        private val TRADITIONAL_CHINESE_REGIONS = setOf("TW", "HK", "MO")

        fun find(mLanguageCode: String?, mRegionCode: String? = null): LanguageType {
            if (mLanguageCode.isNullOrEmpty()) return CHINESE_TRADITIONAL

            // A tag with exactly one hyphen is split, and its region overrides mRegionCode.
            // "zh-Hant-TW" splits into three parts, so it stays whole and ends as
            // CHINESE_TRADITIONAL.
            val languageCode = if (mLanguageCode.contains("-") && mLanguageCode.split("-").size == 2) {
                mLanguageCode.split("-")[0].trim()
            } else {
                mLanguageCode
            }
            val regionCode = if (mLanguageCode.contains("-") && mLanguageCode.split("-").size == 2) {
                mLanguageCode.split("-")[1].trim()
            } else {
                mRegionCode
            }
            // Entries are checked in declaration order; ENGLISH has no region, so "en-US" matches
            // it.
            val targetType = LanguageType.entries.firstOrNull {
                it.languageCode.equals(languageCode, ignoreCase = true) &&
                        (it.region == null || it.region.equals(regionCode, ignoreCase = true))
            }

            if (targetType != null) {
                return targetType
            }

            // Reached only for unmatched input; "zh-MO" lands here and maps to traditional
            // Chinese, "zh-SG" to simplified Chinese.
            if (languageCode.equals("zh", ignoreCase = true)) {
                if (regionCode.isNullOrEmpty() || regionCode.uppercase() in TRADITIONAL_CHINESE_REGIONS) {
                    return CHINESE_TRADITIONAL
                }
                return CHINESE_SIMPLIFIED
            }

            return CHINESE_TRADITIONAL
        }
    }
}
