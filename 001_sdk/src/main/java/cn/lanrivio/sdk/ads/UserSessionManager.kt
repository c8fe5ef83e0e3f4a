/*
 * Manages a player's session after login. onLoginSuccess notifies the login callback, stores the
 * user, records the user name in preferences, starts the heartbeat and floating-message sync
 * tasks, and reports an analytics event. Each background task is scheduled under a string key, and
 * the same key is added to the session's syncKeys set so the stop methods and logout can cancel it
 * by key and drop it again. Sync tasks cancel themselves on a later run once the session has no
 * current user. saveUser puts the plain model in the session at once, then encrypts the password
 * in the session scope before writing it back to the session and database.
 */
package cn.lanrivio.sdk.ads

import android.content.Context
import androidx.core.content.edit
import cn.lanrivio.sdk.BingoSdkCore
import cn.lanrivio.sdk.crypto.PasswordHasher
import cn.lanrivio.sdk.account.AccountApi
import cn.lanrivio.sdk.delegate.ActionType
import cn.lanrivio.sdk.model.ErrorModel
import cn.lanrivio.sdk.model.PasswordEncryptedType
import cn.lanrivio.sdk.model.UserModel
import cn.lanrivio.sdk.network.ApiResult
import cn.lanrivio.sdk.session2.ContextProvider
import cn.lanrivio.sdk.util.LogHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.firstOrNull

/**
 * 玩家登录后管理类
 */
class UserSessionManager {


    /**
     * 上报登录事件
     */
    private fun reportLoginEvent(model: UserModel) {
        LogHelper.i("Report login event.")
        val params = hashMapOf<String, Any?>()

        params["userName"] = model.userName

        // The register flag picks REGISTRATION over LOGIN, and registerType is passed through
        // unchanged as the channel.
        val action = if (model.register){
            ActionType.REGISTRATION
        }else{
            ActionType.LOGIN
        }

        val channel = model.registerType

        BingoSdkCore.getSdkDelegate().getEventReporter().logAction(action,channel,params)
    }


    /**
     *  启动用户数据同步任务
     */
    private fun startUserDataSync() {
        // heartInterval is treated as minutes and falls back to 5 when there is no game config or
        // the field is null; 5 becomes 5 * 60 = 300 for the scheduler, while the raw 5 goes to the
        // heartbeat request.
        val heartInterval = ContextProvider.sessionState.game?.heartInterval ?: 5L

        // 按心跳间隔(分钟)同步
        PollingManager.registerTask("sync_user_data", heartInterval * 60) {
            // 检查当前用户是否存在
            if (ContextProvider.sessionState.user == null){
                // Only this task's key is cancelled here; the other tasks each check the current
                // user on their own runs.
                LogHelper.i("No current user, skipping heartbeat sync",tag = "Network")
                PollingManager.unregisterTask("sync_user_data")
                return@registerTask
            }
            // 同步用户数据
            val context = ContextProvider.context
            val result = AccountApi().sendLineHeartbeat(context, heartInterval)
            // The success and failure checks are independent, so a result of any other ApiResult
            // type is silently ignored for this run.
            if (result is ApiResult.Success) {
                val data = result.data
                LogHelper.i("User heartbeat sync success: $data",tag = "Network")
                LiveDataHub.postHeartbeat(data)
            }
            if (result is ApiResult.Failure) {
                LogHelper.i("User heartbeat sync failed: code=${result.code}, msg=${result.msg}",tag = "Network")
                LiveDataHub.postError("sync_user_data",ErrorModel(result.code,result.msg))
            }
        }
        // The key is recorded after scheduling so stopUserDataSync and logout can find and remove
        // it.
        ContextProvider.sessionState.scheduledTasks.add("sync_user_data")
    }

    /**
     * 重置未读消息数
     */
    private fun resetUnreadCounts() {
        // Clears the session totals and also each floating message's own count, so no stale badge
        // survives a stop.
        ContextProvider.sessionState.unreadMsgCount = 0

        ContextProvider.sessionState.unreadNoticeCount = 0

        for (item in ContextProvider.sessionState.floatWindows){
            item.unreadMsgCount = 0
        }
    }

