/*
 * Holds three web-controller display flags, each true unless set otherwise.
 */
package cn.lanrivio.sdk.dialog

data class WindowConfiguration(
    var isWebControllerShow: Boolean = true,
    var isWebPageControllerShow: Boolean = true,
    var isWebControllerShowAtBottom: Boolean = true,
) {
    companion object {
        fun createDefault() = WindowConfiguration()
    }
}
