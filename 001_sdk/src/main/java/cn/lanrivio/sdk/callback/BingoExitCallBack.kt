/*
 * Told by BingoSdkCore.exit whether the player chose to leave the game.
 */
package cn.lanrivio.sdk.callback

fun interface BingoExitCallBack {
    fun onExit(exit: Boolean)
}
