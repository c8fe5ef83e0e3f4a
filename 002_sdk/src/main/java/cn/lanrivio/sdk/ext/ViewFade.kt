/*
 * Short alpha fades for the video viewer's overlays: fadeIn shows a view and brings it to full
 * alpha, fadeOut fades it out and then hides it (GONE).
 */
package cn.lanrivio.sdk.ext

import android.view.View

private const val FADE_DURATION = 200L

internal fun View.fadeIn() {
    animate().cancel()
    if (visibility != View.VISIBLE) {
        alpha = 0f
        visibility = View.VISIBLE
    }
    animate().alpha(1f).setDuration(FADE_DURATION).start()
}

internal fun View.fadeOut() {
    animate().cancel()
    if (visibility != View.VISIBLE) return
    // The end action runs only when the fade finishes, not when a later fadeIn cancels it.
    animate().alpha(0f).setDuration(FADE_DURATION).withEndAction { visibility = View.GONE }.start()
}
