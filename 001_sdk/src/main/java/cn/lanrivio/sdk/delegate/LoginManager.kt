/*
 * Runs the SDK's login flow and reports results only through the host callback's onLoginFinished
 * and onLogout. login checks throttling, SDK initialisation and an unexpired cached user, then
 * sets a single in-flight flag and starts a coroutine on the activity's lifecycle scope. That
 * coroutine either retries the stored user through autoLogin or shows the login dialog. The stored
 * user is found by the name saved under "current_user" in the "bingoSdkSetting" preferences and
 * looked up in the database on the IO dispatcher. logout and forceLogout clear the in-memory user,
 * the token and that saved name, so later auto-login finds nothing.
 */
package cn.lanrivio.sdk.delegate

import android.content.Context
import android.text.TextUtils
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import cn.lanrivio.sdk.R
import cn.lanrivio.sdk.account.AccountApi
import cn.lanrivio.sdk.ads.DialogLauncher
import cn.lanrivio.sdk.ads.UserSessionManager
import cn.lanrivio.sdk.base.UserInterface
import cn.lanrivio.sdk.session2.ContextProvider
import cn.lanrivio.sdk.model.UserModel
import cn.lanrivio.sdk.network.ApiResult.Failure
import cn.lanrivio.sdk.network.ApiResult.Success
import cn.lanrivio.sdk.util.LogHelper
import cn.lanrivio.sdk.util.ThrottleUtils
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoginManager : UserInterface {
    /**
     * Set before a coroutine is launched and cleared only by resetLoginProcessing, so login and
     * tryAutoLogin cannot start a second flow while one is running.
     */
    @Volatile
    private var isLoginProcessing = false

    override fun isLogin(): Boolean {
        // 检查是否登录
        return ContextProvider.sessionState.user != null
    }

    /**
     * Must be assigned before login, autoLogin, logout, forceLogout or tryAutoLogin runs, since
     * they read sdkDelegate or lifecycleDelegate from it; reading it unassigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var compositeDelegate: SdkFacade

    override fun login(activity: FragmentActivity) {
        // Throttling is checked first, so a throttled call returns without any callback.
        val throttled = ThrottleUtils.isThrottled("launch_login")
        LogHelper.i("Launching login process, throttled: $throttled")
        if (throttled) {
            LogHelper.i("Login is throttled, skipping")
            return
        }

        val sdkInitialized = compositeDelegate.sdkDelegate.isGameLoaded()
        if (!sdkInitialized) {
            LogHelper.e("SDK is not initialized, cannot proceed with login")
            // Failure is reported with code -1 and success with code 0.
            ContextProvider.callback?.onLoginFinished(-1, "SDK not initialized")
            return
        }

        val user = ContextProvider.sessionState.user
        // A cached user counts only while expireTime is later than the current epoch milliseconds;
        // one that expired 1000 ms ago falls through to the stored-user path.
        if (user != null && user.expireTime > System.currentTimeMillis()) {
            ContextProvider.callback?.onLoginFinished(0, user.getCallbackInfo())
            return
        }

        if (isLoginProcessing) {
            LogHelper.i("Login process is already in progress, skipping")
            return
        }

        // The flag is set synchronously before launch, so a second call sees it even before the
        // coroutine body starts.
        isLoginProcessing = true
        activity.lifecycleScope.launch {
            val config = compositeDelegate.sdkDelegate.initOptions
            val lastUser = getLastLoginUser(activity)
            // A null config counts as auto-login enabled, so only options with autoLogin false
            // force the dialog when a stored user exists.
            if (lastUser != null && (config == null || config.autoLogin)) {
                // 如果有上次登录的用户数据，尝试自动登录
                autoLogin(activity, lastUser)
            } else {
                // 启动具体的登录流程UI
                launchLoginActivity(activity)
            }
        }
    }

    private suspend fun getLastLoginUser(activity: FragmentActivity): UserModel? {
        LogHelper.i("getSpData: key=" + "current_user" + ",  prefName=" + "bingoSdkSetting")
        val settings = activity.getSharedPreferences("bingoSdkSetting", Context.MODE_PRIVATE)
        // A missing key yields the "" default, so the cast never meets null here.
        val currentUserName = settings.getString("current_user", "") as String

        if (TextUtils.isEmpty(currentUserName)) {
            LogHelper.i("No last login user found in SharedPreferences")
            return null
        }

        val db = ContextProvider.sessionState.database
        if (db == null) {
            LogHelper.e("Database is not initialized, cannot get user model")
            return null
        }

        // A record whose expireTime has passed is treated exactly like a missing record.
        val userModel = withContext(Dispatchers.IO) {
            db.userDao().findByUserName(currentUserName)?.let { model ->
                if (model.expireTime > System.currentTimeMillis()) {
                    model
                } else {
                    null
                }
            }
        }

        if (userModel == null) {
            LogHelper.i("No valid user found in database for userName: $currentUserName")
            return null
        }

        LogHelper.i("Found last login user: $userModel")
        return userModel

    }

    suspend fun autoLogin(activity: FragmentActivity, userModel: UserModel) {
        LogHelper.i("Auto login for user: ${userModel.userName}")

        // Reports -1 with the message and clears the in-flight flag so a later login can proceed.
        fun handleLoginFailure(errMsg: String) {
            ContextProvider.callback?.onLoginFinished(-1, errMsg)
            resetLoginProcessing()
        }

        // An expired token skips the network call; launchLoginActivity also clears the flag.
        if (userModel.isTokenExpired()) {
            LogHelper.i("User ${userModel.userName} token is expired, cannot auto login")
            launchLoginActivity(activity)
            return
        }
        val accountApi = AccountApi()
        val result = runCatching {
            withContext(Dispatchers.IO) {
                accountApi.accountLogin(activity, userModel.userName, "", userModel.token)
            }
        }
        // onFailure is inline, so this return exits autoLogin itself, not only the lambda. A
        // cancellation (the activity went away) is no login failure: it only clears the flag.
        result.onFailure {
            if (it is CancellationException) {
                resetLoginProcessing()
                throw it
            }
            handleLoginFailure(it.message ?: "Unknown error")
            return
        }

        val apiResult = result.getOrThrow()
        if (apiResult is Success) {
            val loggedInUser = apiResult.data
            LogHelper.i("Auto login success: ${loggedInUser.userName}")
            UserSessionManager().onLoginSuccess(loggedInUser)
            compositeDelegate.lifecycleDelegate.showFloatView(activity)
            return
        }

        if (apiResult is Failure) {
            val errCode = apiResult.code
            val errMsg = apiResult.msg
            val errText =
                activity.getString(R.string.text_bingo_login_failed, errMsg)
            LogHelper.e("Auto login failed: $errText")
            // On any API failure, the in-memory user and token are cleared before the dialog
            // opens.
            ContextProvider.sessionState.user = null
            ContextProvider.sessionState.accessToken = ""
            // Only code -1404 re-saves the stored record with an empty token; other failure codes
            // leave the stored record unchanged.
            if (errCode == -1404) {
                val clearUserModel = userModel.copy(token = "")
                LogHelper.i("Token expired, clearing token for user: ${clearUserModel.userName}")
                UserSessionManager().saveUser(clearUserModel, false)
                delay(500L)
            }
            launchLoginActivity(activity)
        }
    }

    /**
     * The flag is cleared right after the dialog is requested, so it covers only the decision and
     * auto-login phase, not the dialog's lifetime.
     */
    fun launchLoginActivity(activity: FragmentActivity) {
        LogHelper.i("Launching login activity...")
        DialogLauncher.showLoginDialog(activity)
        resetLoginProcessing()
    }


    fun resetLoginProcessing() {
        LogHelper.i("Resetting isLoginProcessing to false")
        isLoginProcessing = false
    }

    /**
     * Also sets login state 0 and blanks the saved name so getLastLoginUser later returns null;
     * the dialog opens only when showLogin is true.
     */
    override fun logout(activity: FragmentActivity, showLogin: Boolean) {
        if (!isLogin()) {
            LogHelper.i("No user is currently logged in, skipping logout")
            return
        }
        ContextProvider.sessionState.user = null
        ContextProvider.sessionState.accessToken = ""
        ContextProvider.sessionState.loginState = 0

        val settings = activity.getSharedPreferences("bingoSdkSetting", Context.MODE_PRIVATE)
        val editor = settings.edit()
        editor.putString("current_user", "")
        editor.apply()

        compositeDelegate.lifecycleDelegate.destroyFloatView()
        UserSessionManager().stopAllSync()

        ContextProvider.callback?.onLogout()

        if (showLogin) {
            launchLoginActivity(activity)
        }
    }

    /**
     * Works without an activity by using the app context; unlike logout it leaves login state
     * untouched and never shows the dialog.
     */
    override fun forceLogout() {
        LogHelper.i("Forcing logout")
        if (!isLogin()) {
            LogHelper.i("No user is currently logged in, skipping logout")
            return
        }
        ContextProvider.sessionState.user = null
        ContextProvider.sessionState.accessToken = ""

        val context = ContextProvider.context
        val settings = context.getSharedPreferences("bingoSdkSetting", Context.MODE_PRIVATE)
        val editor = settings.edit()
        editor.putString("current_user", "")
        editor.apply()

        compositeDelegate.lifecycleDelegate.destroyFloatView()
        UserSessionManager().stopAllSync()
        ContextProvider.callback?.onLogout()
    }

    /**
     * Unlike login, it skips the SDK-initialisation, cached-user and autoLogin-option checks; with
     * no stored user it clears the flag and reports nothing.
     */
    fun tryAutoLogin(activity: FragmentActivity) {
        if (ThrottleUtils.isThrottled("auto_login")) {
            LogHelper.i("Auto login is throttled, skipping")
            return
        }

        if (isLoginProcessing) {
            LogHelper.i("Auto login is skipped because another login is in progress")
            return
        }

        isLoginProcessing = true
        LogHelper.i("Processing auto login")

        activity.lifecycleScope.launch {
            val lastUserModel = getLastLoginUser(activity)
            if (lastUserModel != null) {
                autoLogin(activity, lastUserModel)
            } else {
                resetLoginProcessing()
            }
        }
    }
}
