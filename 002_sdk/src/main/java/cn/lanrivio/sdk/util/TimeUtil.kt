/*
 * Converts between timestamps and date strings with SimpleDateFormat, using the given pattern,
 * locale and time zone. Both methods catch every exception and return "" or 0L instead.
 */
package cn.lanrivio.sdk.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object TimeUtil {
    fun formatTimestamp(
        timestamp: Long,
        pattern: String = "yyyy-MM-dd HH:mm:ss",
        locale: Locale = Locale.getDefault(),
        timeZone: TimeZone = TimeZone.getDefault()
    ): String {
        return try {
            // Values of ten characters or fewer count as seconds: 1700000000 becomes 1700000000000
            // ms, while a 13-digit millisecond value is used as given.
            val timestampMillis = if (timestamp.toString().length <= 10) timestamp * 1000 else timestamp

            val date = Date(timestampMillis)
            val sdf = SimpleDateFormat(pattern, locale).apply {
                this.timeZone = timeZone
            }
            sdf.format(date)
        } catch (e: Exception) {
            ""
        }
    }

    fun parseToTimestamp(
        dateString: String,
        pattern: String = "yyyy-MM-dd HH:mm:ss",
        locale: Locale = Locale.getDefault(),
        timeZone: TimeZone = TimeZone.getDefault()
    ): Long {
        return try {
            val sdf = SimpleDateFormat(pattern, locale).apply {
                this.timeZone = timeZone
            }
            val date = sdf.parse(dateString)
            // A failed parse returns 0, the same value as the epoch itself.
            date?.time ?: 0L
        } catch (e: Exception) {
            0L
        }
    }
}
