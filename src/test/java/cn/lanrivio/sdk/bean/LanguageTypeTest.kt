/*
 * Checks that LanguageType.find works from a full tag or from a language and region, checks its
 * fallbacks, and checks that toString gives the tag.
 */
package cn.lanrivio.sdk.bean

import org.junit.Assert.assertEquals
import org.junit.Test

class LanguageTypeTest {
    @Test
    fun findsByTagOrByLanguageAndRegion() {
        assertEquals(LanguageType.CHINESE_TRADITIONAL_HK, LanguageType.find("zh-HK"))
        assertEquals(LanguageType.CHINESE_SIMPLIFIED, LanguageType.find("zh", "CN"))
        // English matches on the language, and its region does not narrow the match.
        assertEquals(LanguageType.ENGLISH, LanguageType.find("en", "US"))
        // A null tag falls back to traditional Chinese.
        assertEquals(LanguageType.CHINESE_TRADITIONAL, LanguageType.find(null))
        // Chinese of a region without its own entry: simplified script in Singapore, traditional in Macau
        assertEquals(LanguageType.CHINESE_SIMPLIFIED, LanguageType.find("zh-SG"))
        assertEquals(LanguageType.CHINESE_TRADITIONAL, LanguageType.find("zh", "MO"))
        assertEquals("zh-TW", LanguageType.CHINESE_TRADITIONAL.toString())
        assertEquals("en", LanguageType.ENGLISH.toString())
    }
}
