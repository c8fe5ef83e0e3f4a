/*
 * Three detection outcomes: emulator with its triggered messages, no emulator, or unknown with a
 * reason.
 */
package cn.lanrivio.sdk.emulator

sealed class EmulatorDetectionResult {
    data class IsEmulator(val triggeredConditions: List<String>) : EmulatorDetectionResult()
    object NotEmulator : EmulatorDetectionResult()
    data class Unknown(val reason: String) : EmulatorDetectionResult()
}
