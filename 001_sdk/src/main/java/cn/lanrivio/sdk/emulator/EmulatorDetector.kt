/*
 * Decides whether the app runs on an emulator by running five independent checks inside detect,
 * which works on the IO dispatcher and moves to Main only for the OpenGL query. Each check that
 * fires appends a fixed message to the shared conditions list. The outcome is stored through the
 * observable delegate, so describe renders whatever detect stored last.
 */
package cn.lanrivio.sdk.emulator

import android.content.Context
import android.hardware.SensorManager
import android.opengl.GLES20
import android.os.Build
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class EmulatorDetector(private val context: Context) {

    /**
     * Starts as Unknown, so calling describe before any detect returns "Unknown: Not yet
     * evaluated".
     */
    private val detectionResultDelegate = DetectionResultProperty(
        EmulatorDetectionResult.Unknown("Not yet evaluated")
    )
    private var detectionResult: EmulatorDetectionResult by detectionResultDelegate

    /**
     * Shared across detect calls; the result gets a copy through toList, so the next clear cannot
     * alter an IsEmulator already returned.
     */
    private val conditions = mutableListOf<String>()

    private fun hasEmulatorBuildProperties(): Boolean {
        // One match is enough; BRAND needs an exact case-insensitive match, and every other field
        // is a case-insensitive substring test.
        return Build.FINGERPRINT.contains("generic", ignoreCase = true) ||
                Build.MODEL.contains("Emulator", ignoreCase = true) ||
                Build.MANUFACTURER.contains("Genymotion", ignoreCase = true) ||
                Build.HARDWARE.contains("goldfish", ignoreCase = true) ||
                Build.HARDWARE.contains("ranchu", ignoreCase = true) ||
                Build.BRAND.equals("generic", ignoreCase = true) ||
                Build.DEVICE.contains("generic", ignoreCase = true) ||
                Build.PRODUCT.contains("sdk_gphone", ignoreCase = true)
    }

    private fun hasEmulatorSystemProperties(): Boolean {
        // A null ro.hardware makes the let yield null, and the comparison with true turns that
        // into false.
        return systemProperty("ro.kernel.qemu") == "1" ||
                systemProperty("ro.hardware")?.let {
                    it.contains("goldfish", ignoreCase = true) ||
                            it.contains("ranchu", ignoreCase = true)
                } == true
    }

    // ro.* are Android system properties, not JVM properties (System.getProperty never has them)
    private fun systemProperty(name: String): String? = runCatching {
        Class.forName("android.os.SystemProperties").getMethod("get", String::class.java).invoke(null, name) as String?
    }.getOrNull()

    private fun hasEmulatorFiles(): Boolean {
        return listOf(
            "/dev/qemu_pipe",
            "/dev/vboxguest",
            "/system/lib/libhoudini.so"
        ).any { File(it).exists() }
    }

    private fun hasMissingSensors(): Boolean {
        // If the sensor service cannot be obtained, the device is counted as missing sensors.
        val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
            ?: return true
        return sensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_ACCELEROMETER) == null ||
                sensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_GYROSCOPE) == null
    }

    // Software renderers such as Mesa or SwiftShader are typical of emulators
    private suspend fun checkGlRenderer(): Boolean = withContext(Dispatchers.Main) {
        // An exception or a null renderer string counts as no emulator evidence.
        try {
            val renderer = GLES20.glGetString(GLES20.GL_RENDERER)
            renderer != null && (renderer.contains("Mesa", ignoreCase = true) ||
                    renderer.contains("SwiftShader", ignoreCase = true))
        } catch (e: Exception) {
            false
        }
    }

    suspend fun detect(): EmulatorDetectionResult = withContext(Dispatchers.IO) {
        // Clearing first keeps messages from an earlier run out of this one.
        conditions.clear()

        if (hasEmulatorBuildProperties()) {
            conditions.add("Build properties indicate emulator")
        }

        if (hasEmulatorSystemProperties()) {
            conditions.add("System properties indicate emulator")
        }

        if (hasEmulatorFiles()) {
            conditions.add("File system contains emulator-specific files")
        }

        if (hasMissingSensors()) {
            conditions.add("Missing key sensors")
        }

        if (checkGlRenderer()) {
            conditions.add("OpenGL renderer suggests emulator")
        }

        // Messages keep check order; for example, if only the file and sensor checks fire, the
        // result is IsEmulator holding those two messages, which describe joins with "; ".
        detectionResult = when {
            conditions.isNotEmpty() -> EmulatorDetectionResult.IsEmulator(conditions.toList())
            else -> EmulatorDetectionResult.NotEmulator
        }

        detectionResult
    }

    /**
     * Runs no checks; it only reads the stored result.
     */
    fun describe(): String = when (val r = detectionResult) {
        is EmulatorDetectionResult.IsEmulator -> r.triggeredConditions.joinToString("; ")
        EmulatorDetectionResult.NotEmulator -> "No emulator conditions triggered"
        is EmulatorDetectionResult.Unknown -> "Unknown: ${r.reason}"
    }
}
