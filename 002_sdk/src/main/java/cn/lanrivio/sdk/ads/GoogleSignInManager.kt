/*
 * Runs a Google ID-token sign-in through Credential Manager and reports the outcome to one
 * registered CredentialListener. A caller sets the listener, calls startSignIn with a nonce, and
 * later calls dispose. startSignIn builds the request on the main thread, fetches the credential
 * on the IO dispatcher, then sorts the response or the exception back on main, so listener calls
 * happen on the main thread. The nonce is handed back with the credential so the receiver can
 * match the token to its request. With no listener set, results and errors are dropped.
 */
package cn.lanrivio.sdk.ads

import android.app.Activity
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialException
import cn.lanrivio.sdk.R
import cn.lanrivio.sdk.util.LogHelper
import cn.lanrivio.sdk.util2.trimOrEmpty
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GoogleSignInManager(
    val context: Activity,
    private val serverClientId: String
) {
    /**
     * SupervisorJob keeps one failed sign-in from cancelling the scope for later ones, while
     * dispose cancels all of them.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    private var callback: CredentialListener? = null

    fun setCallback(callback: CredentialListener) {
        this.callback = callback
    }

    fun startSignIn(nonce: String) {
        LogHelper.i("GoogleSignInManager startSignIn")
        scope.launch {
            try {
                val credentialManager = CredentialManager.create(context)

                val googleIdOption = GetGoogleIdOption.Builder()
                    .setServerClientId(serverClientId)
                    .setFilterByAuthorizedAccounts(false)
                    .setAutoSelectEnabled(true)
                    .setNonce(nonce)
                    .build()

                val request = GetCredentialRequest.Builder()
                    .addCredentialOption(googleIdOption)
                    .build()

                val result = withContext(Dispatchers.IO) {
                    credentialManager.getCredential(context, request)
                }
                handleCredentialResponse(result, nonce)
            } catch (e: GetCredentialException) {
                handleSignInError(e)
            }
        }
    }

    private fun handleCredentialResponse(response: GetCredentialResponse, nonce: String) {
        val credential = response.credential

        // Google ID tokens arrive as a CustomCredential. Its type is checked before its data
        // bundle is parsed, and any other credential class is reported as invalid.
        if (credential is CustomCredential) {
            if (credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
                try {
                    val googleIdTokenCredential = GoogleIdTokenCredential.createFrom(credential.data)
                    callback?.onCredentialReceived(googleIdTokenCredential, nonce)
                } catch (e: Exception) {
                    callback?.onError(
                        context.getString(
                            R.string.text_bingo_google_sign_in_credential_parse_failed,
                            e.message.trimOrEmpty()
                        )
                    )
                }
            } else {
                callback?.onError(context.getString(R.string.text_bingo_google_sign_in_unsupported_credential))
            }
        } else {
            callback?.onError(context.getString(R.string.text_bingo_google_sign_in_invalid_credential))
        }
    }

    private fun handleSignInError(e: GetCredentialException) {
        LogHelper.i("GoogleSignInManager handleSignInError: ${e.type}")
        // Both the Jetpack exception class names and the platform TYPE_ constants are matched, so
        // each cause maps to one outcome whichever layer raised it. Only a user cancel goes to
        // onCancel, and unknown types fall to the generic message with the exception text.
        when (e.type) {
            "androidx.credentials.exceptions.UserCanceledException",
            "android.credentials.GetCredentialException.TYPE_USER_CANCELED" -> {
                LogHelper.i("GoogleSignInManager handleSignInError: user canceled")
                callback?.onCancel()
            }

            "androidx.credentials.exceptions.GetCredentialInterruptedException",
            "android.credentials.GetCredentialException.TYPE_INTERRUPTED" -> {
                callback?.onError(context.getString(R.string.text_bingo_google_sign_in_interrupted))
            }

            "androidx.credentials.exceptions.NoCredentialException",
            "android.credentials.GetCredentialException.TYPE_NO_CREDENTIAL" -> {
                callback?.onError(context.getString(R.string.text_bingo_google_sign_in_no_accounts))
            }

            else -> {
                callback?.onError(
                    context.getString(
                        R.string.text_bingo_google_sign_in_failed,
                        e.message.trimOrEmpty()
                    )
                )
            }
        }
    }

    fun dispose() {
        // The listener is cleared before the scope is cancelled, so a result already on its way is
        // dropped rather than delivered to a disposed owner. The scope itself is not recreated.
        callback = null
        scope.cancel()
    }
}
