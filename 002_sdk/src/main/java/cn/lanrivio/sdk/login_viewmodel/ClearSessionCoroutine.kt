/*
 * Clears the session by passing only the context to the repository's clearSession and returning
 * whatever it returns.
 */
package cn.lanrivio.sdk.login_viewmodel

import android.content.Context
import kotlinx.coroutines.CoroutineScope

class ClearSessionCoroutine(
    private val viewModel: LoginViewModel,
    private val context: Context
) {
    suspend fun runSuspend(scope: CoroutineScope) =
        viewModel.getRepository().clearSession(context)
}
