/*
 * Turns a keystore-encrypted password into a password login and reports the outcome through the
 * view model's success and failure events. Missing input or an empty decryption result posts error
 * -2001 and stops before the repository is called. Otherwise the login runs on the IO dispatcher,
 * and its ApiResult picks which event, if any, receives a value.
 */
package cn.lanrivio.sdk.login_viewmodel

import android.content.Context
import cn.lanrivio.sdk.R
import cn.lanrivio.sdk.ads.KeystoreCrypto
import cn.lanrivio.sdk.model.ErrorModel
import cn.lanrivio.sdk.model.UserModel
import cn.lanrivio.sdk.network.ApiResult
import cn.lanrivio.sdk.util.LogHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class DecryptPasswordCoroutine(
    private val encryptedPassword: String?,
    private val cipherMode: KeystoreCrypto.CipherMode?,
    private val context: Context,
    private val viewModel: LoginViewModel,
    private val keyAlias: String,
    private val userName: String,
    private val extra: String
) {
    // Decrypts the stored password, logs in on the IO dispatcher and posts the outcome.
    suspend fun runSuspend(scope: CoroutineScope) {
        // Both an encrypted value and a cipher mode are required. The format argument 2 tells this
        // failure apart from the post-decryption one, which passes 3, though both use code -2001.
        if (encryptedPassword.isNullOrEmpty() || cipherMode == null) {
            val msg = context.getString(R.string.text_bingo_password_decrypt_error, 2)
            viewModel.getFailureEvent().postValue(
                ErrorModel(-2001, msg)
            )
            return
        }
        val decrypted = KeystoreCrypto.decrypt(
            context,
            keyAlias,
            encryptedPassword,
            cipherMode
        )
        LogHelper.i("Decrypted password via keystore")
        // A null or empty plaintext counts as a failed decryption, so no login is attempted with a
        // blank password.
        if (decrypted.isNullOrEmpty()) {
            val msg = context.getString(R.string.text_bingo_password_decrypt_error, 3)
            viewModel.getFailureEvent().postValue(
                ErrorModel(-2001, msg)
            )
            return
        }

        // Success posts its data cast to UserModel, and Failure forwards the server's code and
        // message. Special is only logged, so observers receive neither event in that case.
        when (val result = withContext(Dispatchers.IO) {
            viewModel.getRepository().loginWithPassword(
                context,
                userName,
                decrypted,
                extra
            )
        }) {
            is ApiResult.Failure ->
                viewModel.getFailureEvent().postValue(ErrorModel(result.code, result.msg))

            is ApiResult.Success<*> ->
                viewModel.getSuccessEvent().postValue(result.data as UserModel)

            is ApiResult.Special ->
                LogHelper.i("Special result code: ${result.code}, ${result.msg}")
        }
    }
}
