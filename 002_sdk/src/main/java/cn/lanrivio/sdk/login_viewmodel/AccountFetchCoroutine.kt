/*
 * Fetches account data by passing the context, user id and token to the repository's fetchAccount
 * and returning whatever it returns.
 */
package cn.lanrivio.sdk.login_viewmodel

import android.content.Context
import kotlinx.coroutines.CoroutineScope

class AccountFetchCoroutine(
    private val viewModel: LoginViewModel,
    private val context: Context,
    private val userId: String,
    private val token: String
) {
    suspend fun runSuspend(scope: CoroutineScope) =
        viewModel.getRepository().fetchAccount(context, userId, token)
}
