/*
 * Starts a login through the repository's loginWithPassword with the user name, an empty string
 * and the password in that order, returning its result.
 */
package cn.lanrivio.sdk.login_viewmodel

import android.content.Context
import kotlinx.coroutines.CoroutineScope

class PasswordLoginCoroutine(
    private val viewModel: LoginViewModel,
    private val context: Context,
    private val userName: String,
    private val password: String
) {
    suspend fun runSuspend(scope: CoroutineScope) =
        viewModel.getRepository().loginWithPassword(context, userName, "", password)
}
