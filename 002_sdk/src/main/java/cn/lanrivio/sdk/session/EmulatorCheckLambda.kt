/*
 * Runs emulator detection for the activity and writes the outcome into the shared session state.
 * Only an Emulator result stores the detector's summary as detail and sets the flag to true. Real
 * and Unknown results are only logged and both set it to false, so an inconclusive check counts as
 * a real device.
 */
package cn.lanrivio.sdk.session

import androidx.appcompat.app.AppCompatActivity
import cn.lanrivio.sdk.emulator.DetectionResult
import cn.lanrivio.sdk.emulator.EmulatorDetector
import cn.lanrivio.sdk.session2.ContextProvider
import cn.lanrivio.sdk.util.LogHelper
import kotlinx.coroutines.CoroutineScope

internal class EmulatorCheckLambda(private val activity: AppCompatActivity) {

    suspend operator fun CoroutineScope.invoke() {
        val detector = EmulatorDetector(activity)
        val result = detector.detect()
        val isEmulator = when (result) {
            is DetectionResult.Emulator -> {
                LogHelper.i("Detected emulator: ${detector.summary}")
                ContextProvider.sessionState().setEmulatorDetail(detector.summary)
                true
            }

            is DetectionResult.Real -> {
                LogHelper.i("Real device: ${detector.summary}")
                false
            }

            is DetectionResult.Unknown -> {
                LogHelper.i("Unknown: ${result.reason}")
                false
            }
        }

        ContextProvider.sessionState().setEmulator(isEmulator)
    }
}
