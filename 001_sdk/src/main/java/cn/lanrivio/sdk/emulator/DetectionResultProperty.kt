/*
 * Observable delegate that holds the latest detection result; afterChange runs after every
 * assignment, even an equal one, and takes no action.
 */
package cn.lanrivio.sdk.emulator

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class DetectionResultProperty(initialValue: EmulatorDetectionResult) :
    ObservableProperty<EmulatorDetectionResult>(initialValue) {
    override fun afterChange(
        property: KProperty<*>,
        oldValue: EmulatorDetectionResult,
        newValue: EmulatorDetectionResult
    ) {
    }
}
