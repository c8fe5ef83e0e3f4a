/*
 * Models what a login can report: user id, optional name and token on success, an error message,
 * or cancellation.
 */
package cn.lanrivio.sdk.ads

sealed class LoginOutcome {
    data class Success(
        val userId: String,
        val userName: String?,
        val token: String,
    ) : LoginOutcome()

    data class Error(val message: String) : LoginOutcome()
    object Cancelled : LoginOutcome()
}
