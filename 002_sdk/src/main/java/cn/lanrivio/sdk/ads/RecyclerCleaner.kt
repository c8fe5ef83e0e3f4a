/*
 * Runs the login lifecycle of the SDK session: on a successful login it notifies the host
 * callback, stores the user with its password re-encrypted, records the user name in preferences,
 * starts polling tasks and reports a login or registration event. Each polling task is registered
 * with PollingManager under a string key, and the same key is added to session.scheduledTasks so
 * that the cancel methods and logout can undo both. Every sync task checks session.currentUser on
 * each run and unregisters itself when it is null, so saveUser must set the user before those
 * tasks fire. Passwords move from NONE to a hashed value to Keystore ciphertext, falling back to
 * the SHA256 type when Keystore fails.
 */
package cn.lanrivio.sdk.ads

import android.content.Context
import android.content.SharedPreferences
import cn.lanrivio.sdk.BingoSdkCore
import cn.lanrivio.sdk.account.AccountApi
import cn.lanrivio.sdk.crypto.PasswordHasher
import cn.lanrivio.sdk.model.ErrorModel
import cn.lanrivio.sdk.model.PasswordEncryptedType
import cn.lanrivio.sdk.model.UserModel
import cn.lanrivio.sdk.network.ApiResult
import cn.lanrivio.sdk.session.LoginEventType
import cn.lanrivio.sdk.session2.ContextProvider
import cn.lanrivio.sdk.util.LogHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class RecyclerCleaner {

    /**
     * The callback gets code 0 first; saveUser then sets session.currentUser, but only when a
     * database exists, because saveUser returns before touching the session if session.database is
     * null, and in that case the sync tasks scheduled below unregister themselves on their first
     * run.
     */
    fun onUserLoggedIn(userModel: UserModel) { //对外登录成功
        ContextProvider.callbacks.callback?.onLoginFinished(0, userModel.callbackInfo)

        saveUser(userModel)

        val preferences: SharedPreferences = ContextProvider.context.getSharedPreferences("bingoSdkSetting", Context.MODE_PRIVATE)

        val editor = preferences.edit()

        // The name stored under "current_user" in "bingoSdkSetting" is the one kept across
        // restarts; apply writes it asynchronously.
        editor.putString("current_user", userModel.userName)

        editor.apply()

        scheduleUserDataSync()

        scheduleFloatingMsgSync()
        reportLoginEvent(userModel)
    }


    /**
     * Registers a fixed 60 interval that does not depend on gameModel; unlike the sync tasks,
     * cancelAllSyncTasks does not remove this key, and only logout's stopAllTasks stops it.
     */
    fun scheduleLogEventReport() {
        PollingManager.registerTask(
            "log_event_report",
            60L,
            LogReportJob()::runWith

        )
        ContextProvider.session.scheduledTasks.add("log_event_report")
    }

    /**
     * 安排用户数据同步任务（用户心跳）。
     */
    private fun scheduleUserDataSync() {

        val session = ContextProvider.session

        // heartInterval falls back to 5 when there is no gameModel; the polling interval is
        // heartInterval * 60 (5 gives 300), while the raw value 5 goes to sendLineHeartbeat.
        val heartInterval = session.gameModel?.heartInterval ?: 5L
        PollingManager.registerTask(

            "sync_user_data",
            heartInterval * 60,
            action = {

                if (ContextProvider.session.currentUser == null) {
                    // A logged-out session stops this task from inside its own action, so no
                    // cancel call is needed after the user is cleared.
                    LogHelper.i("No current user, skipping heartbeat sync")
                    PollingManager.unregisterTask("sync_user_data")
                    return@registerTask
                }

                val api = AccountApi()
                val ctx = ContextProvider.context

                when (val result = api.sendLineHeartbeat(ctx, heartInterval)) {
                    is ApiResult.Success -> {
                        LogHelper.i("User heartbeat sync success: ${result.data}")
                        LiveDataHub.postHeartbeat(result.data)
                    }

                    is ApiResult.Failure -> {
                        LogHelper.i("User heartbeat sync failed: code=${result.code}, msg=${result.msg}")
                        // Failures go to the shared error stream keyed by the task name, so
                        // observers can tell which sync failed.
                        LiveDataHub.postError(
                            "sync_user_data",
                            ErrorModel(result.code, result.msg)
                        )
                    }

                    else -> {}
                }
            }
        )

        ContextProvider.session.scheduledTasks.add("sync_user_data")
    }

    fun scheduleFloatingMsgSync() {

        val session = ContextProvider.session

        val heartInterval = session.gameModel?.heartInterval ?: 5L

        // Same self-cancelling pattern as the heartbeat task, but it reports unread message counts
        // to LiveDataHub.postMessages and logs failures at error level.
        val jobWorker: suspend () -> Unit = jobWorker@{

            if (ContextProvider.session.currentUser == null) {
                LogHelper.i("No current user, skipping floating view msg sync")
                PollingManager.unregisterTask("sync_floating_msg")
                return@jobWorker
            }

            val api = AccountApi()
            val ctx = ContextProvider.context

            when (val result = api.fetchUnreadMsgCount(ctx, heartInterval)) {
                is ApiResult.Success -> {
                    LogHelper.i("Floating view msg sync success: ${result.data}")
                    LiveDataHub.postMessages(result.data)
                }
                is ApiResult.Failure -> {
                    LogHelper.e("Floating view msg sync failed: code=${result.code}, msg=${result.msg}")
                    LiveDataHub.postError(
                        "sync_floating_msg",
                        ErrorModel(result.code, result.msg)
                    )
                }
                else -> {}
            }
        }
        // Uses the same heartInterval * 60 interval as sync_user_data, so both tasks poll at the
        // same rate.
        PollingManager.registerTask("sync_floating_msg", heartInterval * 60, jobWorker)
        session.scheduledTasks.add("sync_floating_msg")
    }

    fun scheduleCustomerServiceSync(){
        val jobWorker: suspend () -> Unit = jobWorker@{
            if (ContextProvider.session.currentUser == null) {
                LogHelper.i("No current user, skipping customer msg sync")
                PollingManager.unregisterTask("sync_customer_service")
                return@jobWorker
            }
            val api = AccountApi()
            val ctx = ContextProvider.context
            // Unlike the other sync tasks, the argument 1L and the interval 60 are constants and
            // not taken from gameModel.
            when (val result = api.sendHeartbeat(ctx,1L)) {
                is ApiResult.Success -> {
                    LogHelper.i("Customer  msg sync success: ${result.data}")
                    LiveDataHub.postCustomerServiceMessage(result.data)
                }
                is ApiResult.Failure -> {
                    LogHelper.i("Customer msg sync failed: code=${result.code}, msg=${result.msg}")
                    LiveDataHub.postError(
                        "sync_customer_service",
                        ErrorModel(result.code, result.msg)
                    )
                }
                else -> {}
            }
        }
        PollingManager.registerTask("sync_customer_service",60,jobWorker)
        ContextProvider.session.scheduledTasks.add("sync_customer_service")
    }

    /**
     * 取消用户数据同步任务
     */
    fun cancelUserDataSync() {
        PollingManager.unregisterTask("sync_user_data")
        ContextProvider.session.scheduledTasks.remove("sync_user_data")
    }

    /**
     * 取消悬浮窗消息同步任务
     */
    fun cancelFloatingMsgSync() {
        PollingManager.unregisterTask("sync_floating_msg")
        ContextProvider.session.scheduledTasks.remove("sync_floating_msg")
    }

    /**
     * 取消客服消息同步任务
     */
    fun cancelCustomerServiceSync() {
        PollingManager.unregisterTask("sync_customer_service")
        ContextProvider.session.scheduledTasks.remove("sync_customer_service")
    }


    /**
     * Zeroes both session counters and every float window's own count, so badges do not show stale
     * numbers after cancellation.
     */
    private fun resetUnreadCounts() {
        val session = ContextProvider.session
        session.customerServiceUnreadCount = 0
        session.floatingUnreadCount = 0
        session.floatWindows.forEach { window ->
            window.unreadMsgCount = 0
        }
    }

    /**
     * 取消所有同步任务并重置未读消息数
     */
    fun cancelAllSyncTasks() {
        // Cancels only the three sync keys; log_event_report stays registered.
        cancelUserDataSync()
        cancelFloatingMsgSync()
        cancelCustomerServiceSync()
        resetUnreadCounts()
    }

    fun logout() {
        // 停止所有轮询任务
        PollingManager.stopAllTasks()


        // 清理所有已注册的任务
        val session = ContextProvider.session
        session.scheduledTasks.clear()

        session.scope.launch(Dispatchers.Main) {
                 CacheClearJob()
        }
    }

     /**
      * With save set to false the session fields are left unchanged, but the possibly re-encrypted
      * model is still upserted; a null database returns before any change.
      */
     fun saveUser(model: UserModel, save: Boolean = true) {

        val session = ContextProvider.session
        val base = session.database ?: return

        var userModel: UserModel = model

        val password = userModel.password
        if (!password.isNullOrEmpty()) {

            val passwordEncryptedType = userModel.passwordEncryptedType

            // NONE means plain text, so it is hashed with the user's salt and then
            // Keystore-encrypted; SHA256 goes straight to Keystore; any other type, such as
            // KEYSTORE, is kept as is so ciphertext is not encrypted twice.
            if (passwordEncryptedType == PasswordEncryptedType.NONE.value) {
                LogHelper.i("密码未加密,开始加密")
                userModel = encryptPassword(PasswordHasher.hashPassword(password,userModel.salt), userModel)
            } else if (passwordEncryptedType == PasswordEncryptedType.SHA256.value) {
                LogHelper.i("密码已sha256加密,开始keystore加密")
                userModel = encryptPassword(password, userModel)
            }else {
                LogHelper.i("密码已是keystore加密,无需再次加密")
            }
        }

        if (save) {
            LogHelper.i("更新Session.appCache.currentUser")
            // Setting currentUser is what keeps the polling tasks alive, since each of them
            // unregisters when it is null.
            session.currentUser = userModel
            session.token = userModel.token
        }

        // The write runs later in session.scope, so saveUser returns before the row is stored.
        session.scope.launch {
            base.userDao.upsertUser(userModel)
        }
    }

    /**
     * 加密密码方法，使用Keystore加密密码，并返回更新后的用户模型。
     *
     * @param password      待加密的密码字符串
     * @param userModel     包含用户信息的UserModel对象
     * @return              更新后的userModel
     *
     * 流程说明：
     * 1. 调用本地Keystore加密工具对password进行加密。
     * 2. 若加密成功，移除旧password字段数据，写入加密后密文及对应IV，并标记加密模式和密码加密类型。
     * 3. 若加密失败，回退到SHA-256加密类型，保存传入的password并标记密码加密类型。
     * 4. 返回最终更新后的userModel模型对象。
     */
    fun encryptPassword(password: String, userModel: UserModel): UserModel {

        // 使用Keystore加密密码，成功时获取密文和IV，失败时获取错误信息。
        return when (val cryptoResult = KeystoreCrypto.encryptString(password, ContextProvider.context)) {
            is KeystoreCrypto.CryptoResult.CryptoSuccess -> {
                // 加密成功场景：更新用户模型对应字段
                LogHelper.i("Keystore加密成功: ${cryptoResult.encrypted}")
                userModel.copy(
                    password = cryptoResult.encrypted,  // 覆盖原始password为密文
                    passwordEncryptedType = PasswordEncryptedType.KEYSTORE.value, // 标记为Keystore方式加密
                    iv = cryptoResult.iv,  // 保存加密过程生成的IV
                    cipherMode = cryptoResult.mode.name // 记录采用的加密模式
                )
            }
            is KeystoreCrypto.CryptoResult.CryptoFailure -> {
                // 加密失败处理：回退到SHA-256加密方案
                LogHelper.e("Keystore加密失败: ${cryptoResult.message}")
                LogHelper.i("回退到sha256加密")
                // The fallback stores exactly the string passed in; from saveUser that is the
                // PasswordHasher output or an already SHA256-typed password, so the SHA256 label
                // still fits on a later saveUser.
                val shaResult = password
                userModel.copy(
                    password = shaResult,   // 保存sha256加密结果
                    passwordEncryptedType = PasswordEncryptedType.SHA256.value // 标记为sha256加密方式
                )
            }
        }
    }

    /**
     * Works only on the stored row, looked up by name inside session.scope; session.currentUser
     * keeps whatever password it had.
     */
    fun clearUserPassword(userName:String){
        val session = ContextProvider.session
        val base = session.database
        if (base == null) {
            LogHelper.i("Database is not initialized, cannot clear user password")
            return
        }
        session.scope.launch {
            val user = base.userDao.findByUserName(userName)
            if (user == null) {
                LogHelper.i("No user found with userName: $userName")
                return@launch
            }
            // Setting password to null and the type to NONE together means a later saveUser of
            // this row skips encryption, because the empty-password check comes first.
            val updatedUser = user.copy(
                password = null,
                passwordEncryptedType = PasswordEncryptedType.NONE.value,
                iv = null,
                cipherMode = null
            )
            base.userDao.upsertUser(updatedUser)
            LogHelper.i("User password cleared for userName: $userName")
        }
    }

    private fun reportLoginEvent(userModel: UserModel) {
        LogHelper.i("Report login event.")
        val params = HashMap<String,String?>()
        params["userName"] = userModel.userName
        // The register flag chooses REGISTRATION over LOGIN; registerType is passed through
        // unchanged and the params map carries only userName.
        val event = if(userModel.register) LoginEventType.REGISTRATION else LoginEventType.LOGIN
        // 调用跟踪器报告登录事件
        val tracker = BingoSdkCore.sdkDelegate.tracker()
        tracker.report(event,userModel.registerType,params)
    }
}
