/*
 * Shows a non-cancelable dialog in the given activity; once that call returns, forceOffline is set
 * to true, and only the button callback, not onDismiss, sets it back to false.
 */
package cn.lanrivio.sdk.network

import androidx.appcompat.app.AppCompatActivity
import cn.lanrivio.sdk.ads.DialogHelper
import cn.lanrivio.sdk.session2.ContextProvider
import kotlinx.coroutines.CoroutineScope

class LogoutDialogTaskAlt (
    private val text: String,
    private val activity: AppCompatActivity
) {
    suspend fun CoroutineScope.runSuspend() {
        DialogHelper.showCustomDialog(
            text ,
            activity = activity,
            cancelable = false,
            onButton = {
                ContextProvider.sessionState.forceOffline = false
            },
            onDismiss = {},
        )
        ContextProvider.sessionState.forceOffline = true
    }
}
