package cn.lanrivio.sdk.ads

/**
 * Empty is a separate case from Failure, whose error may itself be null.
 */
sealed class SignInResult {
    data class Success(val path: String) : SignInResult()
    data class Failure(val error: String?) : SignInResult()
    object Empty : SignInResult()
}
