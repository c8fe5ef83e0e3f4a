/*
 * Drives account sign-in and third-party binding for a login screen by running each AccountApi
 * call on Dispatchers.IO inside viewModelScope and turning its ApiResult into a posted value.
 * Quick registration reports through plain LiveData. The Google, Facebook and account logins
 * report through the user and error event channels, and bindings report through bindThirdLiveData.
 * Server failures from every request except quick registration land on the shared errorEvent, and
 * Special results are only logged, except at the salt step. Account login picks one path from the
 * token and the password encryption type, and only the plain-password path fetches a salt and
 * hashes before calling the server.
 */
package cn.lanrivio.sdk.login_viewmodel

import android.content.Context
import android.text.TextUtils
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.lanrivio.sdk.R
import cn.lanrivio.sdk.ads.KeystoreCrypto
import cn.lanrivio.sdk.account.AccountApi
import cn.lanrivio.sdk.crypto.PasswordHasher
import cn.lanrivio.sdk.model.BindThirdModel
import cn.lanrivio.sdk.model.ErrorModel
import cn.lanrivio.sdk.model.PasswordEncryptedType
import cn.lanrivio.sdk.model.UserModel
import cn.lanrivio.sdk.network.ApiResult
import cn.lanrivio.sdk.livedata.EventLiveData
import cn.lanrivio.sdk.util.LogHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoginViewModel : ViewModel() {
    /**
     * One AccountApi per view model instance, and every request method below goes through it.
     */
    private val repository = AccountApi()

    // 快速注册返回
    private val errorLiveData = MutableLiveData<ErrorModel>()
    /**
     * Only quickRegister fills this, while the login methods post to userEvent instead, so a
     * screen observing this sees only registrations.
     */
    private val userLiveData = MutableLiveData<UserModel>()

    // 事件 LiveData：登录失败 / 登录成功
    private val errorEvent = EventLiveData<Any>()
    /**
     * Both event channels are typed Any, yet userEvent receives login result data and errorEvent
     * receives ErrorModel, so observers must cast what they get.
     */
    private val userEvent = EventLiveData<Any>()

    // 绑定第三方账号返回
    private val bindThirdLiveData = MutableLiveData<BindThirdModel>()

    // Private MutableStateFlow to hold the list of UserModel
    private val accountsFlow = MutableStateFlow<List<UserModel>>(emptyList())
    // Private MutableStateFlow to hold the list of UserModel
    private val recentAccountsFlow = MutableStateFlow<List<UserModel>>(emptyList())

    // 将账户列表与最近使用的账户列表合并
    val combinedAccounts = accountsFlow.combine(recentAccountsFlow) { accounts, recentAccounts ->
        accounts + recentAccounts
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // 快速注册返回
    fun quickRegister(context: Context) {
        // The coroutine is cancelled with the view model, so a registration that finishes after
        // the screen is cleared posts nothing.
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) {
                repository.registerRapid(context)
            }
            when (result) {
                is ApiResult.Success -> {
                    // postValue 会切换到主线程更新
                    userLiveData.postValue(result.data)
                }
                is ApiResult.Failure -> {
                    // The Failure code and msg are copied as they are into an ErrorModel on the
                    // registration-only error LiveData, not on errorEvent.
                    errorLiveData.postValue(ErrorModel(result.code, result.msg))
                }
                is ApiResult.Special -> {
                    // A Special result posts nothing, so observers of both registration LiveData
                    // get no answer for this request.
                    LogHelper.i("Quick register Special code: ${result.code}, ${result.msg}")
                }
            }
        }
    }

    /**
     * Hands the Google idToken and nonce to googleLogin, and a success or failure lands on
     * userEvent or errorEvent exactly as in account login.
     */
    fun loginWithGoogle(context: Context, idToken: String, nonce: String) {
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) {
                repository.googleLogin(context, idToken, nonce)
            }
            when (result) {
                is ApiResult.Success -> {
                    userEvent.postValue(result.data)
                }
                is ApiResult.Failure -> {
                    errorEvent.postValue(ErrorModel(result.code, result.msg))
                }
                is ApiResult.Special -> {
                    LogHelper.i("Special result code: ${result.code}, ${result.msg}")
                }
            }
        }
    }

    //当登录使用用户名时的登录方法
    fun loginWithFacebook(context: Context, userId: String, token: String) {
        // Sends the Facebook user id and token to facebookLogin, and the outcome takes the same
        // three routes as loginWithGoogle.
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) {
                repository.facebookLogin(context, userId, token)
            }
            when (result) {
                is ApiResult.Success -> {
                    userEvent.postValue(result.data)
                }
                is ApiResult.Failure -> {
                    errorEvent.postValue(ErrorModel(result.code, result.msg))
                }
                is ApiResult.Special -> {
                    LogHelper.i("Special result code: ${result.code}, ${result.msg}")
                }
            }
        }
    }

    /**
     * Appends with no duplicate check, and assigning a new list makes the StateFlow emit;
     * combinedAccounts then yields this list followed by the recent list, so accounts [A, B] and
     * recent [B] give [A, B, B].
     */
    fun addAccount(account: UserModel) {
        accountsFlow.value = accountsFlow.value + account
    }

    /**
     * Follows the same append rule as addAccount, and recent entries always come after the added
     * accounts in combinedAccounts, which starts from an empty list and keeps collecting for 5
     * seconds after its last collector leaves.
     */
    fun addRecentAccount(account: UserModel) {
        recentAccountsFlow.value = recentAccountsFlow.value + account
    }

    /**
     * 通用登录方法，支持多种登录方式（根据传入的参数动态调用）
     *
     * @param context       上下文对象，用于访问系统服务或资源
     * @param account       账号
     * @param password      登录密码
     * @param token         非空时直接使用 token 登录，否则为空字符串
     * @param passwordEncryptedType 密码的加密类型
     *                         - NONE：未加密
     *                         - KEYSTORE：使用 Keystore 加密
     *                         - SHA256：使用 SHA-256 哈希
     * @param iv              如果密码是 KEYSTORE 加密，传入初始化向量，否则为 null
     * @param mode            如果密码是 KEYSTORE 加密，传入加密模式，否则为 null
     */
    fun accountLogin(
        context: Context,
        account: String,
        password: String,
        token: String,
        passwordEncryptedType: PasswordEncryptedType,
        iv: String?,
        mode: KeystoreCrypto.CipherMode?
    ) {
        // Logs the account, type, iv and mode, but not the password.
        LogHelper.i("accountLogin: account=$account, passwordEncryptedType=$passwordEncryptedType, iv=$iv, mode=$mode")
        // TextUtils.isEmpty is true only for "" here since token is non-null, so any non-empty
        // token wins and the password and encryption type are ignored.
        if (!TextUtils.isEmpty(token)) {
            // 传入 token 时直接用 token 登录
            viewModelScope.launch {
                val result = runCatching {
                    withContext(Dispatchers.IO) {
                        // The password goes as an empty string alongside the token.
                        repository.accountLogin(context, account, "", token)
                    }
                }.getOrElse {
                    // Any exception from the call becomes code -1 with the exception message, or
                    // "Unknown error" when the exception has none.
                    errorEvent.postValue(ErrorModel(-1, it.message ?: "Unknown error"))
                    return@launch
                }
                when (result) {
                    is ApiResult.Success -> userEvent.postValue(result.data)
                    is ApiResult.Failure -> errorEvent.postValue(ErrorModel(result.code, result.msg))
                    is ApiResult.Special -> LogHelper.i("Special result code: ${result.code}, ${result.msg}")
                }
            }
            // Returning here keeps the password branches from running for a token login, so from
            // here on token is always "" and is passed along as such.
            return
        }

        // ==== 密码登录分支 ====
        when (passwordEncryptedType) {
            PasswordEncryptedType.NONE -> {
                viewModelScope.launch {
                    // 1. 获取 salt（IO）
                    val saltResult = runCatching {
                        withContext(Dispatchers.IO) {
                            // Only the NONE path asks the server for a per-account salt, and an
                            // exception here maps to code -2001 with -1 as the string's format
                            // argument.
                            repository.getSalt(context, account)
                        }
                    }.getOrElse {
                        // salt 请求异常
                        errorEvent.postValue(
                            ErrorModel(
                                -2001,
                                context.getString(R.string.text_bingo_password_decrypt_error, -1)
                            )
                        )
                        return@launch
                    }

                    // 2. 解析 salt 结果
                    val salt: String
                    when (saltResult) {
                        is ApiResult.Success -> {
                            salt = saltResult.data
                        }
                        is ApiResult.Failure -> {
                            // 后端返回失败码
                            errorEvent.postValue(ErrorModel(saltResult.code, saltResult.msg))
                            return@launch
                        }
                        else -> {
                            // A Special salt result is treated like a thrown one: it gets code
                            // -2001 with format argument -1 and is not logged.
                            errorEvent.postValue(
                                ErrorModel(
                                    -2001,
                                    context.getString(R.string.text_bingo_password_decrypt_error, -1)
                                )
                            )
                            return@launch
                        }
                    }

                    // 3. 哈希 + 登录（IO）
                    val loginResult = runCatching {
                        // Hashing runs before the switch to IO, so it executes on viewModelScope's
                        // main dispatcher; an exception from it or from the login call gives -2001
                        // with argument 1, which is the only thing setting it apart from the
                        // salt-stage -2001.
                        val hash = PasswordHasher.hashPassword(password, salt)
                        withContext(Dispatchers.IO) {
                            repository.accountLogin(
                                context = context,
                                userName = account,
                                password = hash,
                                token = token
                            )
                        }
                    }.getOrElse {
                        // Hash 或登录调用抛异常
                        errorEvent.postValue(
                            ErrorModel(
                                -2001,
                                context.getString(R.string.text_bingo_password_decrypt_error, 1)
                            )
                        )
                        return@launch
                    }

                    // 4. 解析登录结果
                    when (loginResult) {
                        is ApiResult.Success -> {
                            // The data class copy returns a new model carrying the raw password
                            // that was passed in rather than the server's value, and the fetched
                            // salt is then set on that copy before it is posted.
                            val userModel = loginResult.data.copy(password = password)
                            userModel.salt = salt
                            userEvent.postValue(userModel)
                        }
                        is ApiResult.Failure ->
                            errorEvent.postValue(ErrorModel(loginResult.code, loginResult.msg))

                        is ApiResult.Special ->
                            LogHelper.i("Special result code: ${loginResult.code}, ${loginResult.msg}")
                    }
                }
            }

            PasswordEncryptedType.SHA256 -> {
                // SHA256 加密路径
                viewModelScope.launch {
                    val result = withContext(Dispatchers.IO) {
                        // The password is sent unchanged, with no salt request and no local
                        // hashing, and the success data is posted as returned, with no password or
                        // salt attached.
                        repository.accountLogin(
                            context = context,
                            userName = account,
                            password = password,
                            token = token
                        )
                    }
                    when (result) {
                        is ApiResult.Success -> userEvent.postValue(result.data)
                        is ApiResult.Failure -> errorEvent.postValue(ErrorModel(result.code, result.msg))
                        is ApiResult.Special -> LogHelper.i("Special result code: ${result.code}, ${result.msg}")
                    }
                }
            }

            PasswordEncryptedType.KEYSTORE -> {
                // KEYSTORE 分支：先解密密码，再登录
                viewModelScope.launch {
                    // Unlike the other branches, the decrypt runs with no runCatching and no
                    // switch to IO. A null iv or mode throws and is not turned into an errorEvent;
                    // a failed decrypt sends an empty password, which the server refuses.
                    val plainPassword = KeystoreCrypto.decrypt(context, password, iv!!, mode!!).orEmpty()
                    // The decrypted plain text goes to the server as the password, whereas the
                    // NONE path sends a salted hash.
                    val result = withContext(Dispatchers.IO) {
                        repository.accountLogin(
                            context = context,
                            userName = account,
                            password = plainPassword,
                            token = token
                        )
                    }
                    // As in the SHA256 branch, the posted model is the server data as returned.
                    when (result) {
                        is ApiResult.Success -> userEvent.postValue(result.data)
                        is ApiResult.Failure -> errorEvent.postValue(ErrorModel(result.code, result.msg))
                        is ApiResult.Special -> LogHelper.i("Special result code: ${result.code}, ${result.msg}")
                    }
                }
            }
        }
    }


    /**
     * 绑定第三方账号
     *
     * @param context     上下文对象
     * @param userId      用户 ID
     * @param idToken     第三方平台返回的 id_token
     */
    fun bindThirdAccount(
        context: Context,
        userId: String,
        idToken: String
    ) {
        // 启动协程任务
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) {
                // Binds through bindFacebook, passing idToken as tokenString, and the bound model
                // goes to bindThirdLiveData rather than to userEvent.
                repository.bindFacebook(
                    context = context,
                    userId = userId,
                    tokenString = idToken
                )
            }
            when (result) {
                // 成功：返回绑定信息
                is ApiResult.Success -> {
                    bindThirdLiveData.postValue(result.data)
                }
                // 失败：返回错误信息模型
                is ApiResult.Failure -> {
                    // Bind failures share errorEvent with the login methods, so an observer cannot
                    // tell from the ErrorModel alone which request failed.
                    errorEvent.postValue(ErrorModel(result.code, result.msg))
                }
                // 特殊结果
                is ApiResult.Special -> {
                    LogHelper.i("Special result code: ${result.code}, ${result.msg}")
                }
            }
        }
    }

    fun bindWithIdToken(
        context: Context,
        idToken: String,
        nonce: String
    ) {
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) {
                // Google binding sends the nonce along with the id token, and its results follow
                // the same routes as bindThirdAccount.
                repository.bindGoogle(
                    context = context,
                    idTokenString = idToken,
                    nonce = nonce
                )
            }
            when (result) {
                is ApiResult.Success -> {
                    bindThirdLiveData.postValue(result.data)
                }
                is ApiResult.Failure -> {
                    errorEvent.postValue(ErrorModel(result.code, result.msg))
                }
                is ApiResult.Special -> {
                    LogHelper.i("Special result code: ${result.code}, ${result.msg}")
                }
            }
        }
    }

    /**
     * These read-only views wrap the private holders, so only this class can post to them.
     */
    val errorLiveDataView: LiveData<ErrorModel> = errorLiveData
    val userLiveDataView: LiveData<UserModel> = userLiveData
    val errorEventView: LiveData<Any> = errorEvent
    val userEventView: LiveData<Any> = userEvent
    val bindThirdLiveDataView: LiveData<BindThirdModel> = bindThirdLiveData
}