    /**
     * 登录成功后
     */
    fun onLoginSuccess(userModel: UserModel){

        // The callback gets code 0 before anything is saved; if no callback is registered the
        // notification is skipped and login handling still continues.
        val loginCallback = ContextProvider.callback
        // 通知登录成功
        loginCallback?.onLoginFinished(0, userModel.getCallbackInfo())

        // With updateSession left true, the session gets the current user synchronously here,
        // which the sync tasks started below rely on when they check for a current user.
        saveUser(userModel)



        // Only "current_user" is written; edit applies the change asynchronously once the block
        // ends.
        val sp = ContextProvider.context.getSharedPreferences(
            "bingoSdkSetting", Context.MODE_PRIVATE
        )
        sp.edit {
            val pairs = mutableListOf(
                "current_user" to userModel.userName
            )

            for (pair in pairs) {
                putString(pair.first, pair.second)
            }
        }

        // 开启用户数据同步
        startUserDataSync()

        // 开启浮窗消息同步
        startFloatingMsgSync()

        // 上报登录事件
        reportLoginEvent(userModel)
    }


    /**
     * 启动日志上报任务
     */
    fun startLogReport() {
        // Unlike the sync tasks, this one never checks for a current user and is left running by
        // stopAllSync; only logout's cancelAll stops it.
        PollingManager.registerTask("log_event_report", 60L) {
            // 查询是否有待上传的日志
            val logs = LogRepository.queryLogs(
                System.currentTimeMillis(), 30
            ).firstOrNull()

            if (logs.isNullOrEmpty()) {
                LogHelper.i("No logs to report, skipping log report",tag = "Network")
                return@registerTask
            }
            LogHelper.i("Found ${logs.size} logs to report",tag = "Network")
            // 有日志，上报
            val context = ContextProvider.context
            val result = AccountApi().reportLogs(context, logs)
            if (result is ApiResult.Success) {
                val data = result.data
                LogHelper.i("Log report success",tag = "Network")
                // The same batch that was uploaded is handed on, so the handler knows exactly
                // which logs the server accepted.
                LiveDataHub.postServiceList(logs)
            }
            if (result is ApiResult.Failure) {
                LogHelper.i("Log report failed: code=${result.code}, msg=${result.msg}",tag = "Network")
                LiveDataHub.postError("log_event_report",ErrorModel(result.code,result.msg))
            }
        }
        ContextProvider.sessionState.scheduledTasks.add("log_event_report")
    }


    /**
     * 开启用户浮窗消息同步任务
     */
    fun startFloatingMsgSync() {
        // Uses the same interval rule as the heartbeat task, for example 5 minutes gives 300.
        val heartInterval = ContextProvider.sessionState.game?.heartInterval ?: 5L
        // 按心跳间隔(分钟)同步
        PollingManager.registerTask("sync_floating_msg", heartInterval * 60) {
            // 检查当前用户是否存在
            if (ContextProvider.sessionState.user == null){
                LogHelper.i("No current user, skipping floating view msg sync",tag = "Network")
                PollingManager.unregisterTask("sync_floating_msg")
                return@registerTask
            }
            // 同步浮窗消息数据
            val context = ContextProvider.context
            val result = AccountApi().getUnreadMsgCount(context, heartInterval)
            if (result is ApiResult.Success) {
                val data = result.data
                LogHelper.i("Floating view msg sync success: $data",tag = "Network")
                LiveDataHub.postMessages(data)
            }
            if (result is ApiResult.Failure) {
                // Failures of this task are logged at error level, while the other tasks log
                // failures at info level.
                LogHelper.e("Floating view msg sync failed: code=${result.code}, msg=${result.msg}",tag = "Network")
                LiveDataHub.postError("sync_floating_msg",ErrorModel(result.code,result.msg))
            }
        }
        ContextProvider.sessionState.scheduledTasks.add("sync_floating_msg")
    }

