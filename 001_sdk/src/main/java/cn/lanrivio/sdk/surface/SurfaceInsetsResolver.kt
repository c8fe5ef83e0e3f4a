/*
 * Picks the insets a surface applies from its dialog position alone, without reading or touching
 * any view.
 */
package cn.lanrivio.sdk.surface

import androidx.core.graphics.Insets

/**
 * 纯决策对象：将模式 + 系统栏 insets 映射为最终的 [Insets]。
 */
internal object SurfaceInsetsResolver {

    /**
     * 将系统栏 insets 映射为当前模式的最终 insets。
     *
     * - CENTER_DIALOG → [Insets.NONE]
     * - BOTTOM_SHEET → 原样返回系统栏 insets
     * - FULL_SCREEN → 原样返回系统栏 insets
     *
     * @param systemBars 系统栏 insets
     * @param configuration 面配置
     */
    fun resolveInsets(
        systemBars: Insets,
        configuration: SurfaceConfiguration
    ): Insets {
        // The when is an exhaustive expression over DialogPosition, so a new mode will not compile
        // until it is mapped here.
        return when (configuration.mode) {
            DialogPosition.CENTER_DIALOG -> Insets.NONE
            DialogPosition.BOTTOM_SHEET -> systemBars
            DialogPosition.FULL_SCREEN -> systemBars
        }
    }
}
