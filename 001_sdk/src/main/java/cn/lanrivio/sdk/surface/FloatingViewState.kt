/*
 * Holds a floating view's position, alpha, red-dot, mode and close flags; snapshot returns a new
 * instance unaffected by later writes.
 */
package cn.lanrivio.sdk.surface

internal data class FloatingViewState(
    var x: Int = 0,
    var y: Int = 200,
    val alpha: Float = 1f,
    val isRedDotShowing: Boolean = false,
    val showingMode: ShowingMode = ShowingMode.ShowingModeDefault,
    var isRequireClose: Boolean = false
) {
    fun snapshot(): FloatingViewState =
        FloatingViewState(x, y, alpha, isRedDotShowing, showingMode, isRequireClose)
}
