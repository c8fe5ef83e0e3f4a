package cn.lanrivio.sdk.dialog

/**
 * 控制单个页面展示的屏幕比例
 *
 * @property landscapePrimaryRatio 横屏主比例
 * @property landscapeSecondaryRatio 横屏次比例
 * @property portraitPrimaryRatio 竖屏主比例
 * @property portraitSecondaryRatio 竖屏次比例
 */
data class ScreenRatio(
    var landscapePrimaryRatio: Float = 1f,
    var landscapeSecondaryRatio: Float = 1f,
    var portraitPrimaryRatio: Float = 1f,
    var portraitSecondaryRatio: Float = 1f
) {
    companion object {
        // 所有比例均为-2的无效ScreenRatio
        fun createInvalid(): ScreenRatio = ScreenRatio().apply {
            // Every ratio is set to -2, a value no default instance holds, so this instance can be
            // told apart from a default one.
            landscapePrimaryRatio = -2f
            landscapeSecondaryRatio = -2f
            portraitPrimaryRatio = -2f
            portraitSecondaryRatio = -2f
        }
    }
}
