/*
 * Checks that ThrottleUtils still tracks and throttles a key first seen after 500 others. It
 * repeats the check ten times, each from a cleared state. tearDown clears the shared state again.
 */
package cn.lanrivio.sdk.util

import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ThrottleUtilsTest {
    @After
    fun tearDown() = ThrottleUtils.clearAllThrottleStates()

    @Test
    fun aNewKeyBeyondFiveHundredIsKeptAndThrottled() {
        // the clock stands still, so a key's second call comes within its interval
        for (n in 0 until 10) {
            ThrottleUtils.clearAllThrottleStates()
            // 500 distinct keys are recorded before each new key is tried.
            repeat(500) { ThrottleUtils.isThrottled("key$it") }
            assertFalse(ThrottleUtils.isThrottled("new$n"))
            assertTrue("new$n", ThrottleUtils.isThrottled("new$n"))
        }
    }
}
