/*
 * Turns a screen size and SurfaceConfiguration into target pixel dimensions; ratios are clamped to
 * 0..1 first, so out-of-range settings cannot exceed the screen.
 */
package cn.lanrivio.sdk.surface

/**
 * 纯决策对象：将模式 + 屏幕尺寸 + 参数映射为 [SurfaceSize]。
 */
internal object SurfaceSizeCalculator {

    /**
     * 根据模式和屏幕尺寸 + 参数计算对话框目标尺寸。
     *
     * @param screenWidth 屏幕宽度（像素）
     * @param screenHeight 屏幕高度（像素）
     * @param configuration 对话框配置
     */
    fun measure(
        screenWidth: Int,
        screenHeight: Int,
        configuration: SurfaceConfiguration
    ): SurfaceSize {
        val widthRatio = configuration.widthRatio.coerceIn(0f, 1f)
        val maxHeightRatio = configuration.maxHeightRatio.coerceIn(0f, 1f)

        val width = when (configuration.mode) {
            // Using the shorter side keeps the width equal in both orientations, e.g. 1080x2400 or
            // 2400x1080 with 0.9 both give 972.
            DialogPosition.CENTER_DIALOG ->
                (Math.min(screenWidth, screenHeight) * widthRatio).toInt()
            DialogPosition.BOTTOM_SHEET -> screenWidth
            DialogPosition.FULL_SCREEN -> screenWidth
        }

        val height = when (configuration.mode) {
            DialogPosition.CENTER_DIALOG ->
                (screenHeight * maxHeightRatio).toInt()
            DialogPosition.BOTTOM_SHEET ->
                (screenHeight * maxHeightRatio).toInt()
            // Full screen ignores both ratios.
            DialogPosition.FULL_SCREEN -> screenHeight
        }

        return SurfaceSize(width, height)
    }
}
