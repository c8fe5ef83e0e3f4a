/*
 * Handles user sign-in and sign-out for the SDK. Login first checks a throttle and SDK
 * initialisation, then runs in the activity's lifecycle scope. It reuses an unexpired current
 * user, or tries a token login for the last stored user. Failing both, it opens the login screen.
 * The two logout paths clear shared session state, the stored user name, the session manager and
 * the cache, then notify the callback. compositeDelegate must be assigned before login, autoLogin,
 * logout or forceLogout run.
 */
package cn.lanrivio.sdk.session

import android.text.TextUtils
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import cn.lanrivio.sdk.BuildConfig
import cn.lanrivio.sdk.R
import cn.lanrivio.sdk.ads.BingoNavigator
import cn.lanrivio.sdk.ads.RecyclerCleaner
import cn.lanrivio.sdk.account.AccountApi
import cn.lanrivio.sdk.base.UserInterface
import cn.lanrivio.sdk.model.UserModel
import cn.lanrivio.sdk.network.ApiResult
import cn.lanrivio.sdk.session2.ContextProvider
import cn.lanrivio.sdk.util.LogHelper
import cn.lanrivio.sdk.util.ThrottleUtils
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class UserDelegate : UserInterface {
    /**
     * Being lateinit, reading it before assignment throws UninitializedPropertyAccessException;
     * login, autoLogin and both logout methods all read it.
     */
    lateinit var compositeDelegate: DelegateHub

    /**
     * Returns null in three cases: an empty stored user name, no database, or no cached row for
     * that name; the database read runs on the IO dispatcher.
     */
    private suspend fun readLastLoginUser(activity: AppCompatActivity): UserModel? {
        val lastLoggedInUserName = getSpData(activity, "current_user", "")

        if (TextUtils.isEmpty(lastLoggedInUserName)) {
            LogHelper.i("No last login user found in SharedPreferences")
            return null
        }

        val database = ContextProvider.sessionState().database()
        if (database == null) {
            LogHelper.e("Database is not initialized, cannot get user model")
            return null
        }

        val userModel = withContext(Dispatchers.IO) {
            database.loadCachedUser(lastLoggedInUserName)
        }

        if (userModel == null) {
            LogHelper.i("No valid user found in database for userName: $lastLoggedInUserName")
            return null
        }
        LogHelper.i("Found last login user: $userModel")
        return userModel
    }

    fun openLoginScreen(activity: AppCompatActivity) {
        BingoNavigator.openMainLogin(activity)
    }

    override fun login(activity: AppCompatActivity) {
        // The throttle check comes before the SDK check, so a throttled call returns without ever
        // calling onLoginFinished.
        val throttled = ThrottleUtils.isThrottled("launch_login")
        LogHelper.i("Launching login process, throttled: $throttled")
        if (throttled) {
            LogHelper.i("Login is throttled, skipping")
            return
        }
        if (!compositeDelegate.sdk().isInitialized()) {
            LogHelper.e("SDK is not initialized, cannot proceed with login")
            ContextProvider.callbacks().callback()?.onLoginFinished(-1, "SDK not initialized")
            return
        }

        activity.lifecycleScope.launch {
            val currentUser = ContextProvider.sessionState().currentUser()
            // The comparison is strict, so a user whose expireTime equals the current millisecond
            // counts as expired and falls through to the stored-user path.
            if (currentUser != null && currentUser.expireTime > System.currentTimeMillis()) {
                ContextProvider.callbacks().callback()
                    ?.onLoginFinished(0, currentUser.callbackInfo)
                return@launch
            }
            val initOptions = compositeDelegate.sdk().initOptions()
            // Null init options are treated as auto login allowed; only an explicit autoLogin of
            // false forces the login screen when a stored user exists.
            val lastLoggedInUser = readLastLoginUser(activity)
            // 尝试自动登录
            if (null != lastLoggedInUser && (initOptions == null || initOptions.autoLogin)) {
                autoLogin(activity, lastLoggedInUser)
            } else {
                openLoginScreen(activity)
            }
        }
    }

    suspend fun autoLogin(activity: AppCompatActivity, userModel: UserModel) {
        LogHelper.i("Auto login for user: ${userModel.userName}")
        // An expired token opens the login screen directly, without a network call or an
        // onLoginFinished callback.
        if (userModel.isTokenExpired()) {
            LogHelper.i("User ${userModel.userName} token is expired, cannot auto login")
            openLoginScreen(activity)
            return
        }

        val account = AccountApi()
        // Any other throwable from the network call ends the attempt with code -1 and the
        // exception message; the login screen is not opened on this path. A cancellation goes on.
        val loginResult = try {
            withContext(Dispatchers.IO) {
                // A null token is sent as an empty string rather than skipping the call.
                account.tokenLogin(
                    packageName = activity.packageName,
                    token = userModel.token ?: "",
                    extra = BuildConfig.LIB_VERSION_NAME
                )
            }
        } catch (th: Throwable) {
            // Rethrowing cancellation lets the coroutine stop when the activity's lifecycle scope
            // is cancelled, instead of reporting it as a login error.
            if (th is CancellationException) throw th
            val callback = ContextProvider.callbacks().callback()
            callback?.onLoginFinished(-1, th.message ?: "Unknown error")
            return
        }
        when (loginResult) {
            is ApiResult.Success -> {
                val user = loginResult.data
                LogHelper.i("Auto login success: ${user.userName}")
                // The user is cached before the session starts; this branch itself never calls
                // onLoginFinished.
                RecyclerCleaner().cacheUser(user)
                compositeDelegate.sessionManager().startSession(activity)
            }

            is ApiResult.Failure -> {
                val failureMsg = activity.getString(
                    R.string.text_bingo_login_failed,
                    loginResult.msg,
                )
                LogHelper.e("Auto login failed: $failureMsg")
                // Any failure clears the in-memory user and token, so isLogin returns false
                // afterwards.
                ContextProvider.sessionState().setCurrentUser(null)
                ContextProvider.sessionState().setToken("")
                // For code -1404 the cached copy keeps the user but with an empty token and
                // save2List false, then waits 500 ms before opening the login screen.
                if (loginResult.code == -1404) {
                    val userModel = userModel.copy(token = "")
                    LogHelper.i("Token expired, clearing token for user: ${userModel.userName}")
                    RecyclerCleaner().cacheUser(userModel, save2List = false)
                    delay(500)
                }
                openLoginScreen(activity)
            }

        }
    }

    /**
     * Skips everything when no current user is set. Writing an empty current_user means the next
     * readLastLoginUser returns null, so later logins show the login screen.
     */
    override fun logout(activity: AppCompatActivity, openLogin: Boolean) {
        if (!isLogin()) {
            LogHelper.i("No user is currently logged in, skipping logout")
            return
        }
        ContextProvider.sessionState().setCurrentUser(null)
        ContextProvider.sessionState().setToken("")
        ContextProvider.sessionState().setLoginStatus(0)
        activity.putSpData(
            "current_user" to "",
        )
        compositeDelegate.sessionManager().clear()
        RecyclerCleaner().clear()
        ContextProvider.callbacks().callback()?.onLogout()
        if (openLogin) {
            openLoginScreen(activity)
        }
    }

    /**
     * Unlike logout, it needs no activity, writes preferences through ContextProvider.context(),
     * does not reset login status and never opens the login screen.
     */
    override fun forceLogout() {
        LogHelper.i("Forcing logout")
        if (!isLogin()) {
            LogHelper.i("No user is currently logged in, skipping logout")
            return
        }
        ContextProvider.sessionState().setCurrentUser(null)
        ContextProvider.sessionState().setToken("")
        ContextProvider.context().putSpData(
            "current_user" to "",
        )
        compositeDelegate.sessionManager().clear()
        RecyclerCleaner().clear()
        ContextProvider.callbacks().callback()?.onLogout()
    }

    /**
     * Counts a user as logged in whenever one is set, even if its expireTime has passed.
     */
    override fun isLogin(): Boolean {
        return ContextProvider.sessionState().currentUser() != null
    }

    /**
     * Uses its own throttle key and skips the SDK-initialised and autoLogin option checks that
     * login applies; with no stored user it does nothing and calls no callback.
     */
    fun tryAutoLogin(activity: AppCompatActivity) {
        if (ThrottleUtils.isThrottled("auto_login")) {
            LogHelper.i("Auto login is throttled, skipping")
            return
        }
        LogHelper.i("Processing auto login")
        activity.lifecycleScope.launch {
            val lastLoggedInUser = readLastLoginUser(activity)
            if (null != lastLoggedInUser) {
                autoLogin(activity, lastLoggedInUser)
            }
        }
    }
}
