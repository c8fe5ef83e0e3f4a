/*
 * Closed set of two display modes, each a singleton object.
 */
package cn.lanrivio.sdk.surface

sealed class ShowingMode {
    object ShowingModeDefault: ShowingMode()
    object ShowingModeAlternate: ShowingMode()
}
