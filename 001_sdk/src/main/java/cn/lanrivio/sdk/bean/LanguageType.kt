/*
 * Maps a language code, with an optional region, to a supported locale. find accepts either a tag
 * such as zh-TW or separate language and region values.
 */
package cn.lanrivio.sdk.bean

enum class LanguageType(val languageCode: String, val region: String? = null) {
    CHINESE_SIMPLIFIED("zh", "CN"),
    CHINESE_TRADITIONAL("zh", "TW"),
    CHINESE_TRADITIONAL_HK("zh", "HK"),
    ENGLISH("en");

    /**
     * Joins the code and region with a hyphen, so ENGLISH gives en and CHINESE_TRADITIONAL_HK
     * gives zh-HK.
     */
    override fun toString(): String {
        return if (region.isNullOrEmpty()) {
            languageCode
        } else {
            "$languageCode-$region"
        }
    }

    companion object {
        fun find(mLanguageCode: String?, mRegionCode: String? = null): LanguageType {
            if (mLanguageCode.isNullOrEmpty()) {
                return CHINESE_TRADITIONAL
            }
            // Only a tag with exactly one hyphen is split, and its region then overrides
            // mRegionCode. For zh-Hant-TW the split has three parts, so the whole string is kept
            // as the language code and nothing matches.
            val split = mLanguageCode.split("-")
            val languageCode = if (mLanguageCode.contains("-") && split.size == 2) {
                split[0].trim()
            } else {
                mLanguageCode
            }
            val regionCode = if (mLanguageCode.contains("-") && split.size == 2) {
                split[1].trim()
            } else {
                mRegionCode
            }
            // Entries without a region match any region, so find("en", "US") gives ENGLISH.
            // find("zh") with no region matches no Chinese entry and ends at CHINESE_TRADITIONAL;
            // another region, such as SG, gives CHINESE_SIMPLIFIED.
            return entries.find {
                it.languageCode.equals(languageCode, ignoreCase = true) &&
                        (it.region == null || it.region.equals(regionCode, ignoreCase = true))
            }
                ?: if (languageCode.equals("zh", ignoreCase = true)) {
                    if (regionCode.isNullOrEmpty() || regionCode.uppercase() in TRADITIONAL_CHINESE_REGIONS) {
                        CHINESE_TRADITIONAL
                    } else {
                        CHINESE_SIMPLIFIED
                    }
                } else {
                    CHINESE_TRADITIONAL
                }
        }

        private val TRADITIONAL_CHINESE_REGIONS = setOf("TW", "HK", "MO")
    }
}
