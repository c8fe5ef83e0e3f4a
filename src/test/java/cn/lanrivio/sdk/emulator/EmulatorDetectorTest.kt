package cn.lanrivio.sdk.emulator

import android.os.Looper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EmulatorDetectorTest {
    @Test
    fun verdictOnRobolectricBuild() {
        val detector = EmulatorDetector(RuntimeEnvironment.getApplication())
        @Suppress("OPT_IN_USAGE")
        val result = GlobalScope.async(Dispatchers.Unconfined) { detector.detect() }
        // detect hops to Main for the GL query: let the main looper run until it is done
        while (!result.isCompleted) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // Robolectric's build properties name no emulator; it has no accelerometer or gyroscope
        assertEquals(EmulatorDetectionResult.IsEmulator(listOf("Missing key sensors")), result.getCompleted())
        assertEquals("Missing key sensors", detector.describe())
    }
}