    /**
     *  启动联系客服消息同步任务
     */
    fun startCustomerServiceSync() {
        // 每分钟同步一次
        PollingManager.registerTask("sync_customer_service", 60) {
            // 检查当前用户是否存在
            if (ContextProvider.sessionState.user == null){
                // This task uses a fixed interval of 60 and does not read heartInterval from the
                // game config.
                LogHelper.i("No current user, skipping customer msg sync")
                PollingManager.unregisterTask("sync_customer_service")
                return@registerTask
            }
            // 同步客服消息数据
            val context = ContextProvider.context
            val result = AccountApi().sendHeartbeat(context, 1L)
            if (result is ApiResult.Success) {
                val data = result.data
                LogHelper.i("Customer  msg sync success: $data")
                LiveDataHub.postCustomerServiceMessage(data)
            }
            if (result is ApiResult.Failure) {
                LogHelper.i("Customer msg sync failed: code=${result.code}, msg=${result.msg}")
                LiveDataHub.postError("sync_customer_service",ErrorModel(result.code,result.msg))
            }
        }
        ContextProvider.sessionState.scheduledTasks.add("sync_customer_service")
    }


    /**
     *  停止浮窗消息同步任务
     */
    fun stopFloatingMsgSync() {
        // Cancelling and removing the key together keeps syncKeys matching the tasks that are
        // actually scheduled.
        PollingManager.unregisterTask("sync_floating_msg")
        ContextProvider.sessionState.scheduledTasks.remove("sync_floating_msg")
    }

    /**
     *  停止客服消息同步任务
     */
    fun stopCustomerServiceSync() {
        PollingManager.unregisterTask("sync_customer_service")
        ContextProvider.sessionState.scheduledTasks.remove("sync_customer_service")
    }

    /**
     *  停止用户数据同步任务
     */
    fun stopUserDataSync() {
        PollingManager.unregisterTask("sync_user_data")
        ContextProvider.sessionState.scheduledTasks.remove("sync_user_data")
    }

    /**
     *  停止所有同步任务
     */
    fun stopAllSync() {
        // Stops the three sync tasks and clears unread counts but leaves log_event_report running.
        stopUserDataSync()
        stopFloatingMsgSync()
        stopCustomerServiceSync()
        resetUnreadCounts()
    }

    /**
     * Cancels every scheduled task, including the log report, and empties syncKeys, but does not
     * clear the session's current user or token itself.
     */
    fun logout(){
        // 注销时，停止所有后台任务
        PollingManager.stopAllTasks()

        ContextProvider.sessionState.scheduledTasks.clear()

        // The cache reset runs on the main thread inside the session scope, so logout returns
        // before it finishes.
        ContextProvider.sessionState.scope.launch(Dispatchers.Main) {
            LiveDataHub.initialize(ContextProvider.context)
        }
    }


