/*
 * Formats a media duration in milliseconds as mm:ss, or h:mm:ss when it reaches an hour or when
 * alwaysShowHours is set.
 */
package cn.lanrivio.sdk.time

import java.util.Locale

object TimeFormatter {
    fun formatDuration(durationMs: Long, alwaysShowHours: Boolean): String {
        val totalSeconds = durationMs.coerceAtLeast(0L) / 1000
        val hours = totalSeconds / 3600
        val minutes = totalSeconds % 3600 / 60
        val seconds = totalSeconds % 60
        return if (hours > 0 || alwaysShowHours) {
            String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
        } else {
            String.format(Locale.US, "%02d:%02d", minutes, seconds)
        }
    }
}
