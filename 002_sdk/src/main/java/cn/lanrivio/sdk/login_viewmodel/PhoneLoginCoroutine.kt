/*
 * Sends the phone number, code and extra value to the repository's loginWithPassword in that
 * argument order and returns the repository's result unchanged.
 */
package cn.lanrivio.sdk.login_viewmodel

import android.content.Context
import kotlinx.coroutines.CoroutineScope

class PhoneLoginCoroutine(
    private val viewModel: LoginViewModel,
    private val context: Context,
    private val phone: String,
    private val code: String,
    private val extra: String
) {
    suspend fun runSuspend(scope: CoroutineScope) =
        viewModel.getRepository().loginWithPassword(context, phone, code, extra)
}
