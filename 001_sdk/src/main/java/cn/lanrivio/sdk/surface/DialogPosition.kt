/*
 * Where a surface screen shows: a centred dialog, a bottom sheet or the full screen.
 */
package cn.lanrivio.sdk.surface

enum class DialogPosition {
    CENTER_DIALOG,
    BOTTOM_SHEET,
    FULL_SCREEN
}
