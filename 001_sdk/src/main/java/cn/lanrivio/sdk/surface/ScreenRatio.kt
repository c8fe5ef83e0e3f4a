/*
 * Holds primary and secondary ratios for landscape and portrait; the constructor defaults each to
 * 1, while createDefault sets all four to -2.
 */
package cn.lanrivio.sdk.surface

data class ScreenRatio(
    var landscapePrimaryRatio: Float = 1f,
    var landscapeSecondaryRatio: Float = 1f,
    var portraitPrimaryRatio: Float = 1f,
    var portraitSecondaryRatio: Float = 1f
) {
    companion object {
        fun createDefault() : ScreenRatio{
            return ScreenRatio().apply {
                landscapePrimaryRatio = -2f
                landscapeSecondaryRatio = -2f
                portraitPrimaryRatio = -2f
                portraitSecondaryRatio = -2f
            }
        }
    }
}
