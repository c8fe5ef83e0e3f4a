/*
 * Records an absolute expiry time per key and reports how much time is left, clamped so it never
 * goes negative.
 */
package cn.lanrivio.sdk.ads

import java.util.Collections
import kotlin.math.max

class ExpiryTracker {

    private val expiries = Collections.synchronizedMap(mutableMapOf<String, Long>())

    fun setExpiry(key: String, durationMillis: Long) {
        val expiresAt = System.currentTimeMillis() + durationMillis
        expiries.put(key, expiresAt)
    }

    fun getRemaining(key : String):Long{
        // An unknown key and an expired key both give 0.
        return expiries[key]?.let { max(0L, it - System.currentTimeMillis()) } ?: 0L
    }
 }
