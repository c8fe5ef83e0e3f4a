/*
 * Forwards a click to onClicked only if more than intervalMillis passed since the last accepted
 * click. Rejected clicks do not restart the window.
 */
package cn.lanrivio.sdk.click

import android.view.View

/**
 * 限流点击监听器，防止快速重复点击
 *
 * @param intervalMillis 限流间隔时间（毫秒）
 */
abstract class ThrottledClickListener(
    private val intervalMillis: Long = 1500L
) : View.OnClickListener {
    private var lastClickMillis: Long = 0L

    override fun onClick(v: View) {
        val now = System.currentTimeMillis()
        if (now - lastClickMillis > intervalMillis) {
            lastClickMillis = now
            onClicked(v)
        }
    }

    abstract fun onClicked(v: View)
}
