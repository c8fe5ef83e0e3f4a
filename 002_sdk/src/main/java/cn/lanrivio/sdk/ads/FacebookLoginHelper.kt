/*
 * Runs Facebook sign-in inside a fragment's lifecycle scope and reports the result as a
 * LoginOutcome through a LoginResultHandler. signIn reuses an unexpired current token, or turns
 * the SDK's login callback into a suspend call, and then startProfileFetch asks the Graph API for
 * the user's profile and reports Success with the token. Callers set the handler before signIn and
 * call release when done, which drops the handler and unregisters the login callback.
 */
package cn.lanrivio.sdk.ads

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import cn.lanrivio.sdk.R
import cn.lanrivio.sdk.util.LogHelper
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class FacebookLoginHelper(private val fragment: Fragment) {

    private val loginManager = LoginManager.getInstance()
    private val callbackManager = CallbackManager.Factory.create()
    /**
     * Null until setCallback runs or after release; every report uses a safe call, so outcomes are
     * then dropped silently.
     */
    private var callback: LoginResultHandler? = null

    /**
     * Call this before signIn, since outcomes reported earlier have no receiver.
     */
    fun setCallback(callback: LoginResultHandler) {
        this.callback = callback
    }

    /**
     * The login dialog's cancel and error are reported by its callback; any other exception from
     * the login or token check becomes an Error outcome. A null exception message falls back to a
     * fixed text.
     */
    fun signIn() {
        // The coroutine is tied to the fragment's lifecycle, so destroying the fragment cancels it
        // even while it waits on the dialog.
        fragment.lifecycleScope.launch {
            try {
                LogHelper.i("Starting Facebook sign-in")
                val accessToken = AccessToken.getCurrentAccessToken()

                // A still valid token skips the login dialog.
                if (accessToken != null && !accessToken.isExpired) {
                    LogHelper.i("Facebook already logged in")
                    startProfileFetch(accessToken)
                    return@launch
                }

                // Suspends until the dialog callback resumes it; cancel and error resume with
                // exceptions that the catches below handle.
                val loginResult = loginWithFacebook()

                startProfileFetch(loginResult.accessToken)

            } catch (e: CancellationException) {
                LogHelper.i("Facebook sign-in canceled")
            } catch (e: FacebookException) {
                LogHelper.i("Facebook sign-in error: ${e.message}")
            } catch (e: Exception) {
                LogHelper.i("Facebook sign-in error: ${e.message}")
                callback?.onResult(
                    LoginOutcome.Error(
                        fragment.getString(
                            R.string.text_bingo_facebook_sign_in_failed,
                            e.message ?: "未知错误"
                        )
                    )
                )
            }
        }
    }

    /**
     * Each call registers a new callback on the shared callback manager before it opens the dialog
     * with email and public_profile read permissions.
     */
    private suspend fun loginWithFacebook(): LoginResult =
        suspendCancellableCoroutine { continuation ->
            LogHelper.i("Performing Facebook login")
            loginManager.registerCallback(
                callbackManager,
                object : FacebookCallback<LoginResult> {
                    override fun onSuccess(result: LoginResult) {
                        LogHelper.i("Facebook Login success")
                        continuation.resume(result)
                    }

                    override fun onCancel() {
                        LogHelper.i("Facebook Login canceled")
                        // Reported before resuming, because signIn only logs the
                        // CancellationException that follows.
                        callback?.onResult(LoginOutcome.Cancelled)
                        continuation.resumeWithException(
                            CancellationException(fragment.getString(R.string.text_bingo_facebook_sign_in_canceled))
                        )
                    }

                    override fun onError(error: FacebookException) {
                        LogHelper.e("Facebook Login error: ${error.message}")
                        callback?.onResult(
                            LoginOutcome.Error(
                                fragment.getString(
                                    R.string.text_bingo_facebook_sign_in_failed,
                                    error.message ?: "未知错误"
                                )
                            )
                        )
                        continuation.resumeWithException(error)
                    }
                })

            // Runs after registration, so the result of this dialog reaches the callback above.
            loginManager.logInWithReadPermissions(
                fragment,
                callbackManager,
                listOf("email", "public_profile")
            )
        }

    private fun startProfileFetch(accessToken: AccessToken) {
        // executeAsync returns at once and the Graph callback reports later, so this try covers
        // only building and sending the request.
        fragment.lifecycleScope.launch(Dispatchers.IO) {
            try {
                LogHelper.i("Fetching Facebook user profile")
                val request = GraphRequest.newMeRequest(accessToken) { jsonObject, _ ->
                    LogHelper.i("Facebook user profile: $jsonObject")
                    // A null response gives an empty user id and a null name, and Success is still
                    // reported with the token.
                    val userId = jsonObject?.getString("id") ?: ""
                    val userName = jsonObject?.getString("name")
                    val token = accessToken.token
                    callback?.onResult(LoginOutcome.Success(userId, userName, token))
                }
                val parameters = Bundle().apply { putString("fields", "id,name,email") }
                request.parameters = parameters
                request.executeAsync()
            } catch (e: Exception) {
                callback?.onResult(
                    LoginOutcome.Error(
                        fragment.getString(
                            R.string.text_bingo_facebook_sign_in_profile_fetch_failed,
                            e.message ?: "未知错误"
                        )
                    )
                )
            }
        }
    }

    /**
     * After this, results still pending are no longer reported; a later signIn registers a
     * callback again.
     */
    fun release() {
        callback = null
        loginManager.unregisterCallback(callbackManager)
    }
}
