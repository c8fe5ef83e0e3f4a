/*
 * Logs a user out by passing the context and user id to the repository's logout and returning its
 * result unchanged.
 */
package cn.lanrivio.sdk.login_viewmodel

import android.content.Context
import kotlinx.coroutines.CoroutineScope

class LogoutCoroutine(
    private val viewModel: LoginViewModel,
    private val context: Context,
    private val userId: String
) {
    suspend fun runSuspend(scope: CoroutineScope) =
        viewModel.getRepository().logout(context, userId)
}
