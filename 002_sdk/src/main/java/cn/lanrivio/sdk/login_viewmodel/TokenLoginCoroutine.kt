/*
 * Logs in with a user id and token by handing them and the extra value to the repository's
 * loginWithPassword and returning its result unchanged.
 */
package cn.lanrivio.sdk.login_viewmodel

import android.content.Context
import kotlinx.coroutines.CoroutineScope

class TokenLoginCoroutine(
    private val viewModel: LoginViewModel,
    private val context: Context,
    private val userId: String,
    private val token: String,
    private val extra: String
) {
    suspend fun runSuspend(scope: CoroutineScope) =
        viewModel.getRepository().loginWithPassword(context, userId, token, extra)
}
