/*
 * Carries startup flags and a default floating location, with DEFAULT as a shared instance built
 * from the defaults.
 */
package cn.lanrivio.sdk.bean

data class InitOptions @JvmOverloads constructor(
    var showLoginWhenChangeAccount: Boolean = false,
    var autoLogin: Boolean = true,
    var defaultFloatingLocation: IntArray = intArrayOf(-1, -1),
) {
    companion object {
        val DEFAULT = InitOptions()
    }

    /**
     * Only defaultFloatingLocation decides equality and the hash, compared by content, so the two
     * Booleans are ignored.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as InitOptions

        return defaultFloatingLocation.contentEquals(other.defaultFloatingLocation)
    }

    override fun hashCode(): Int {
        return defaultFloatingLocation.contentHashCode()
    }
}
