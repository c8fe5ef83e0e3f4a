/*
 * Maps integer screen orientation codes to enum constants.
 */
package cn.lanrivio.sdk.bean

/**
 * 屏幕方向
 */
enum class ScreenOrientation(val value: Int) {
    /**
     * 未定义
     */
    UNDEFINED(0),

    /**
     * 竖屏
     */
    PORTRAIT(1),

    /**
     * 横屏
     */
    LANDSCAPE(2);

    companion object {
        fun fromValue(value: Int): ScreenOrientation {
            // Searches every constant in order; an unmatched code such as 5 returns UNDEFINED.
            return values().find { it.value == value } ?: UNDEFINED
        }
    }
}
