/*
 * Holds initialisation settings with defaults. @JvmOverloads gives Java callers constructors that
 * omit trailing arguments, and a shared default instance is exposed statically.
 */
package cn.lanrivio.sdk.bean

data class InitOptions @JvmOverloads constructor(
    /**
     * 切换账号时,是否展示登录界面,默认为false
     */
    var showLoginWhenChangeAccount: Boolean = false,

    /**
     * 初始化完成后是否自动进行登录, 默认为true
     */
    var autoLogin: Boolean = true,

    /**
     * 初始化时浮标默认显示的位置
     */
    var defaultFloatingLocation: IntArray = intArrayOf(-1, -1),
) {
    companion object {
        @JvmStatic
        val default = InitOptions()
    }

    // Only the floating location takes part in equality
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (InitOptions::class.java != other?.javaClass) return false

        other as InitOptions

        return defaultFloatingLocation.contentEquals(other.defaultFloatingLocation)
    }

    /**
     * Uses the array's content hash so instances with equal location values hash alike, which
     * keeps hashCode consistent with equals; the two boolean flags are ignored by both.
     */
    override fun hashCode(): Int {
        return defaultFloatingLocation.contentHashCode()
    }
}
