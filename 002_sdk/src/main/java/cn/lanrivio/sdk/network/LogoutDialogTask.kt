/*
 * Shows a non-cancelable dialog with the given text in the given activity, then sets
 * ContextProvider.sessionState.forceOffline, which the dialog's button clears.
 */
package cn.lanrivio.sdk.network

import androidx.appcompat.app.AppCompatActivity
import cn.lanrivio.sdk.ads.DialogHelper
import cn.lanrivio.sdk.session2.ContextProvider
import kotlinx.coroutines.CoroutineScope

class LogoutDialogTask(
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
            // Runs once showCustomDialog returns, so the flag stays true unless the button
            // callback fires afterwards; onDismiss leaves it alone.
            ContextProvider.sessionState.forceOffline = true
        }
    }
