package cn.lanrivio.sdk.util

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

object ThrottleUtils {
    private val throttleStates = ConcurrentHashMap<String, AtomicLong>()

    /**
     * Returns true when the key fired less than throttleInterval ms ago; otherwise records now and
     * returns false.
     */
    fun isThrottled(key: String, throttleInterval: Long = 1500): Boolean {
        val lastClickTime = throttleStates.computeIfAbsent(key) {
            AtomicLong(0)
        }

        val currentTime = System.currentTimeMillis()

        // 时间倒退检测（系统时间被修改）
        if (currentTime < lastClickTime.get()) {
            throttleStates.remove(key)
            lastClickTime.set(0)
        }

        // 超长时间检测（超过1小时）
        val lastTime = lastClickTime.get()
        // After an hour idle the entry is dropped and its counter reset; the call below puts it back.
        if (lastTime > 0 && currentTime - lastTime > 60 * 60 * 1000L) {
            throttleStates.remove(key)
            lastClickTime.set(0)
        }

        return if (currentTime - lastClickTime.get() < throttleInterval) {
            true
        } else {
            lastClickTime.set(currentTime)
            // A counter removed above is put back, so the time just stored is kept.
            throttleStates.putIfAbsent(key, lastClickTime)
            false
        }
    }

    fun clearThrottleState(key: String) {
        throttleStates.remove(key)
    }

    // 清理所有状态
    fun clearAllThrottleStates() {
        throttleStates.clear()
    }
}
