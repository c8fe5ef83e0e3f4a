/*
 * Records per-key cooldown deadlines as wall-clock expiry times and reports the time left on each.
 */
package cn.lanrivio.sdk.ads

import java.util.Collections
import java.util.LinkedHashMap
import kotlin.math.max

class CooldownStore {
    private val expiries: MutableMap<String, Long> =
        Collections.synchronizedMap(LinkedHashMap<String, Long>())

    /**
     * Overwrites any earlier deadline for the key. A 5000 ms cooldown set at time T expires at
     * T+5000.
     */
    fun setCooldown(key: String, durationMillis: Long) {
        val expireAt = System.currentTimeMillis() + durationMillis
        expiries[key] = expireAt
    }

    /**
     * Unknown keys return 0, and expired deadlines are clamped to 0.
     */
    fun getRemaining(key: String): Long {
        val expireAt = expiries[key] ?: return 0L
        return max(0L, expireAt - System.currentTimeMillis())
    }

}
