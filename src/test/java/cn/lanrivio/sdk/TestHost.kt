/*
 * What the tests that run SDK screens share: the host app's Facebook set-up, and waiting while the main looper
 * (its clock too) and the SDK's background calls run.
 */
package cn.lanrivio.sdk

import android.os.Looper
import com.facebook.FacebookSdk
import java.time.Duration
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

object TestHost {
    /** What the host's manifest does in an app: its Facebook app id, which Facebook's init provider reads. */
    fun initFacebook() {
        FacebookSdk.setApplicationId("1234567890")
        FacebookSdk.setClientToken("standin")
        FacebookSdk.sdkInitialize(RuntimeEnvironment.getApplication())
    }

    /** Runs the main looper and the SDK's background calls until [done] holds (10 s at most). */
    fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
        assertTrue("waited for $what", done())
    }
}
