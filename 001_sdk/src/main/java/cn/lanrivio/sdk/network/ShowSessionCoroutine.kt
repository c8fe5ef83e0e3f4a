/*
 * Shows a non-cancelable dialog and marks the session forced offline until its button is pressed.
 */
package cn.lanrivio.sdk.network

import androidx.fragment.app.FragmentActivity
import cn.lanrivio.sdk.ads.DialogHelper
import cn.lanrivio.sdk.session2.ContextProvider

object ShowSessionCoroutine {

    suspend fun invokeFromScope(message: String, activity: FragmentActivity): Unit {
        DialogHelper.showCustomDialog(
            message,
            cancelable = false,
            activity = activity,
            onButton = {
                ContextProvider.sessionState.forceOffline = false
            },
            onDismiss = {}
        )
        // Set once the dialog call returns; the button handler resets it to false.
        ContextProvider.sessionState.forceOffline = true
    }
}