    fun saveUser(model: UserModel,updateSession: Boolean = true){
        // Without a database nothing happens at all, not even the immediate session update.
        val db = ContextProvider.sessionState.database ?: return
        //1. 先立即更新 session.currentUser 为未加密版本
        if (updateSession) {
            LogHelper.i("Update session.appCache.currentUser immediately")
            // Until the coroutine below finishes, the session holds the model with its password in
            // its original form.
            ContextProvider.sessionState.user = model
            // 同时更新token
            ContextProvider.sessionState.accessToken = model.token
        }
        // The call returns as soon as this is launched, so callers cannot assume the database
        // write or the encrypted session update has happened yet.
        ContextProvider.sessionState.scope.launch {
            //2. 在协程中处理加密逻辑
            var encryptedModel = model
            val password = model.password
            // 如果密码不为空,需要进行加密处理 sha256加密 -> keystore加密
            if (!password.isNullOrEmpty()) {
                // 获取加密类型
                val ppt = model.passwordEncryptedType
                // 密码未加密,开始加密
                if (ppt == PasswordEncryptedType.NONE.value){
                    // A NONE-type password is hashed with the model's salt, then
                    // keystore-encrypted; an SHA256-type one is only keystore-encrypted; any other
                    // type is stored unchanged. A null or empty password skips all of this.
                    LogHelper.i("密码未加密,开始加密")
                    // Hashing runs on Default because it is CPU work, and the keystore step runs
                    // on IO.
                    val hashedPassword = withContext(Dispatchers.Default) {
                        // sha256加密
                        PasswordHasher.hashPassword(password, model.salt)
                    }
                    // 进行keystore加密
                    encryptedModel = withContext(Dispatchers.IO) {
                        // keystore加密
                        encryptUserPassword(hashedPassword,model)
                    }
                }else if(ppt == PasswordEncryptedType.SHA256.value){
                    LogHelper.i("密码已sha256加密,开始keystore加密")
                    encryptedModel = withContext(Dispatchers.IO) {
                        // keystore加密
                        encryptUserPassword(password,model)
                    }
                }else{
                    LogHelper.i("密码已是keystore加密,无需再次加密")
                }
            }

            //3. 切回Main线程更新 session

            if (updateSession){
                // The session is updated again on Main with the encrypted model, replacing the
                // plain one set earlier.
                withContext(Dispatchers.Main) {
                    LogHelper.i("Update session.appCache.currentUser with encrypted model")
                    ContextProvider.sessionState.user = encryptedModel
                    ContextProvider.sessionState.accessToken = encryptedModel.token
                }
            }

            //4. 保存到数据库
            db.userDao().upsertUser(encryptedModel)
        }
    }

    /**
     * 对用户密码进行keystore加密
     */
    fun encryptUserPassword(hashedPassword: String, userModel: UserModel): UserModel {
        val context = ContextProvider.context
        // On success the cipher's IV and mode are kept with the password, which decrypting needs.
        return when(val result = KeystoreCrypto.encrypt(context, hashedPassword)) {
            is KeystoreCrypto.CryptoResult.Success -> {
                LogHelper.i("Keystore加密成功")
                val updatedModel = userModel.copy(
                    password = result.encrypted,
                    passwordEncryptedType = PasswordEncryptedType.KEYSTORE.value,
                    iv = result.iv,  // 存储IV
                    mode = result.mode.name
                )
                updatedModel
            }
            is KeystoreCrypto.CryptoResult.Failure -> {
                // On failure the hashed password is kept with type SHA256 and the original salt,
                // so a later saveUser of this model retries keystore encryption through the SHA256
                // branch.
                LogHelper.e("Keystore加密失败: ${result.msg}")
                LogHelper.i("回退到sha256加密")
                // 加密失败，仍然使用SHA-256哈希后的密码
                val updatedModel = userModel.copy(
                    password = hashedPassword,
                    passwordEncryptedType = PasswordEncryptedType.SHA256.value
                )
                updatedModel
            }
        }
    }

    /**
     * 清除/重置指定用户的加密密码
     */
    fun clearUserPassword(userName: String) {
        // Without a database the call only logs and returns.
        val db = ContextProvider.sessionState.database
        if (db == null) {
            LogHelper.i("Database is not initialized, cannot clear user password")
            return
        }

        // The lookup and write run in the session scope; the session's current user is left
        // untouched, even when it is the same user.
        ContextProvider.sessionState.scope.launch {
            // 查询用户
            val user = db.userDao().findByUserName(userName)
            // An unknown user name only produces a log line and nothing is written.
            if (user == null) {
                LogHelper.i("No user found with userName: $userName")
                return@launch
            }

            // 清除密码相关字段
            val clearedUser = user.copy(
                password = null,
                passwordEncryptedType = PasswordEncryptedType.NONE.value,
                iv = null,
                mode = null
            )

            // 保存到数据库
            db.userDao().upsertUser(clearedUser)
            LogHelper.i("User password cleared for userName: $userName")
        }
    }
}
