/*
 * Rate-limits actions per string key by remembering, in a concurrent map, the elapsed-realtime
 * timestamp of each key's last allowed call; isThrottled both checks and records, while the clear
 * methods reset one key or all of them.
 */
package cn.lanrivio.sdk.util

import android.os.SystemClock
import java.util.concurrent.ConcurrentHashMap

object ThrottleUtils {

    private val lastCallTimes = ConcurrentHashMap<String, Long>()

    @JvmStatic
    fun isThrottled(key: String, throttleInterval: Long = 1500L): Boolean {
        val currentTime = SystemClock.elapsedRealtime()
        var isThrottled = false
        // Caps the map at 500 keys by dropping every entry when a new key arrives; this runs
        // outside compute, whose function must not modify the map.
        if (lastCallTimes.size >= 500 && !lastCallTimes.containsKey(key)) {
            LogHelper.e("ThrottleUtils: Max entries reached (500), clearing all states. Please check if dynamic keys are used.")
            lastCallTimes.clear()
        }
        // compute runs atomically per key, and a throttled call keeps the old timestamp, so with
        // 1500 ms, calls at 0, 1000 and 1600 return false, true, false.
        lastCallTimes.compute(key) { _, lastCallTime ->
            when {
                lastCallTime == null -> currentTime
                currentTime - lastCallTime < throttleInterval -> {
                    isThrottled = true
                    lastCallTime
                }
                // Interval exceeded
                else -> currentTime
            }
        }
        return isThrottled
    }

    @JvmStatic
    fun clearThrottleState(key: String) {
        lastCallTimes.remove(key)
    }

    @JvmStatic
    fun clearAllThrottleStates() {
        lastCallTimes.clear()
    }

}
