/*
 * Checks that ExpiryTracker counts a key's remaining time down from the duration it was given, and
 * returns 0 for a negative duration or an unknown key.
 */
package cn.lanrivio.sdk.ads

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ExpiryTrackerTest {
    @Test
    fun cooldownCountsDownFromItsDurationAndUnknownKeysAreFree() {
        val tracker = ExpiryTracker()
        tracker.setExpiry("send_code", 60_300L)
        val remaining = tracker.getRemaining("send_code")
        assertTrue(remaining in 60_000L..60_300L)
        tracker.setExpiry("done", -5L)
        assertEquals(0L, tracker.getRemaining("done"))
        assertEquals(0L, tracker.getRemaining("other"))
    }
}
