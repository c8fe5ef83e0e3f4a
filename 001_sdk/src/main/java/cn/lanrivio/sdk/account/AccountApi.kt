/*
 * Wraps the SDK's account, payment, event-reporting and heartbeat endpoints as suspend functions
 * that each return an ApiResult. Each function builds its parameters with RequestHelper and posts
 * them through HttpClient.post2. It then logs the reply in 2000-character slices, decrypts it when
 * flagged, stores it in the local log table if a request id came back, and decodes it with Moshi
 * into BaseModel of its payload type. Code 0 maps to success, -3003 to a forced logout with a
 * background dialog, and any other code to failure. The class holds no state of its own; all
 * shared state comes from ContextProvider.sessionState.
 */
package cn.lanrivio.sdk.account

import android.content.Context
import android.text.TextUtils
import androidx.fragment.app.FragmentActivity
import cn.lanrivio.sdk.R
import cn.lanrivio.sdk.BingoSdkCore
import cn.lanrivio.sdk.bean.RechargeOptions
import cn.lanrivio.sdk.bean.RoleEventOptions
import cn.lanrivio.sdk.bean.RoleEventType
import cn.lanrivio.sdk.endpoint.normalizeText
import cn.lanrivio.sdk.endpoint.trimOrEmpty
import cn.lanrivio.sdk.ads.MoshiProvider
import cn.lanrivio.sdk.innner.bean.PayOrder
import cn.lanrivio.sdk.innner.bean.PayResult
import cn.lanrivio.sdk.model.BaseModel
import cn.lanrivio.sdk.model.BindThirdModel
import cn.lanrivio.sdk.model.CustomerServiceModel
import cn.lanrivio.sdk.model.LocalLogModel
import cn.lanrivio.sdk.model.LogEventModel
import cn.lanrivio.sdk.model.ResetPasswordModel
import cn.lanrivio.sdk.model.UserHeartbeatModel
import cn.lanrivio.sdk.model.UserModel
import cn.lanrivio.sdk.model.UserMsgModel
import cn.lanrivio.sdk.network.ApiResult
import cn.lanrivio.sdk.network.ApiResult2
import cn.lanrivio.sdk.network.ApiException
import cn.lanrivio.sdk.network.HttpClient
import cn.lanrivio.sdk.network.RequestHelper
import cn.lanrivio.sdk.network.ResourceHelper
import cn.lanrivio.sdk.network.ResponseTypeResolver
import cn.lanrivio.sdk.network.ServerException
import cn.lanrivio.sdk.network.ShowActivityCoroutine
import cn.lanrivio.sdk.network.ShowSessionCoroutine
import cn.lanrivio.sdk.session2.ContextProvider
import cn.lanrivio.sdk.util.LogHelper
import com.android.billingclient.api.Purchase
import com.squareup.moshi.Types
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.reflect.jvm.javaType
import kotlin.reflect.typeOf
import org.json.JSONArray

/**
 * SDK账号相关接口实现
 */
class AccountApi {

    //<editor-fold desc="海外相关接口">

    /**
     * 重置密码（通过邮箱）
     */
    suspend fun resetPasswordByEmail(context: Context, email: String, code: String, password: String): ApiResult<ResetPasswordModel> {
        // Starts as null and is assigned in every branch of the when below; the non-null assertion
        // at the return relies on that.
        var apiResult: ApiResult<ResetPasswordModel>? = null
        // The relative path goes through normalizeText once, and that same result is both logged
        // and posted.
        val url = "/game-app-server-api/api/v1/account/oversea/model/user/updatePasswordFromEmail".normalizeText()
        // buildParams(context, true, true) supplies the common request fields, and the apply block
        // adds the email, the verification code and the new password to them.
        val params = RequestHelper.buildCommonParams(context, true, true).apply {
            put("email", email)
            put("code", code)
            put("password", password)
        }
        LogHelper.i("请求地址: $url", tag = "Network")
        // Suspends until the POST finishes. The result is either Success carrying the raw body
        // and an encryption flag, or Error carrying the exception. Both carry the url and
        // request id used for local logging.
        val apiResult2 = HttpClient.post2(url, params, headers = RequestHelper.requestHeaders())
        // A new ResourceHelper is made per call. It supplies the empty-data message and the
        // localized context that every fallback string below is read from.
        val resourceHelper = ResourceHelper()
        val dataEmptyMsg = resourceHelper.getEmptyDataText()
        val resourceContext = resourceHelper.getDisplayContext()
        // Two outcomes are handled: a body that still has to be decoded and checked, or a failure
        // before any usable body arrived.
        when (apiResult2) {
            is ApiResult2.Success -> {
                var data = apiResult2.data
                LogHelper.i("请求结果 ↓ ↓ ↓ ↓ ↓ ↓ ↓ ↓ :\n", tag = "Network")
                LogHelper.i("url: ${apiResult2.url}\n", tag = "Network")
                // Logs the body in slices of at most 2000 characters. A 4500-character body is
                // logged as [0,2000), [2000,4000) and [4000,4500); minOf keeps the last slice
                // inside the string. An empty body logs nothing between the two markers.
                var count = 0
                while (count < data.length) {
                    val endIndex = minOf(count + 2000, data.length)
                    LogHelper.i(data.substring(count, endIndex), tag = "Network")
                    count += 2000
                }
                LogHelper.i("请求结果 ↑ ↑ ↑ ↑ ↑ ↑ ↑ ↑ :\n", tag = "Network")
                //如果加密，进行解密
                if (apiResult2.encrypted) {
                    // The reassigned data is what both the local log insert and the Moshi parse
                    // below read, so decryption has to come before them.
                    data = RequestHelper.decryptResponse(data)
                    LogHelper.i("解密后的data: $data", tag = "Network")
                }
                //存在请求ID时，保存本地响应信息
                val requestId = apiResult2.requestId
                // Only a non-null, non-empty request id produces a row, and that row keeps the
                // decrypted body under the id.
                if (requestId.isNullOrEmpty().not()) {
                    val localLogModel = LocalLogModel(
                        requestId = requestId,
                        responseParams = data
                    )
                    ContextProvider.sessionState.globalViewModel.postLog(localLogModel)
                }
                // Builds the type BaseModel<ResetPasswordModel> at runtime. typeOf gives the
                // Kotlin type, ResponseTypeResolver adjusts its Java form, and
                // Types.newParameterizedType wraps it in BaseModel so the adapter knows the
                // payload class.
                var baseModel: BaseModel<ResetPasswordModel>? = try {
                    var javaType = ResponseTypeResolver().resolve(typeOf<ResetPasswordModel>().javaType)
                    var newParameterizedType = Types.newParameterizedType(BaseModel::class.java, javaType)
                    // fromJson returns null for a literal JSON null. Any exception from building
                    // the adapter or reading malformed JSON is caught below, so both cases end in
                    // the baseModel == null branch.
                    MoshiProvider.moshi.adapter<BaseModel<ResetPasswordModel>?>(newParameterizedType).fromJson(data)
                            as? BaseModel<ResetPasswordModel>
                } catch (exception: Exception) {
                    // The parse error is only logged; the caller receives the generic
                    // invalid-response text, not the exception message.
                    LogHelper.e("Response convert error: ${exception.message}", tag = "Network")
                    null
                }
                // Code 1 marks a body that could not be decoded. A missing payload further down
                // gets the same code, so callers can tell the two apart only by the message.
                if (baseModel == null) {
                    apiResult = ApiResult.Failure(
                        code = 1, msg =
                        resourceContext.getString(R.string.text_bingo_response_invalid)
                    )
                } else {
                    // The server code decides the outcome: 0 means success, -3003 starts the
                    // forced logout, and any other value becomes a failure carrying the server's
                    // code and message.
                    when {
                        baseModel.code == 0 -> {
                            val data = baseModel.data
                            // Code 0 alone is not enough. A null payload becomes ApiFailure(1,
                            // emptyDataText), so ApiSuccess here always carries a non-null
                            // ResetPasswordModel.
                            apiResult = if (data == null) {
                                ApiResult.Failure(
                                    code = 1,
                                    msg = dataEmptyMsg
                                )
                            } else {
                                ApiResult.Success(data)
                            }
                        }
                        // forceLogout runs before the activity check and whatever that check
                        // finds, so the session is ended even when no dialog can be shown.
                        baseModel.code == -3003 -> {
                            BingoSdkCore.getInstance().forceLogout()
                            // The weak reference may already be cleared. When it holds an
                            // activity, that activity must be a FragmentActivity, or this cast
                            // throws ClassCastException.
                            val strongRef = ContextProvider.sessionState.activityRef.get() as FragmentActivity?
                            if (strongRef != null) {
                                // The server message comes first, then the default force-logout
                                // text; this msg is the text handed to the dialog.
                                val msg = baseModel.msg ?: resourceContext.getString(
                                    R.string.text_bingo_force_logout_default_msg
                                )
                                // When ContextProvider reports a force-logout dialog already on screen,
                                // no second dialog is launched. The call still returns
                                // LogoutResult with the same msg.
                                if (ContextProvider.sessionState.forceOffline) {
                                    LogHelper.i("强制下线弹窗已经显示,不再重复显示")
                                    apiResult = ApiResult.Special(baseModel.code, msg)
                                } else {
                                    // The dialog runs on the main dispatcher in ContextProvider's
                                    // scope, detached from this call. The function returns at once
                                    // and does not wait for the user.
                                    ContextProvider.sessionState.scope.launch(Dispatchers.Main) {
                                        ShowActivityCoroutine.invokeFromScope(strongRef, msg)
                                    }
                                    // Unlike the already-shown branch, a null server msg falls
                                    // back to the special empty text here. So the message in
                                    // LogoutResult depends on which branch ran.
                                    apiResult = ApiResult.Special(
                                        baseModel.code, baseModel.msg
                                            ?: resourceContext.getString(
                                                R.string.text_bingo_special_empty_msg
                                            )
                                    )
                                }
                            } else {
                                // With no live activity there is nothing to show a dialog on, so
                                // -3003 comes back as a plain ApiFailure, even though forceLogout
                                // has already run.
                                apiResult = ApiResult.Failure(
                                    code = baseModel.code,
                                    msg = baseModel.msg
                                        ?: resourceContext.getString(
                                            R.string.text_bingo_special_empty_msg
                                        )
                                )
                            }
                        }
                        else -> {
                            // Any other non-zero code, for example 1001, is passed to the caller
                            // unchanged, with the server message or the special empty text.
                            apiResult = ApiResult.Failure(
                                code = baseModel.code,
                                msg = baseModel.msg
                                    ?: resourceContext.getString(
                                        R.string.text_bingo_special_empty_msg
                                    )
                            )
                        }
                    }
                }

            }
            is ApiResult2.Error -> {
                val exception = apiResult2.exception
                // Turns the exception into a (code, message) pair. ServerException gives its HTTP
                // status and a localized description, and ApiException gives its own code
                // and message. Anything else gives -1 with its localized message or the
                // unknown-exception text.
                val (errorCode, errorMsg) = when (exception) {
                    is ServerException -> Pair(exception.httpCode, exception.describeError(resourceContext))
                    is ApiException -> Pair(exception.code, exception.msg.trimOrEmpty())
                    else -> Pair(
                        -1, exception.localizedMessage
                            ?: resourceContext.getString(R.string.text_bingo_unknow_exception)
                    )
                }
                val requestId = apiResult2.requestId
                // Rows on this path hold the url, error message and error code but no response
                // data, since no body was obtained.
                if (requestId.isNullOrEmpty().not()) {
                    val bingoLogModel = LocalLogModel(
                        requestId = requestId, url = apiResult2.url,
                        errorMsg = errorMsg,
                        errorCode = errorCode
                    )
                    ContextProvider.sessionState.globalViewModel.postLog(bingoLogModel)
                }
                // The transport code is passed on as-is, so the same code field that carries
                // server business codes on the success path can hold an HTTP status or -1 here.
                apiResult = ApiResult.Failure(
                    code = errorCode, msg = errorMsg
                )
            }
        }
        // Both outer branches assign apiResult; the assertion would throw NullPointerException
        // only if apiResult2 matched neither kind.
        return apiResult!!
    }

    /**
     * 发送重置密码验证码接口
     */
    suspend fun sendResetPasswordCode(context: Context, email: String): ApiResult<Boolean?> {
        // Requests a reset-password code for an email; the payload is decoded as a Boolean.
        var apiResult: ApiResult<Boolean?>? = null
        val url = "/game-app-server-api/api/v1/account/oversea/model/user/sendCodeFoundPassWord".normalizeText()
        // Only the email is added to the common fields returned by buildParams.
        val params = RequestHelper.buildCommonParams(context, true, true).apply {
            put("email", email)
        }
        LogHelper.i("请求地址: $url", tag = "Network")
        // Sends the RequestHelper request headers explicitly, as resetPasswordByEmail does.
        val apiResult2 = HttpClient.post2(url, params, headers = RequestHelper.requestHeaders())
        // No empty-data text is fetched, because a null payload is not treated as an error in this
        // function.
        val resourceHelper = ResourceHelper()
        val resourceContext = resourceHelper.getDisplayContext()
        when (apiResult2) {
            is ApiResult2.Success -> {
                var data = apiResult2.data
                LogHelper.i("请求结果 ↓ ↓ ↓ ↓ ↓ ↓ ↓ ↓ :\n", tag = "Network")
                LogHelper.i("url: ${apiResult2.url}\n", tag = "Network")
                var count = 0
                // Same 2000-character slicing as above: a 2001-character body gives one full slice
                // and a one-character tail.
                while (count < data.length) {
                    val endIndex = minOf(count + 2000, data.length)
                    LogHelper.i(data.substring(count, endIndex), tag = "Network")
                    count += 2000
                }
                LogHelper.i("请求结果 ↑ ↑ ↑ ↑ ↑ ↑ ↑ ↑ :\n", tag = "Network")
                //如果加密，进行解密
                if (apiResult2.encrypted) {
                    // Decryption again comes before the log insert and the parse, which both read
                    // the plain text.
                    data = RequestHelper.decryptResponse(data)
                    LogHelper.i("解密后的data: $data", tag = "Network")
                }
                //存在请求ID时，保存本地响应信息
                val requestId = apiResult2.requestId
                // A missing or empty request id skips the row; decoding continues either way.
                if (requestId.isNullOrEmpty().not()) {
                    val localLogModel = LocalLogModel(
                        requestId = requestId,
                        responseParams = data
                    )
                    ContextProvider.sessionState.globalViewModel.postLog(localLogModel)
                }
                // The payload type is Boolean, wrapped in BaseModel through the same resolver and
                // Types.newParameterizedType steps.
                var baseModel: BaseModel<Boolean>? = try {
                    var javaType = ResponseTypeResolver().resolve(typeOf<Boolean>().javaType)
                    var newParameterizedType = Types.newParameterizedType(BaseModel::class.java, javaType)
                    MoshiProvider.moshi.adapter<BaseModel<Boolean>?>(newParameterizedType).fromJson(data)
                            as? BaseModel<Boolean>
                } catch (exception: Exception) {
                    LogHelper.e("Response convert error: ${exception.message}", tag = "Network")
                    null
                }
                // An unreadable body yields code 1 with the invalid-response text.
                if (baseModel == null) {
                    apiResult = ApiResult.Failure(
                        code = 1, msg =
                        resourceContext.getString(R.string.text_bingo_response_invalid)
                    )
                } else {
                    when {
                        // Code 0 succeeds whatever the payload holds, so ApiSuccess may carry
                        // null; callers must not assume a Boolean is present.
                        baseModel.code == 0 -> {
                            val data = baseModel.data
                            apiResult = ApiResult.Success(data)
                        }
                        // As in every other -3003 branch, the logout happens before the check for
                        // an activity.
                        baseModel.code == -3003 -> {
                            BingoSdkCore.getInstance().forceLogout()
                            val strongRef = ContextProvider.sessionState.activityRef.get() as FragmentActivity?
                            if (strongRef != null) {
                                val msg = baseModel.msg ?: resourceContext.getString(
                                    R.string.text_bingo_force_logout_default_msg
                                )
                                // An already-visible dialog suppresses a new launch, and the
                                // already-shown branch falls back to the force-logout default
                                // text.
                                if (ContextProvider.sessionState.forceOffline) {
                                    LogHelper.i("强制下线弹窗已经显示,不再重复显示")
                                    apiResult = ApiResult.Special(baseModel.code, msg)
                                } else {
                                    // This launch passes no dispatcher, so ShowSessionCoroutine
                                    // starts on whatever dispatcher ContextProvider's scope carries.
                                    // The activity-dialog branches elsewhere in this class launch
                                    // on Dispatchers.Main.
                                    ContextProvider.sessionState.scope.launch {
                                        ShowSessionCoroutine.invokeFromScope(msg, strongRef)
                                    }
                                    // The returned LogoutResult does not wait for the session
                                    // dialog; its text falls back to the special empty message.
                                    apiResult = ApiResult.Special(
                                        baseModel.code, baseModel.msg
                                            ?: resourceContext.getString(
                                                R.string.text_bingo_special_empty_msg
                                            )
                                    )
                                }
                            } else {
                                // No activity means no dialog, and -3003 is reported as an
                                // ordinary ApiFailure.
                                apiResult = ApiResult.Failure(
                                    code = baseModel.code,
                                    msg = baseModel.msg
                                        ?: resourceContext.getString(
                                            R.string.text_bingo_special_empty_msg
                                        )
                                )
                            }
                        }
                        else -> {
                            // Codes other than 0 and -3003 are passed through with the server
                            // message or the special empty text.
                            apiResult = ApiResult.Failure(
                                code = baseModel.code,
                                msg = baseModel.msg
                                    ?: resourceContext.getString(
                                        R.string.text_bingo_special_empty_msg
                                    )
                            )
                        }
                    }
                }

            }
            is ApiResult2.Error -> {
                val exception = apiResult2.exception
                // ServerException yields its HTTP code, ApiException its own code, and any
                // other exception -1.
                val (errorCode, errorMsg) = when (exception) {
                    is ServerException -> Pair(exception.httpCode, exception.describeError(resourceContext))
                    is ApiException -> Pair(exception.code, exception.msg.trimOrEmpty())
                    else -> Pair(
                        -1, exception.localizedMessage
                            ?: resourceContext.getString(R.string.text_bingo_unknow_exception)
                    )
                }
                val requestId = apiResult2.requestId
                // An error row is stored only when the failed response still carried a request id.
                if (requestId.isNullOrEmpty().not()) {
                    val bingoLogModel = LocalLogModel(
                        requestId = requestId, url = apiResult2.url,
                        errorMsg = errorMsg,
                        errorCode = errorCode
                    )
                    ContextProvider.sessionState.globalViewModel.postLog(bingoLogModel)
                }
                apiResult = ApiResult.Failure(
                    code = errorCode, msg = errorMsg
                )
            }
        }
        // Non-null here because each branch above assigned a result.
        return apiResult!!
    }

    /**
     * 上报角色事件
     */
    suspend fun reportRoleEvent(context: Context, options: RoleEventOptions, type: RoleEventType): ApiResult<String?> {
        var apiResult: ApiResult<String?>? = null
        // Maps the role snapshot onto the server's short keys. String fields go through
        // trimOrEmpty, while roleLevel and balance are sent as their toString text, so a level of
        // 35 becomes "35".
        val params = RequestHelper.buildCommonParams(context, true, true).apply {
            put("dsId", options.serverId.trimOrEmpty())
            put("dsName", options.serverName.trimOrEmpty())
            put("drId", options.roleId.trimOrEmpty())
            put("drName", options.roleName.trimOrEmpty())
            put("drLevel", options.roleLevel.toString())
            // The device type is the same literal on every report, regardless of the context.
            put("deviceType", "Android")
            put("drBalance", options.balance.toString())
            put("drVip", options.vip.trimOrEmpty())
            put("dCountry", options.country.trimOrEmpty())
            put("dParty", options.party.trimOrEmpty())
            // roleCreateTime and roleLevelUpTime are put as they are, without trimOrEmpty or
            // toString.
            put("roleCtime", options.roleCreateTime)
            put("roleLevelTime", options.roleLevelUpTime)
            // The event id comes from the RoleEventType argument, so one function covers every
            // role event kind while options carries the role data.
            put("eId", type.eventId)
            put("dext", options.ext.trimOrEmpty())
        }
        // The path is built after the params here; neither depends on the other, so the order has
        // no effect.
        val url = "/game-app-server-api/api/v1/sys/log/save/event".normalizeText()
        LogHelper.i("请求地址: $url", tag = "Network")
        val apiResult2 = HttpClient.post2(url, params, headers = RequestHelper.requestHeaders())
        // Only the display context is taken from ResourceHelper. A null payload counts as success,
        // so no empty-data text is needed.
        val resourceContext = ResourceHelper().getDisplayContext()
        when (apiResult2) {
            is ApiResult2.Success -> {
                var data = apiResult2.data
                LogHelper.i("请求结果 ↓ ↓ ↓ ↓ ↓ ↓ ↓ ↓ :\n", tag = "Network")
                LogHelper.i("url: ${apiResult2.url}\n", tag = "Network")
                // Body logging in 2000-character slices, with the final slice cut at the body's
                // length.
                var count = 0
                while (count < data.length) {
                    val endIndex = minOf(count + 2000, data.length)
                    LogHelper.i(data.substring(count, endIndex), tag = "Network")
                    count += 2000
                }
                LogHelper.i("请求结果 ↑ ↑ ↑ ↑ ↑ ↑ ↑ ↑ :\n", tag = "Network")
                //如果加密，进行解密
                if (apiResult2.encrypted) {
                    // The decrypted text replaces data before it is stored and parsed.
                    data = RequestHelper.decryptResponse(data)
                    LogHelper.i("解密后的data: $data", tag = "Network")
                }
                //存在请求ID时，保存本地响应信息
                val requestId = apiResult2.requestId
                // The success row keys the decrypted body by request id, so the stored reply can
                // later be matched to its request.
                if (requestId.isNullOrEmpty().not()) {
                    val localLogModel = LocalLogModel(
                        requestId = requestId,
                        responseParams = data
                    )
                    ContextProvider.sessionState.globalViewModel.postLog(localLogModel)
                }
                // The payload is decoded as String and passed through ApiSuccess; nothing else in
                // this function reads it.
                var baseModel: BaseModel<String?>? = try {
                    var javaType = ResponseTypeResolver().resolve(typeOf<String>().javaType)
                    var newParameterizedType = Types.newParameterizedType(BaseModel::class.java, javaType)
                    MoshiProvider.moshi.adapter<BaseModel<String?>?>(newParameterizedType).fromJson(data)
                            as? BaseModel<String?>
                } catch (exception: Exception) {
                    LogHelper.e("Response convert error: ${exception.message}", tag = "Network")
                    null
                }
                // Undecodable or JSON-null bodies become failure code 1.
                if (baseModel == null) {
                    apiResult = ApiResult.Failure(
                        code = 1, msg =
                        resourceContext.getString(R.string.text_bingo_response_invalid)
                    )
                } else {
                    when {
                        // Code 0 gives ApiSuccess with whatever data arrived, null included.
                        baseModel.code == 0 -> {
                            val data = baseModel.data
                            apiResult = ApiResult.Success(data)
                        }
                        // A -3003 reply to an event report still ends the session through
                        // forceLogout.
                        baseModel.code == -3003 -> {
                            BingoSdkCore.getInstance().forceLogout()
                            val strongRef = ContextProvider.sessionState.activityRef.get() as FragmentActivity?
                            if (strongRef != null) {
                                val msg = baseModel.msg ?: resourceContext.getString(
                                    R.string.text_bingo_force_logout_default_msg
                                )
                                // The dialog flag on ContextProvider decides whether a new session
                                // dialog is started.
                                if (ContextProvider.sessionState.forceOffline) {
                                    LogHelper.i("强制下线弹窗已经显示,不再重复显示")
                                    apiResult = ApiResult.Special(baseModel.code, msg)
                                } else {
                                    // As in sendResetPasswordCode, the session dialog is launched
                                    // with no explicit dispatcher.
                                    ContextProvider.sessionState.scope.launch {
                                        ShowSessionCoroutine.invokeFromScope(msg, strongRef)
                                    }
                                    apiResult = ApiResult.Special(
                                        baseModel.code, baseModel.msg
                                            ?: resourceContext.getString(
                                                R.string.text_bingo_special_empty_msg
                                            )
                                    )
                                }
                            } else {
                                // Without an activity the logout code is returned as a failure
                                // rather than LogoutResult.
                                apiResult = ApiResult.Failure(
                                    code = baseModel.code,
                                    msg = baseModel.msg
                                        ?: resourceContext.getString(
                                            R.string.text_bingo_special_empty_msg
                                        )
                                )
                            }
                        }
                        else -> {
                            // The server's own code and message reach the caller unchanged.
                            apiResult = ApiResult.Failure(
                                code = baseModel.code,
                                msg = baseModel.msg
                                    ?: resourceContext.getString(
                                        R.string.text_bingo_special_empty_msg
                                    )
                            )
                        }
                    }
                }

            }
            is ApiResult2.Error -> {
                val exception = apiResult2.exception
                // Failures before a body was obtained keep the exception's code, or -1 for
                // unrecognized exception types.
                val (errorCode, errorMsg) = when (exception) {
                    is ServerException -> Pair(exception.httpCode, exception.describeError(resourceContext))
                    is ApiException -> Pair(exception.code, exception.msg.trimOrEmpty())
                    else -> Pair(
                        -1, exception.localizedMessage
                            ?: resourceContext.getString(R.string.text_bingo_unknow_exception)
                    )
                }
                val requestId = apiResult2.requestId
                // The error row holds the url and error details instead of a body.
                if (requestId.isNullOrEmpty().not()) {
                    val bingoLogModel = LocalLogModel(
                        requestId = requestId, url = apiResult2.url,
                        errorMsg = errorMsg,
                        errorCode = errorCode
                    )
                    ContextProvider.sessionState.globalViewModel.postLog(bingoLogModel)
                }
                // The caller cannot tell a transport failure from a server rejection except by the
                // code value.
                apiResult = ApiResult.Failure(
                    code = errorCode, msg = errorMsg
                )
            }
        }
        // Assigned on every path above.
        return apiResult!!
    }

    /**
     * 发送心跳消息
     */
    suspend fun sendHeartbeat(context: Context, timeInterval: Long): ApiResult<CustomerServiceModel> {
        var apiResult: ApiResult<CustomerServiceModel>? = null
        // Only timeInterval is added, and it is put as a Long rather than converted to text as
        // reportRoleEvent does with its numbers.
        val params = RequestHelper.buildCommonParams(context, true, true).apply {
            put("timeInterval", timeInterval)
        }
        // This path sits under a different service prefix from the other endpoints in this class.
        val url = "/gs-customer/api/user/heartbeat".normalizeText()
        LogHelper.i("请求地址: $url", tag = "Network")
        // post2 is called without a headers argument here, so HttpClient.post2's own default
        // applies instead of RequestHelper.requestHeaders().
        val apiResult2 = HttpClient.post2(url, params)
        val resourceHelper = ResourceHelper()
        // The empty-data text is needed because a heartbeat reply with code 0 but no payload is a
        // failure.
        val dataEmptyMsg = resourceHelper.getEmptyDataText()
        val resourceContext = resourceHelper.getDisplayContext()
        when (apiResult2) {
            is ApiResult2.Success -> {
                var data = apiResult2.data
                LogHelper.i("请求结果 ↓ ↓ ↓ ↓ ↓ ↓ ↓ ↓ :\n", tag = "Network")
                LogHelper.i("url: ${apiResult2.url}\n", tag = "Network")
                // Slices the logged body into 2000-character pieces.
                var count = 0
                while (count < data.length) {
                    val endIndex = minOf(count + 2000, data.length)
                    LogHelper.i(data.substring(count, endIndex), tag = "Network")
                    count += 2000
                }
                LogHelper.i("请求结果 ↑ ↑ ↑ ↑ ↑ ↑ ↑ ↑ :\n", tag = "Network")
                //如果加密，进行解密
                if (apiResult2.encrypted) {
                    // Encrypted heartbeat replies are decrypted before storing and parsing.
                    data = RequestHelper.decryptResponse(data)
                    LogHelper.i("解密后的data: $data", tag = "Network")
                }
                //存在请求ID时，保存本地响应信息
                val requestId = apiResult2.requestId
                // The request-id row is written before decoding, so even an unreadable reply is
                // kept locally.
                if (requestId.isNullOrEmpty().not()) {
                    val localLogModel = LocalLogModel(
                        requestId = requestId,
                        responseParams = data
                    )
                    ContextProvider.sessionState.globalViewModel.postLog(localLogModel)
                }
                // The heartbeat reply is decoded as CustomerServiceModel.
                var baseModel: BaseModel<CustomerServiceModel?>? = try {
                    var javaType = ResponseTypeResolver().resolve(typeOf<CustomerServiceModel>().javaType)
                    var newParameterizedType = Types.newParameterizedType(BaseModel::class.java, javaType)
                    MoshiProvider.moshi.adapter<BaseModel<CustomerServiceModel?>?>(newParameterizedType).fromJson(data)
                            as? BaseModel<CustomerServiceModel?>
                } catch (exception: Exception) {
                    LogHelper.e("Response convert error: ${exception.message}", tag = "Network")
                    null
                }
                // Parse failure or a JSON null body gives code 1 with the invalid-response text.
                if (baseModel == null) {
                    apiResult = ApiResult.Failure(
                        code = 1, msg =
                        resourceContext.getString(R.string.text_bingo_response_invalid)
                    )
                } else {
                    when {
                        baseModel.code == 0 -> {
                            val data = baseModel.data
                            // A null payload becomes ApiFailure(1, emptyDataText); only a present
                            // CustomerServiceModel reaches ApiSuccess.
                            apiResult = if (data == null) {
                                ApiResult.Failure(
                                    code = 1,
                                    msg = dataEmptyMsg
                                )
                            } else {
                                ApiResult.Success(data)
                            }
                        }
                        // A heartbeat can end the session too: -3003 calls forceLogout before
                        // anything else.
                        baseModel.code == -3003 -> {
                            BingoSdkCore.getInstance().forceLogout()
                            val strongRef = ContextProvider.sessionState.activityRef.get() as FragmentActivity?
                            if (strongRef != null) {
                                val msg = baseModel.msg ?: resourceContext.getString(
                                    R.string.text_bingo_force_logout_default_msg
                                )
                                // The flag check keeps repeated heartbeats that each get -3003
                                // from launching a dialog every time.
                                if (ContextProvider.sessionState.forceOffline) {
                                    LogHelper.i("强制下线弹窗已经显示,不再重复显示")
                                    apiResult = ApiResult.Special(baseModel.code, msg)
                                } else {
                                    // On this path the activity dialog runs on the main
                                    // dispatcher, rather than the session dialog used by the event
                                    // reports.
                                    ContextProvider.sessionState.scope.launch(Dispatchers.Main) {
                                        ShowActivityCoroutine.invokeFromScope(strongRef, msg)
                                    }
                                    apiResult = ApiResult.Special(
                                        baseModel.code, baseModel.msg
                                            ?: resourceContext.getString(
                                                R.string.text_bingo_special_empty_msg
                                            )
                                    )
                                }
                            } else {
                                // No activity: the caller gets -3003 as an ordinary failure.
                                apiResult = ApiResult.Failure(
                                    code = baseModel.code,
                                    msg = baseModel.msg
                                        ?: resourceContext.getString(
                                            R.string.text_bingo_special_empty_msg
                                        )
                                )
                            }
                        }
                        else -> {
                            // Other server codes go back with the server message or the special
                            // empty text.
                            apiResult = ApiResult.Failure(
                                code = baseModel.code,
                                msg = baseModel.msg
                                    ?: resourceContext.getString(
                                        R.string.text_bingo_special_empty_msg
                                    )
                            )
                        }
                    }
                }

            }
            is ApiResult2.Error -> {
                val exception = apiResult2.exception
                // The exception type selects the source of the error code and message.
                val (errorCode, errorMsg) = when (exception) {
                    is ServerException -> Pair(exception.httpCode, exception.describeError(resourceContext))
                    is ApiException -> Pair(exception.code, exception.msg.trimOrEmpty())
                    else -> Pair(
                        -1, exception.localizedMessage
                            ?: resourceContext.getString(R.string.text_bingo_unknow_exception)
                    )
                }
                val requestId = apiResult2.requestId
                // Rows are stored only when a request id is present.
                if (requestId.isNullOrEmpty().not()) {
                    val bingoLogModel = LocalLogModel(
                        requestId = requestId, url = apiResult2.url,
                        errorMsg = errorMsg,
                        errorCode = errorCode
                    )
                    ContextProvider.sessionState.globalViewModel.postLog(bingoLogModel)
                }
                // Transport errors come back as ApiFailure with the mapped pair.
                apiResult = ApiResult.Failure(
                    code = errorCode, msg = errorMsg
                )
            }
        }
        // Set on both outer paths.
        return apiResult!!
    }

    /**
     * 获取未读消息数量
     */
    suspend fun getUnreadMsgCount(context: Context, timeInterval: Long): ApiResult<List<UserMsgModel>> {
        var apiResult: ApiResult<List<UserMsgModel>>? = null
        // Sends the same single timeInterval field as the heartbeat; the reply is decoded as a
        // list of UserMsgModel, not as a number.
        val params = RequestHelper.buildCommonParams(context, true, true).apply {
            put("timeInterval", timeInterval)
        }
        val url = "/game-app-server-api/api/v1/account/user-new-msg/count".normalizeText()
        LogHelper.i("请求地址: $url", tag = "Network")
        // No explicit headers are passed, as in sendHeartbeat.
        val apiResult2 = HttpClient.post2(url, params)
        val resourceHelper = ResourceHelper()
        val dataEmptyMsg = resourceHelper.getEmptyDataText()
        val resourceContext = resourceHelper.getDisplayContext()
        when (apiResult2) {
            is ApiResult2.Success -> {
                var data = apiResult2.data
                LogHelper.i("请求结果 ↓ ↓ ↓ ↓ ↓ ↓ ↓ ↓ :\n", tag = "Network")
                LogHelper.i("url: ${apiResult2.url}\n", tag = "Network")
                // Chunked logging: a 6000-character reply logs exactly three 2000-character
                // slices.
                var count = 0
                while (count < data.length) {
                    val endIndex = minOf(count + 2000, data.length)
                    LogHelper.i(data.substring(count, endIndex), tag = "Network")
                    count += 2000
                }
                LogHelper.i("请求结果 ↑ ↑ ↑ ↑ ↑ ↑ ↑ ↑ :\n", tag = "Network")
                //如果加密，进行解密
                if (apiResult2.encrypted) {
                    // Decryption precedes storage and parsing.
                    data = RequestHelper.decryptResponse(data)
                    LogHelper.i("解密后的data: $data", tag = "Network")
                }
                //存在请求ID时，保存本地响应信息
                val requestId = apiResult2.requestId
                // The raw reply is stored under its request id when one is present.
                if (requestId.isNullOrEmpty().not()) {
                    val localLogModel = LocalLogModel(
                        requestId = requestId,
                        responseParams = data
                    )
                    ContextProvider.sessionState.globalViewModel.postLog(localLogModel)
                }
                // typeOf<List<UserMsgModel>> hands ResponseTypeResolver a parameterized List type,
                // and wrapping that gives BaseModel<List<UserMsgModel>>.
                var baseModel: BaseModel<List<UserMsgModel>>? = try {
                    var javaType = ResponseTypeResolver().resolve(typeOf<List<UserMsgModel>>().javaType)
                    var newParameterizedType = Types.newParameterizedType(BaseModel::class.java, javaType)
                    MoshiProvider.moshi.adapter<BaseModel<List<UserMsgModel>>?>(newParameterizedType).fromJson(data)
                            as? BaseModel<List<UserMsgModel>>
                } catch (exception: Exception) {
                    LogHelper.e("Response convert error: ${exception.message}", tag = "Network")
                    null
                }
                // A reply that cannot be read as this list shape fails with code 1.
                if (baseModel == null) {
                    apiResult = ApiResult.Failure(
                        code = 1, msg =
                        resourceContext.getString(R.string.text_bingo_response_invalid)
                    )
                } else {
                    when {
                        baseModel.code == 0 -> {
                            val data = baseModel.data
                            // A null data field fails with the empty-data text, but an empty JSON
                            // array decodes to an empty list and succeeds with zero entries.
                            apiResult = if (data == null) {
                                ApiResult.Failure(
                                    code = 1,
                                    msg = dataEmptyMsg
                                )
                            } else {
                                ApiResult.Success(data)
                            }
                        }
                        // -3003 logs the user out even on this message-list request.
                        baseModel.code == -3003 -> {
                            BingoSdkCore.getInstance().forceLogout()
                            val strongRef = ContextProvider.sessionState.activityRef.get() as FragmentActivity?
                            if (strongRef != null) {
                                val msg = baseModel.msg ?: resourceContext.getString(
                                    R.string.text_bingo_force_logout_default_msg
                                )
                                // A dialog already on screen means only LogoutResult is returned.
                                if (ContextProvider.sessionState.forceOffline) {
                                    LogHelper.i("强制下线弹窗已经显示,不再重复显示")
                                    apiResult = ApiResult.Special(baseModel.code, msg)
                                } else {
                                    // Otherwise the activity dialog is launched on the main
                                    // dispatcher and left running.
                                    ContextProvider.sessionState.scope.launch(Dispatchers.Main) {
                                        ShowActivityCoroutine.invokeFromScope(strongRef, msg)
                                    }
                                    apiResult = ApiResult.Special(
                                        baseModel.code, baseModel.msg
                                            ?: resourceContext.getString(
                                                R.string.text_bingo_special_empty_msg
                                            )
                                    )
                                }
                            } else {
                                // With no FragmentActivity to host a dialog, the code is returned
                                // as a failure.
                                apiResult = ApiResult.Failure(
                                    code = baseModel.code,
                                    msg = baseModel.msg
                                        ?: resourceContext.getString(
                                            R.string.text_bingo_special_empty_msg
                                        )
                                )
                            }
                        }
                        else -> {
                            // Other codes keep the server's value and message.
                            apiResult = ApiResult.Failure(
                                code = baseModel.code,
                                msg = baseModel.msg
                                    ?: resourceContext.getString(
                                        R.string.text_bingo_special_empty_msg
                                    )
                            )
                        }
                    }
                }

            }
            is ApiResult2.Error -> {
                val exception = apiResult2.exception
                // The exception mapping is the same three-way split used in every function here.
                val (errorCode, errorMsg) = when (exception) {
                    is ServerException -> Pair(exception.httpCode, exception.describeError(resourceContext))
                    is ApiException -> Pair(exception.code, exception.msg.trimOrEmpty())
                    else -> Pair(
                        -1, exception.localizedMessage
                            ?: resourceContext.getString(R.string.text_bingo_unknow_exception)
                    )
                }
                val requestId = apiResult2.requestId
                // Error details are stored only for identified requests.
                if (requestId.isNullOrEmpty().not()) {
                    val bingoLogModel = LocalLogModel(
                        requestId = requestId, url = apiResult2.url,
                        errorMsg = errorMsg,
                        errorCode = errorCode
                    )
                    ContextProvider.sessionState.globalViewModel.postLog(bingoLogModel)
                }
                // The caller receives the transport code and message.
                apiResult = ApiResult.Failure(
                    code = errorCode, msg = errorMsg
                )
            }
        }
        // Every path above has assigned a result.
        return apiResult!!
    }

    /**
     * 上报海外日志
     */
    suspend fun reportLogs(context: Context, list: List<LogEventModel>): ApiResult<String?> {
        var apiResult: ApiResult<String?>? = null
        // Logs only the number of entries, for example 12 for a batch of twelve events, not their
        // contents.
        LogHelper.i("Report log: ${list.size}条")
        // Uses buildBaseParams instead of the buildParams(context, true, true) call used by every
        // other function here.
        val params = RequestHelper.buildDefaultParams(context)
        // The list is serialized with Moshi and parsed back into a JSONArray, so logList is put as
        // a JSONArray rather than as the raw JSON text. An empty list becomes an empty array and
        // is still posted.
        val logJsonArray = JSONArray(MoshiProvider.moshi.adapter<List<LogEventModel>>(typeOf<List<LogEventModel>>().javaType).toJson(list))
        params.put("logList", logJsonArray)
        // The path is normalized the same way as the others.
        val url = "/game-app-server-api/api/v1/sys/log/save/dot/newVersion".normalizeText()
        LogHelper.i("请求地址: $url", tag = "Network")
        // Sends the RequestHelper headers explicitly.
        val apiResult2 = HttpClient.post2(url, params, headers = RequestHelper.requestHeaders())
        // A null payload is a success here, so only the display context is needed.
        val resourceContext = ResourceHelper().getDisplayContext()
        when (apiResult2) {
            is ApiResult2.Success -> {
                var data = apiResult2.data
                LogHelper.i("请求结果 ↓ ↓ ↓ ↓ ↓ ↓ ↓ ↓ :\n", tag = "Network")
                LogHelper.i("url: ${apiResult2.url}\n", tag = "Network")
                // Long replies are logged in 2000-character slices.
                var count = 0
                while (count < data.length) {
                    val endIndex = minOf(count + 2000, data.length)
                    LogHelper.i(data.substring(count, endIndex), tag = "Network")
                    count += 2000
                }
                LogHelper.i("请求结果 ↑ ↑ ↑ ↑ ↑ ↑ ↑ ↑ :\n", tag = "Network")
                //如果加密，进行解密
                if (apiResult2.encrypted) {
                    // Decrypt before storing and parsing.
                    data = RequestHelper.decryptResponse(data)
                    LogHelper.i("解密后的data: $data", tag = "Network")
                }
                //存在请求ID时，保存本地响应信息
                val requestId = apiResult2.requestId
                // The decrypted reply is stored when a request id came back.
                if (requestId.isNullOrEmpty().not()) {
                    val localLogModel = LocalLogModel(
                        requestId = requestId,
                        responseParams = data
                    )
                    ContextProvider.sessionState.globalViewModel.postLog(localLogModel)
                }
                // Decoded with typeOf<String?>; this is the only call that resolves a nullable
                // String type.
                var baseModel: BaseModel<String?>? = try {
                    var javaType = ResponseTypeResolver().resolve(typeOf<String?>().javaType)
                    var newParameterizedType = Types.newParameterizedType(BaseModel::class.java, javaType)
                    MoshiProvider.moshi.adapter<BaseModel<String?>?>(newParameterizedType).fromJson(data)
                            as? BaseModel<String?>
                } catch (exception: Exception) {
                    LogHelper.e("Response convert error: ${exception.message}", tag = "Network")
                    null
                }
                // An unreadable reply fails with code 1.
                if (baseModel == null) {
                    apiResult = ApiResult.Failure(
                        code = 1, msg =
                        resourceContext.getString(R.string.text_bingo_response_invalid)
                    )
                } else {
                    when {
                        // Success carries the data as-is, null included, so the caller cannot rely
                        // on a value.
                        baseModel.code == 0 -> {
                            val data = baseModel.data
                            apiResult = ApiResult.Success(data)
                        }
                        // A -3003 reply to a log upload still triggers forceLogout.
                        baseModel.code == -3003 -> {
                            BingoSdkCore.getInstance().forceLogout()
                            val strongRef = ContextProvider.sessionState.activityRef.get() as FragmentActivity?
                            if (strongRef != null) {
                                val msg = baseModel.msg ?: resourceContext.getString(
                                    R.string.text_bingo_force_logout_default_msg
                                )
                                // No new dialog is started while the flag says one is showing.
                                if (ContextProvider.sessionState.forceOffline) {
                                    LogHelper.i("强制下线弹窗已经显示,不再重复显示")
                                    apiResult = ApiResult.Special(baseModel.code, msg)
                                } else {
                                    // The session dialog is launched with no explicit dispatcher,
                                    // the same as in reportRoleEvent.
                                    ContextProvider.sessionState.scope.launch {
                                        ShowSessionCoroutine.invokeFromScope(msg, strongRef)
                                    }
                                    apiResult = ApiResult.Special(
                                        baseModel.code, baseModel.msg
                                            ?: resourceContext.getString(
                                                R.string.text_bingo_special_empty_msg
                                            )
                                    )
                                }
                            } else {
                                // With no activity, -3003 is reported as a failure.
                                apiResult = ApiResult.Failure(
                                    code = baseModel.code,
                                    msg = baseModel.msg
                                        ?: resourceContext.getString(
                                            R.string.text_bingo_special_empty_msg
                                        )
                                )
                            }
                        }
                        else -> {
                            // Other codes go back to the caller with their message.
                            apiResult = ApiResult.Failure(
                                code = baseModel.code,
                                msg = baseModel.msg
                                    ?: resourceContext.getString(
                                        R.string.text_bingo_special_empty_msg
                                    )
                            )
                        }
                    }
                }

            }
            is ApiResult2.Error -> {
                val exception = apiResult2.exception
                // Maps the exception to a code and message.
                val (errorCode, errorMsg) = when (exception) {
                    is ServerException -> Pair(exception.httpCode, exception.describeError(resourceContext))
                    is ApiException -> Pair(exception.code, exception.msg.trimOrEmpty())
                    else -> Pair(
                        -1, exception.localizedMessage
                            ?: resourceContext.getString(R.string.text_bingo_unknow_exception)
                    )
                }
                val requestId = apiResult2.requestId
                // The error row is keyed by request id when one exists.
                if (requestId.isNullOrEmpty().not()) {
                    val bingoLogModel = LocalLogModel(
                        requestId = requestId, url = apiResult2.url,
                        errorMsg = errorMsg,
                        errorCode = errorCode
                    )
                    ContextProvider.sessionState.globalViewModel.postLog(bingoLogModel)
                }
                // The failed upload is reported with the mapped pair; the caller decides whether
                // to retry the batch.
                apiResult = ApiResult.Failure(
                    code = errorCode, msg = errorMsg
                )
            }
        }
        // Always assigned above.
        return apiResult!!
    }

    /**
     * 上报海外线上心跳
     * @param context Context
     * @param timeInterval Long 频率间隔
     */
    suspend fun sendLineHeartbeat(context: Context, timeInterval: Long) : ApiResult<UserHeartbeatModel> {
        var apiResult: ApiResult<UserHeartbeatModel>? = null

        // Sends the same timeInterval field as sendHeartbeat, to a different path, and decodes the
        // reply as UserHeartbeatModel.
        val params = RequestHelper.buildCommonParams(context, true, true).apply {
            put("timeInterval", timeInterval)
        }
        val url = "/game-app-server-api/api/v2/account/user/sea/line_heart".normalizeText()
        LogHelper.i("请求地址: $url", tag = "Network")
        // No headers argument is passed, as in the other heartbeat call.
        val apiResult2 = HttpClient.post2(url, params)
        val resourceHelper = ResourceHelper()
        val dataEmptyMsg = resourceHelper.getEmptyDataText()
        val resourceContext = resourceHelper.getDisplayContext()
        when (apiResult2) {
            is ApiResult2.Success -> {
                var data = apiResult2.data
                LogHelper.i("请求结果 ↓ ↓ ↓ ↓ ↓ ↓ ↓ ↓ :\n", tag = "Network")
                LogHelper.i("url: ${apiResult2.url}\n", tag = "Network")
                // Logs the body in 2000-character pieces.
                var count = 0
                while (count < data.length) {
                    val endIndex = minOf(count + 2000, data.length)
                    LogHelper.i(data.substring(count, endIndex), tag = "Network")
                    count += 2000
                }
                LogHelper.i("请求结果 ↑ ↑ ↑ ↑ ↑ ↑ ↑ ↑ :\n", tag = "Network")
                //如果加密，进行解密
                if (apiResult2.encrypted) {
                    // Decrypts encrypted replies before they are stored and parsed.
                    data = RequestHelper.decryptResponse(data)
                    LogHelper.i("解密后的data: $data", tag = "Network")
                }
                //存在请求ID时，保存本地响应信息
                val requestId = apiResult2.requestId
                // Stores the decrypted reply under its request id.
                if (requestId.isNullOrEmpty().not()) {
                    val localLogModel = LocalLogModel(
                        requestId = requestId,
                        responseParams = data
                    )
                    ContextProvider.sessionState.globalViewModel.postLog(localLogModel)
                }
                // Resolves and wraps UserHeartbeatModel in BaseModel for the Moshi adapter.
                var baseModel: BaseModel<UserHeartbeatModel?>? = try {
                    var javaType = ResponseTypeResolver().resolve(typeOf<UserHeartbeatModel>().javaType)
                    var newParameterizedType = Types.newParameterizedType(BaseModel::class.java, javaType)
                    MoshiProvider.moshi.adapter<BaseModel<UserHeartbeatModel?>?>(newParameterizedType).fromJson(data)
                            as? BaseModel<UserHeartbeatModel?>
                } catch (exception: Exception) {
                    LogHelper.e("Response convert error: ${exception.message}", tag = "Network")
                    null
                }

                // baseModel is non-null in every branch of the when below, so its !! never throws
                // and its ?. always reaches msg.
                if (baseModel == null) {
                    apiResult = ApiResult.Failure(
                        code = 1, msg =
                        resourceContext.getString(R.string.text_bingo_response_invalid)
                    )
                } else when {
                    baseModel!!.code == 0 -> {
                        val resultData = baseModel!!.data
                        // A null payload gives ApiFailure(1, emptyDataText); a present
                        // UserHeartbeatModel gives ApiSuccess.
                        apiResult = if (resultData == null) {
                            ApiResult.Failure(
                                code = 1,
                                msg = dataEmptyMsg
                            )
                        } else {
                            ApiResult.Success(resultData)
                        }
                    }
                    // forceLogout is called first, whatever happens with the dialog.
                    baseModel!!.code == -3003 -> {
                        BingoSdkCore.getInstance().forceLogout()
                        val strongRef = ContextProvider.sessionState.activityRef.get() as FragmentActivity?
                        if (strongRef != null) {
                            // Falls back to the default force-logout text when the server sends no
                            // message.
                            val msg = baseModel?.msg ?: resourceContext.getString(
                                R.string.text_bingo_force_logout_default_msg
                            )

                            // A dialog already on screen suppresses a new one.
                            if (ContextProvider.sessionState.forceOffline) {
                                LogHelper.i("强制下线弹窗已经显示,不再重复显示")
                                apiResult = ApiResult.Special(baseModel!!.code, msg)
                            } else {
                                // Starts the activity dialog on the main thread and returns
                                // without waiting.
                                ContextProvider.sessionState.scope.launch(Dispatchers.Main) {
                                    ShowActivityCoroutine.invokeFromScope(strongRef, msg)
                                }
                                //返回错误消息
                                apiResult = ApiResult.Special(
                                    baseModel!!.code, baseModel?.msg ?: resourceContext.getString(
                                        R.string.text_bingo_special_empty_msg
                                    )
                                )
                            }

                        } else {
                            // With no activity, -3003 becomes a failure carrying the server
                            // message.
                            apiResult = ApiResult.Failure(
                                code = baseModel!!.code,
                                msg = baseModel?.msg ?: resourceContext.getString(
                                    R.string.text_bingo_special_empty_msg
                                )
                            )
                        }
                    }
                    else -> {
                        // Any other code fails with the server's code and message.
                        apiResult = ApiResult.Failure(code = baseModel!!.code, msg = baseModel?.msg ?: resourceContext.getString(
                            R.string.text_bingo_special_empty_msg
                        ))
                    }
                }
            }
            is ApiResult2.Error -> {
                val exception = apiResult2.exception
                // ServerException gives the HTTP status, ApiException its code, and anything
                // else -1.
                val (errorCode, errorMsg) = when (exception) {
                    is ServerException -> {
                        Pair(exception.httpCode, exception.describeError(resourceContext))
                    }
                    is ApiException -> {
                        Pair(exception.code, exception.msg.trimOrEmpty())
                    }
                    else -> {
                        Pair(-1, exception.localizedMessage ?: resourceContext.getString(
                            R.string.text_bingo_unknow_exception))
                    }
                }
                val requestId = apiResult2.requestId
                // An error row is written only for a non-empty request id.
                if (requestId.isNullOrEmpty().not()) {
                    val bingoLogModel = LocalLogModel(
                        requestId = requestId, url = apiResult2.url,
                        errorMsg = errorMsg,
                        errorCode = errorCode
                    )
                    ContextProvider.sessionState.globalViewModel.postLog(bingoLogModel)

                }
                // The transport failure is reported to the caller.
                apiResult = ApiResult.Failure(
                    code = errorCode, msg = errorMsg)
            }
        }
        // Set on both outer paths.
        return apiResult!!
    }

    /**
     * 校验Google支付订单
     */
    suspend fun verifyPurchase(context: Context, purchase: Purchase, order: PayOrder): ApiResult<PayResult> {
        var apiResult: ApiResult<PayResult>? = null

        // Combines three sources: identification and productId from the SDK's PayOrder, orderId
        // and purchaseToken from the billing library's Purchase, and the app's package name from
        // the context.
        val params = RequestHelper.buildCommonParams(context, true, true).apply {
            put("identification", order.identification)
            put("packageName", context.packageName)
            put("productId", order.productId)
            put("orderId", purchase.orderId)
            put("purchaseToken", purchase.purchaseToken)
        }
        val url = "/game-app-server-api/api/v1/pay/app/google/verifyPurchase".normalizeText()
        LogHelper.i("请求地址: $url", tag = "Network")
        // Fetched once into a local and passed to post2.
        val headers = RequestHelper.requestHeaders()
        val apiResult2 =
            HttpClient.post2(url, params, headers = headers)
        val resourceHelper = ResourceHelper()
        val dataEmptyMsg = resourceHelper.getEmptyDataText()
        val resourceContext = resourceHelper.getDisplayContext()
        when (apiResult2) {
            is ApiResult2.Success -> {
                var data = apiResult2.data
                LogHelper.i("请求结果 ↓ ↓ ↓ ↓ ↓ ↓ ↓ ↓ :\n", tag = "Network")
                LogHelper.i("url: ${apiResult2.url}\n", tag = "Network")
                // Verification replies are logged in 2000-character slices.
                var count = 0
                while (count < data.length) {
                    val endIndex = minOf(count + 2000, data.length)
                    LogHelper.i(data.substring(count, endIndex), tag = "Network")
                    count += 2000
                }
                LogHelper.i("请求结果 ↑ ↑ ↑ ↑ ↑ ↑ ↑ ↑ :\n", tag = "Network")
                //如果加密，进行解密
                if (apiResult2.encrypted) {
                    // Decrypts before the log insert and the parse read data.
                    data = RequestHelper.decryptResponse(data)
                    LogHelper.i("解密后的data: $data", tag = "Network")
                }
                //存在请求ID时，保存本地响应信息
                val requestId = apiResult2.requestId
                // Keeps the verification reply locally under its request id.
                if (requestId.isNullOrEmpty().not()) {
                    val localLogModel = LocalLogModel(
                        requestId = requestId,
                        responseParams = data
                    )
                    ContextProvider.sessionState.globalViewModel.postLog(localLogModel)
                }
                // The verification reply is decoded as PayResult.
                var baseModel: BaseModel<PayResult?>? = try {
                    var javaType = ResponseTypeResolver().resolve(typeOf<PayResult>().javaType)
                    var newParameterizedType = Types.newParameterizedType(BaseModel::class.java, javaType)
                    MoshiProvider.moshi.adapter<BaseModel<PayResult?>?>(newParameterizedType).fromJson(data)
                            as? BaseModel<PayResult?>
                } catch (exception: Exception) {
                    LogHelper.e("Response convert error: ${exception.message}", tag = "Network")
                    null
                }

                // An unreadable reply fails with code 1, whatever the payment outcome on the
                // server.
                if (baseModel == null) {
                    apiResult = ApiResult.Failure(
                        code = 1, msg =
                        resourceContext.getString(R.string.text_bingo_response_invalid)
                    )
                } else when {
                    baseModel!!.code == 0 -> {
                        val resultData = baseModel!!.data
                        // A reply with code 0 but no PayResult still fails with code 1 and the
                        // empty-data text.
                        apiResult = if (resultData == null) {
                            ApiResult.Failure(
                                code = 1,
                                msg = dataEmptyMsg
                            )
                        } else {
                            ApiResult.Success(resultData)
                        }
                    }
                    // A -3003 during verification ends the session before the result is returned.
                    baseModel!!.code == -3003 -> {
                        BingoSdkCore.getInstance().forceLogout()
                        val strongRef = ContextProvider.sessionState.activityRef.get() as FragmentActivity?
                        if (strongRef != null) {
                            val msg = baseModel?.msg ?: resourceContext.getString(
                                R.string.text_bingo_force_logout_default_msg
                            )

                            // A visible dialog blocks a second one.
                            if (ContextProvider.sessionState.forceOffline) {
                                LogHelper.i("强制下线弹窗已经显示,不再重复显示")
                                apiResult = ApiResult.Special(baseModel!!.code, msg)
                            } else {
                                // The dialog launch is detached; the LogoutResult is returned
                                // straight away.
                                ContextProvider.sessionState.scope.launch(Dispatchers.Main) {
                                    ShowActivityCoroutine.invokeFromScope(strongRef, msg)
                                }
                                //返回错误消息
                                apiResult = ApiResult.Special(
                                    baseModel!!.code, baseModel?.msg ?: resourceContext.getString(
                                        R.string.text_bingo_special_empty_msg
                                    )
                                )
                            }

                        } else {
                            // Without an activity, the logout code comes back as a failure.
                            apiResult = ApiResult.Failure(
                                code = baseModel!!.code,
                                msg = baseModel?.msg ?: resourceContext.getString(
                                    R.string.text_bingo_special_empty_msg
                                )
                            )
                        }
                    }
                    else -> {
                        // Other server codes are returned with their messages.
                        apiResult = ApiResult.Failure(code = baseModel!!.code, msg = baseModel?.msg ?: resourceContext.getString(
                            R.string.text_bingo_special_empty_msg
                        ))
                    }
                }
            }
            is ApiResult2.Error -> {
                val exception = apiResult2.exception
                // Maps the transport exception.
                val (errorCode, errorMsg) = when (exception) {
                    is ServerException -> {
                        Pair(exception.httpCode, exception.describeError(resourceContext))
                    }
                    is ApiException -> {
                        Pair(exception.code, exception.msg.trimOrEmpty())
                    }
                    else -> {
                        Pair(-1, exception.localizedMessage ?: resourceContext.getString(
                            R.string.text_bingo_unknow_exception))
                    }
                }
                val requestId = apiResult2.requestId
                // Error details are stored when a request id exists.
                if (requestId.isNullOrEmpty().not()) {
                    val bingoLogModel = LocalLogModel(
                        requestId = requestId, url = apiResult2.url,
                        errorMsg = errorMsg,
                        errorCode = errorCode
                    )
                    ContextProvider.sessionState.globalViewModel.postLog(bingoLogModel)

                }
                // The caller sees the transport code and message.
                apiResult = ApiResult.Failure(
                    code = errorCode, msg = errorMsg)
            }
        }
        // Assigned on every path.
        return apiResult!!
    }

    /**
     * 创建下单
     */
    suspend fun createOrder(context: Context, options: RechargeOptions): ApiResult<PayOrder> {
        var apiResult: ApiResult<PayOrder>? = null

        // Maps RechargeOptions onto the server's short keys: orderId becomes doId, ratio becomes
        // dradio and productName becomes dunit. Values are put as they are, without the
        // trimOrEmpty used in reportRoleEvent.
        val params = RequestHelper.buildCommonParams(context, true, true).apply {
            put("productId", options.productId)
            put("doId", options.orderId)
            put("dsName", options.serverName)
            put("dsId", options.serverId)
            put("drName", options.roleName)
            put("drId", options.roleId)
            put("drLevel", options.roleLevel)
            put("dradio", options.ratio)
            put("dunit", options.productName)
            put("dext", options.ext)
        }
        val url = "/game-app-server-api/api/v1/pay/order/create".normalizeText()
        LogHelper.i("请求地址: $url", tag = "Network")
        // The request headers come from RequestHelper, as in the other payment call.
        val headers = RequestHelper.requestHeaders()
        val apiResult2 =
            HttpClient.post2(url, params, headers = headers)
        val resourceHelper = ResourceHelper()
        val dataEmptyMsg = resourceHelper.getEmptyDataText()
        val resourceContext = resourceHelper.getDisplayContext()
        when (apiResult2) {
            is ApiResult2.Success -> {
                var data = apiResult2.data
                LogHelper.i("请求结果 ↓ ↓ ↓ ↓ ↓ ↓ ↓ ↓ :\n", tag = "Network")
                LogHelper.i("url: ${apiResult2.url}\n", tag = "Network")
                // The order reply is logged in 2000-character slices.
                var count = 0
                while (count < data.length) {
                    val endIndex = minOf(count + 2000, data.length)
                    LogHelper.i(data.substring(count, endIndex), tag = "Network")
                    count += 2000
                }
                LogHelper.i("请求结果 ↑ ↑ ↑ ↑ ↑ ↑ ↑ ↑ :\n", tag = "Network")
                //如果加密，进行解密
                if (apiResult2.encrypted) {
                    // The decrypted text is what gets stored and parsed.
                    data = RequestHelper.decryptResponse(data)
                    LogHelper.i("解密后的data: $data", tag = "Network")
                }
                //存在请求ID时，保存本地响应信息
                val requestId = apiResult2.requestId
                // Stores the order reply when a request id is present.
                if (requestId.isNullOrEmpty().not()) {
                    val localLogModel = LocalLogModel(
                        requestId = requestId,
                        responseParams = data
                    )
                    ContextProvider.sessionState.globalViewModel.postLog(localLogModel)
                }
                // Decoded as PayOrder, the same type verifyPurchase takes as its order argument.
                var baseModel: BaseModel<PayOrder?>? = try {
                    var javaType = ResponseTypeResolver().resolve(typeOf<PayOrder>().javaType)
                    var newParameterizedType = Types.newParameterizedType(BaseModel::class.java, javaType)
                    MoshiProvider.moshi.adapter<BaseModel<PayOrder?>?>(newParameterizedType).fromJson(data)
                            as? BaseModel<PayOrder?>
                } catch (exception: Exception) {
                    LogHelper.e("Response convert error: ${exception.message}", tag = "Network")
                    null
                }

                // An unreadable order reply fails with code 1.
                if (baseModel == null) {
                    apiResult = ApiResult.Failure(
                        code = 1, msg =
                        resourceContext.getString(R.string.text_bingo_response_invalid)
                    )
                } else when {
                    baseModel!!.code == 0 -> {
                        val resultData = baseModel!!.data
                        // Code 0 without a PayOrder fails with the empty-data text, so ApiSuccess
                        // always carries an order.
                        apiResult = if (resultData == null) {
                            ApiResult.Failure(
                                code = 1,
                                msg = dataEmptyMsg
                            )
                        } else {
                            ApiResult.Success(resultData)
                        }
                    }
                    // A -3003 reply to an order request still forces logout first.
                    baseModel!!.code == -3003 -> {
                        BingoSdkCore.getInstance().forceLogout()
                        val strongRef = ContextProvider.sessionState.activityRef.get() as FragmentActivity?
                        if (strongRef != null) {
                            val msg = baseModel?.msg ?: resourceContext.getString(
                                R.string.text_bingo_force_logout_default_msg
                            )

                            // The shown-dialog flag prevents a duplicate dialog.
                            if (ContextProvider.sessionState.forceOffline) {
                                LogHelper.i("强制下线弹窗已经显示,不再重复显示")
                                apiResult = ApiResult.Special(baseModel!!.code, msg)
                            } else {
                                // The activity dialog is launched on the main dispatcher and not
                                // awaited.
                                ContextProvider.sessionState.scope.launch(Dispatchers.Main) {
                                    ShowActivityCoroutine.invokeFromScope(strongRef, msg)
                                }
                                //返回错误消息
                                apiResult = ApiResult.Special(
                                    baseModel!!.code, baseModel?.msg ?: resourceContext.getString(
                                        R.string.text_bingo_special_empty_msg
                                    )
                                )
                            }

                        } else {
                            // No FragmentActivity is available, so the code is returned as a
                            // failure.
                            apiResult = ApiResult.Failure(
                                code = baseModel!!.code,
                                msg = baseModel?.msg ?: resourceContext.getString(
                                    R.string.text_bingo_special_empty_msg
                                )
                            )
                        }
                    }
                    else -> {
                        // Other codes are passed through.
                        apiResult = ApiResult.Failure(code = baseModel!!.code, msg = baseModel?.msg ?: resourceContext.getString(
                            R.string.text_bingo_special_empty_msg
                        ))
                    }
                }
            }
            is ApiResult2.Error -> {
                val exception = apiResult2.exception
                // The exception decides the code: an HTTP status, its own error code, or -1.
                val (errorCode, errorMsg) = when (exception) {
                    is ServerException -> {
                        Pair(exception.httpCode, exception.describeError(resourceContext))
                    }
                    is ApiException -> {
                        Pair(exception.code, exception.msg.trimOrEmpty())
                    }
                    else -> {
                        Pair(-1, exception.localizedMessage ?: resourceContext.getString(
                            R.string.text_bingo_unknow_exception))
                    }
                }
                val requestId = apiResult2.requestId
                // The error row is written only with a request id.
                if (requestId.isNullOrEmpty().not()) {
                    val bingoLogModel = LocalLogModel(
                        requestId = requestId, url = apiResult2.url,
                        errorMsg = errorMsg,
                        errorCode = errorCode
                    )
                    ContextProvider.sessionState.globalViewModel.postLog(bingoLogModel)

                }
                // The order failure is returned with the mapped pair.
                apiResult = ApiResult.Failure(
                    code = errorCode, msg = errorMsg)
            }
        }
        // Non-null by the assignments above.
        return apiResult!!
    }

    /**
     * 极速注册
     */
    suspend fun registerRapid(context: Context) : ApiResult<UserModel> {
        var apiResult: ApiResult<UserModel>? = null

        // The apply block is empty, so the request carries only the common fields from
        // buildParams.
        val params = RequestHelper.buildCommonParams(context, true, true).apply {
        }
        val url = "/game-app-server-api/api/v1/account/oversea/register/rapid".normalizeText()
        LogHelper.i("请求地址: $url", tag = "Network")
        // Sends the RequestHelper headers explicitly.
        val headers = RequestHelper.requestHeaders()
        val apiResult2 = HttpClient.post2(url, params, headers = headers)
        val resourceHelper = ResourceHelper()
        val dataEmptyMsg = resourceHelper.getEmptyDataText()
        val resourceContext = resourceHelper.getDisplayContext()
        when (apiResult2) {
            is ApiResult2.Success -> {
                var data = apiResult2.data
                LogHelper.i("请求结果 ↓ ↓ ↓ ↓ ↓ ↓ ↓ ↓ :\n", tag = "Network")
                LogHelper.i("url: ${apiResult2.url}\n", tag = "Network")
                // Logs the registration reply in 2000-character slices.
                var count = 0
                while (count < data.length) {
                    val endIndex = minOf(count + 2000, data.length)
                    LogHelper.i(data.substring(count, endIndex), tag = "Network")
                    count += 2000
                }
                LogHelper.i("请求结果 ↑ ↑ ↑ ↑ ↑ ↑ ↑ ↑ :\n", tag = "Network")
                //如果加密，进行解密
                if (apiResult2.encrypted) {
                    // Decrypts the reply before storing and parsing it.
                    data = RequestHelper.decryptResponse(data)
                    LogHelper.i("解密后的data: $data", tag = "Network")
                }
                //存在请求ID时，保存本地响应信息
                val requestId = apiResult2.requestId
                // Stores the reply under its request id.
                if (requestId.isNullOrEmpty().not()) {
                    val localLogModel = LocalLogModel(
                        requestId = requestId,
                        responseParams = data
                    )
                    ContextProvider.sessionState.globalViewModel.postLog(localLogModel)
                }
                // Decoded as UserModel, the same payload type as accountLogin, facebookLogin and
                // googleLogin.
                var baseModel: BaseModel<UserModel?>? = try {
                    var javaType = ResponseTypeResolver().resolve(typeOf<UserModel>().javaType)
                    var newParameterizedType = Types.newParameterizedType(BaseModel::class.java, javaType)
                    MoshiProvider.moshi.adapter<BaseModel<UserModel?>?>(newParameterizedType).fromJson(data)
                            as? BaseModel<UserModel?>
                } catch (exception: Exception) {
                    LogHelper.e("Response convert error: ${exception.message}", tag = "Network")
                    null
                }

                // An unreadable reply fails with code 1.
                if (baseModel == null) {
                    apiResult = ApiResult.Failure(
                        code = 1, msg =
                        resourceContext.getString(R.string.text_bingo_response_invalid)
                    )
                } else when {
                    baseModel!!.code == 0 -> {
                        val resultData = baseModel!!.data
                        // A missing UserModel fails with the empty-data text even when the code is
                        // 0.
                        apiResult = if (resultData == null) {
                            ApiResult.Failure(
                                code = 1,
                                msg = dataEmptyMsg
                            )
                        } else {
                            ApiResult.Success(resultData)
                        }
                    }
                    // Logout happens before the dialog decision.
                    baseModel!!.code == -3003 -> {
                        BingoSdkCore.getInstance().forceLogout()
                        val strongRef = ContextProvider.sessionState.activityRef.get() as FragmentActivity?
                        if (strongRef != null) {
                            val msg = baseModel?.msg ?: resourceContext.getString(
                                R.string.text_bingo_force_logout_default_msg
                            )

                            // Only one force-logout dialog is launched while the flag is set.
                            if (ContextProvider.sessionState.forceOffline) {
                                LogHelper.i("强制下线弹窗已经显示,不再重复显示")
                                apiResult = ApiResult.Special(baseModel!!.code, msg)
                            } else {
                                // Shows the dialog on the main thread without blocking the return.
                                ContextProvider.sessionState.scope.launch(Dispatchers.Main) {
                                    ShowActivityCoroutine.invokeFromScope(strongRef, msg)
                                }
                                //返回错误消息
                                apiResult = ApiResult.Special(
                                    baseModel!!.code, baseModel?.msg ?: resourceContext.getString(
                                        R.string.text_bingo_special_empty_msg
                                    )
                                )
                            }

                        } else {
                            // No activity: the code is returned as a failure.
                            apiResult = ApiResult.Failure(
                                code = baseModel!!.code,
                                msg = baseModel?.msg ?: resourceContext.getString(
                                    R.string.text_bingo_special_empty_msg
                                )
                            )
                        }
                    }
                    else -> {
                        // Any other server code passes through.
                        apiResult = ApiResult.Failure(code = baseModel!!.code, msg = baseModel?.msg ?: resourceContext.getString(
                            R.string.text_bingo_special_empty_msg
                        ))
                    }
                }
            }
            is ApiResult2.Error -> {
                val exception = apiResult2.exception
                // Transport exceptions are mapped to a code and message.
                val (errorCode, errorMsg) = when (exception) {
                    is ServerException -> {
                        Pair(exception.httpCode, exception.describeError(resourceContext))
                    }
                    is ApiException -> {
                        Pair(exception.code, exception.msg.trimOrEmpty())
                    }
                    else -> {
                        Pair(-1, exception.localizedMessage ?: resourceContext.getString(
                            R.string.text_bingo_unknow_exception))
                    }
                }
                val requestId = apiResult2.requestId
                // Stored only when a request id is present.
                if (requestId.isNullOrEmpty().not()) {
                    val bingoLogModel = LocalLogModel(
                        requestId = requestId, url = apiResult2.url,
                        errorMsg = errorMsg,
                        errorCode = errorCode
                    )
                    ContextProvider.sessionState.globalViewModel.postLog(bingoLogModel)

                }
                // Returns the transport failure.
                apiResult = ApiResult.Failure(
                    code = errorCode, msg = errorMsg)
            }
        }
        // Assigned on every path.
        return apiResult!!
    }


    /**
     * Logs in with either a token or a user name and password, and decodes the reply as UserModel
     * through the same pipeline as registerRapid.
     */
    suspend fun accountLogin(context: Context, userName: String, password: String, token: String): ApiResult<UserModel> {
        // Only the user name is written to the log; the password and token are masked with fixed
        // text.
        LogHelper.i("Account login via: $userName, password: ***, token: ***")
        var apiResult: ApiResult<UserModel>? = null
        val params = RequestHelper.buildCommonParams(context, true, true).apply {
            // TextUtils.isEmpty picks the mode. An empty token sends userName and password and no
            // token key; a non-empty token sends only the token. For example, token "abc" makes
            // the userName and password arguments go unused.
            if (TextUtils.isEmpty(token)) {
                put("userName", userName)
                put("password", password)
            } else {
                put("token", token)
            }
        }
        val url = "/game-app-server-api/api/v1/account/oversea/account/login".normalizeText()
        LogHelper.i("请求地址: $url", tag = "Network")
        // Sends the RequestHelper headers explicitly.
        val headers = RequestHelper.requestHeaders()
        val apiResult2 = HttpClient.post2(url, params, headers = headers)
        val resourceHelper = ResourceHelper()
        val dataEmptyMsg = resourceHelper.getEmptyDataText()
        val resourceContext = resourceHelper.getDisplayContext()
        when (apiResult2) {
            is ApiResult2.Success -> {
                var data = apiResult2.data
                LogHelper.i("请求结果 ↓ ↓ ↓ ↓ ↓ ↓ ↓ ↓ :\n", tag = "Network")
                LogHelper.i("url: ${apiResult2.url}\n", tag = "Network")
                // Logs the login reply in 2000-character slices.
                var count = 0
                while (count < data.length) {
                    val endIndex = minOf(count + 2000, data.length)
                    LogHelper.i(data.substring(count, endIndex), tag = "Network")
                    count += 2000
                }
                LogHelper.i("请求结果 ↑ ↑ ↑ ↑ ↑ ↑ ↑ ↑ :\n", tag = "Network")
                //如果加密，进行解密
                if (apiResult2.encrypted) {
                    // The decrypted reply is logged in full on this line.
                    data = RequestHelper.decryptResponse(data)
                    LogHelper.i("解密后的data: $data", tag = "Network")
                }
                //存在请求ID时，保存本地响应信息
                val requestId = apiResult2.requestId
                // Stores the reply under its request id.
                if (requestId.isNullOrEmpty().not()) {
                    val localLogModel = LocalLogModel(
                        requestId = requestId,
                        responseParams = data
                    )
                    ContextProvider.sessionState.globalViewModel.postLog(localLogModel)
                }
                // The login reply is decoded as UserModel.
                var baseModel: BaseModel<UserModel?>? = try {
                    var javaType = ResponseTypeResolver().resolve(typeOf<UserModel>().javaType)
                    var newParameterizedType = Types.newParameterizedType(BaseModel::class.java, javaType)
                    MoshiProvider.moshi.adapter<BaseModel<UserModel?>?>(newParameterizedType).fromJson(data)
                            as? BaseModel<UserModel?>
                } catch (exception: Exception) {
                    LogHelper.e("Response convert error: ${exception.message}", tag = "Network")
                    null
                }

                // An unreadable reply fails with code 1.
                if (baseModel == null) {
                    apiResult = ApiResult.Failure(
                        code = 1, msg =
                        resourceContext.getString(R.string.text_bingo_response_invalid)
                    )
                } else when {
                    baseModel!!.code == 0 -> {
                        val resultData = baseModel!!.data
                        // Code 0 with no UserModel is a failure, so a successful login always
                        // carries one.
                        apiResult = if (resultData == null) {
                            ApiResult.Failure(
                                code = 1,
                                msg = dataEmptyMsg
                            )
                        } else {
                            ApiResult.Success(resultData)
                        }
                    }
                    // -3003 on login still calls forceLogout before the dialog check.
                    baseModel!!.code == -3003 -> {
                        BingoSdkCore.getInstance().forceLogout()
                        val strongRef = ContextProvider.sessionState.activityRef.get() as FragmentActivity?
                        if (strongRef != null) {
                            val msg = baseModel?.msg ?: resourceContext.getString(
                                R.string.text_bingo_force_logout_default_msg
                            )

                            // A visible dialog means only LogoutResult is returned.
                            if (ContextProvider.sessionState.forceOffline) {
                                LogHelper.i("强制下线弹窗已经显示,不再重复显示")
                                apiResult = ApiResult.Special(baseModel!!.code, msg)
                            } else {
                                // Launches the activity dialog on the main dispatcher and returns.
                                ContextProvider.sessionState.scope.launch(Dispatchers.Main) {
                                    ShowActivityCoroutine.invokeFromScope(strongRef, msg)
                                }
                                //返回错误消息
                                apiResult = ApiResult.Special(
                                    baseModel!!.code, baseModel?.msg ?: resourceContext.getString(
                                        R.string.text_bingo_special_empty_msg
                                    )
                                )
                            }

                        } else {
                            // Without an activity, -3003 is returned as a failure.
                            apiResult = ApiResult.Failure(
                                code = baseModel!!.code,
                                msg = baseModel?.msg ?: resourceContext.getString(
                                    R.string.text_bingo_special_empty_msg
                                )
                            )
                        }
                    }
                    else -> {
                        // Other login codes return the server message or the special empty text.
                        apiResult = ApiResult.Failure(code = baseModel!!.code, msg = baseModel?.msg ?: resourceContext.getString(
                            R.string.text_bingo_special_empty_msg
                        ))
                    }
                }
            }
            is ApiResult2.Error -> {
                val exception = apiResult2.exception
                // Exception to (code, message) mapping.
                val (errorCode, errorMsg) = when (exception) {
                    is ServerException -> {
                        Pair(exception.httpCode, exception.describeError(resourceContext))
                    }
                    is ApiException -> {
                        Pair(exception.code, exception.msg.trimOrEmpty())
                    }
                    else -> {
                        Pair(-1, exception.localizedMessage ?: resourceContext.getString(
                            R.string.text_bingo_unknow_exception))
                    }
                }
                val requestId = apiResult2.requestId
                // An error row is stored with a request id.
                if (requestId.isNullOrEmpty().not()) {
                    val bingoLogModel = LocalLogModel(
                        requestId = requestId, url = apiResult2.url,
                        errorMsg = errorMsg,
                        errorCode = errorCode
                    )
                    ContextProvider.sessionState.globalViewModel.postLog(bingoLogModel)

                }
                // The transport failure is returned.
                apiResult = ApiResult.Failure(
                    code = errorCode, msg = errorMsg)
            }
        }
        // Assigned on every path above.
        return apiResult!!
    }

    /**
     * 获取账号盐值
     */
    suspend fun getSalt(context: Context, userName: String): ApiResult<String> {
        var apiResult: ApiResult<String>? = null
        // Sends only the user name; the reply's payload is a String.
        val params = RequestHelper.buildCommonParams(context, true, true).apply {
            put("userName", userName)
        }
        val url = "/game-app-server-api/api/v1/account/oversea/model/user/salt".normalizeText()
        LogHelper.i("请求地址: $url", tag = "Network")
        val headers = RequestHelper.requestHeaders()
        // Headers from RequestHelper are passed explicitly.
        val apiResult2 = HttpClient.post2(url, params, headers = headers)
        val resourceHelper = ResourceHelper()
        val dataEmptyMsg = resourceHelper.getEmptyDataText()
        val resourceContext = resourceHelper.getDisplayContext()
        when (apiResult2) {
            is ApiResult2.Success -> {
                var data = apiResult2.data
                LogHelper.i("请求结果 ↓ ↓ ↓ ↓ ↓ ↓ ↓ ↓ :\n", tag = "Network")
                LogHelper.i("url: ${apiResult2.url}\n", tag = "Network")
                var count = 0
                // Logs the reply in 2000-character slices.
                while (count < data.length) {
                    val endIndex = minOf(count + 2000, data.length)
                    LogHelper.i(data.substring(count, endIndex), tag = "Network")
                    count += 2000
                }
                LogHelper.i("请求结果 ↑ ↑ ↑ ↑ ↑ ↑ ↑ ↑ :\n", tag = "Network")
                //如果加密，进行解密
                if (apiResult2.encrypted) {
                    data = RequestHelper.decryptResponse(data)
                    // Decrypts the reply before it is stored and parsed.
                    LogHelper.i("解密后的data: $data", tag = "Network")
                }
                //存在请求ID时，保存本地响应信息
                val requestId = apiResult2.requestId
                // Stores the reply under its request id.
                if (requestId.isNullOrEmpty().not()) {
                    val localLogModel = LocalLogModel(
                        requestId = requestId,
                        responseParams = data
                    )
                    ContextProvider.sessionState.globalViewModel.postLog(localLogModel)
                }
                // Resolved with typeOf<String>, as in reportRoleEvent.
                var baseModel: BaseModel<String?>? = try {
                    var javaType = ResponseTypeResolver().resolve(typeOf<String>().javaType)
                    var newParameterizedType = Types.newParameterizedType(BaseModel::class.java, javaType)
                    MoshiProvider.moshi.adapter<BaseModel<String?>?>(newParameterizedType).fromJson(data)
                            as? BaseModel<String?>
                } catch (exception: Exception) {
                    LogHelper.e("Response convert error: ${exception.message}", tag = "Network")
                    null
                }

                // An unreadable reply fails with code 1.
                if (baseModel == null) {
                    apiResult = ApiResult.Failure(
                        code = 1, msg =
                        resourceContext.getString(R.string.text_bingo_response_invalid)
                    )
                } else when {
                    baseModel!!.code == 0 -> {
                        val resultData = baseModel!!.data
                        // Unlike reportRoleEvent and reportLogs, a null String is a failure with
                        // the empty-data text here, so ApiSuccess always carries a non-null
                        // string.
                        apiResult = if (resultData == null) {
                            ApiResult.Failure(
                                code = 1,
                                msg = dataEmptyMsg
                            )
                        } else {
                            ApiResult.Success(resultData)
                        }
                    }
                    // A -3003 reply ends the session first.
                    baseModel!!.code == -3003 -> {
                        BingoSdkCore.getInstance().forceLogout()
                        val strongRef = ContextProvider.sessionState.activityRef.get() as FragmentActivity?
                        if (strongRef != null) {
                            val msg = baseModel?.msg ?: resourceContext.getString(
                                R.string.text_bingo_force_logout_default_msg
                            )

                            // No second dialog is started while one is flagged as shown.
                            if (ContextProvider.sessionState.forceOffline) {
                                LogHelper.i("强制下线弹窗已经显示,不再重复显示")
                                apiResult = ApiResult.Special(baseModel!!.code, msg)
                            } else {
                                // Launches the activity dialog on the main dispatcher without
                                // waiting.
                                ContextProvider.sessionState.scope.launch(Dispatchers.Main) {
                                    ShowActivityCoroutine.invokeFromScope(strongRef, msg)
                                }
                                //返回错误消息
                                apiResult = ApiResult.Special(
                                    baseModel!!.code, baseModel?.msg ?: resourceContext.getString(
                                    R.string.text_bingo_special_empty_msg)
                                )
                            }

                        } else {
                            // No activity: the logout code is returned as a failure.
                            apiResult = ApiResult.Failure(code = baseModel!!.code, msg = baseModel?.msg ?: resourceContext.getString(
                                R.string.text_bingo_special_empty_msg
                            ))
                        }
                    }
                    else -> {
                        // Other codes pass through with their message.
                        apiResult = ApiResult.Failure(code = baseModel!!.code, msg = baseModel?.msg ?: resourceContext.getString(
                            R.string.text_bingo_special_empty_msg
                        ))
                    }
                }
            }
            is ApiResult2.Error -> {
                val exception = apiResult2.exception
                // Maps the transport exception to a code and message.
                val (errorCode, errorMsg) = when (exception) {
                    is ServerException -> {
                        Pair(exception.httpCode, exception.describeError(resourceContext))
                    }
                    is ApiException -> {
                        Pair(exception.code, exception.msg.trimOrEmpty())
                    }
                    else -> {
                        Pair(-1, exception.localizedMessage ?: resourceContext.getString(
                            R.string.text_bingo_unknow_exception))
                    }
                }
                val requestId = apiResult2.requestId
                // Stored only when the request id is non-empty.
                if (requestId.isNullOrEmpty().not()) {
                    val bingoLogModel = LocalLogModel(
                        requestId = requestId, url = apiResult2.url,
                        errorMsg = errorMsg,
                        errorCode = errorCode
                    )
                    ContextProvider.sessionState.globalViewModel.postLog(bingoLogModel)

                }
                // The mapped failure is returned.
                apiResult = ApiResult.Failure(
                    code = errorCode, msg = errorMsg)
            }
        }
        // Always assigned above.
        return apiResult!!
    }

    /**
     * 三方账号绑定（facebook）
     */
    suspend fun bindFacebook(context: Context, userId: String, tokenString: String): ApiResult<BindThirdModel> {
        var apiResult: ApiResult<BindThirdModel>? = null
        // Sends the same three fields as facebookLogin, including the fixed type "1"; only the
        // path differs.
        val params = RequestHelper.buildCommonParams(context, true, true).apply {
            put("tokenString", tokenString)
            put("userId", userId)
            put("type", "1")
        }
        val url = "/game-app-server-api/api/v1/account/oversea/model/user/bindFaceBook".normalizeText()
        LogHelper.i("请求地址: $url", tag = "Network")
        // Headers from RequestHelper are sent.
        val headers = RequestHelper.requestHeaders()
        val apiResult2 = HttpClient.post2(url, params, headers = headers)
        val resourceHelper = ResourceHelper()
        val dataEmptyMsg = resourceHelper.getEmptyDataText()
        val resourceContext = resourceHelper.getDisplayContext()
        when (apiResult2) {
            is ApiResult2.Success -> {
                var data = apiResult2.data
                LogHelper.i("请求结果 ↓ ↓ ↓ ↓ ↓ ↓ ↓ ↓ :\n", tag = "Network")
                LogHelper.i("url: ${apiResult2.url}\n", tag = "Network")
                var count = 0
                // Logs the reply in 2000-character slices.
                while (count < data.length) {
                    val endIndex = minOf(count + 2000, data.length)
                    LogHelper.i(data.substring(count, endIndex), tag = "Network")
                    count += 2000
                }
                LogHelper.i("请求结果 ↑ ↑ ↑ ↑ ↑ ↑ ↑ ↑ :\n", tag = "Network")
                //如果加密，进行解密
                if (apiResult2.encrypted) {
                    data = RequestHelper.decryptResponse(data)
                    // Decrypts before storing and parsing.
                    LogHelper.i("解密后的data: $data", tag = "Network")
                }
                //存在请求ID时，保存本地响应信息
                val requestId = apiResult2.requestId
                // Keeps the binding reply under its request id.
                if (requestId.isNullOrEmpty().not()) {
                    val localLogModel = LocalLogModel(
                        requestId = requestId,
                        responseParams = data
                    )
                    ContextProvider.sessionState.globalViewModel.postLog(localLogModel)
                }
                // Decoded as BindThirdModel, the payload type shared with bindGoogle.
                var baseModel: BaseModel<BindThirdModel?>? = try {
                    var javaType = ResponseTypeResolver().resolve(typeOf<BindThirdModel>().javaType)
                    var newParameterizedType = Types.newParameterizedType(BaseModel::class.java, javaType)
                    MoshiProvider.moshi.adapter<BaseModel<BindThirdModel?>?>(newParameterizedType).fromJson(data)
                            as? BaseModel<BindThirdModel?>
                } catch (exception: Exception) {
                    LogHelper.e("Response convert error: ${exception.message}", tag = "Network")
                    null
                }

                // An unreadable reply fails with code 1.
                if (baseModel == null) {
                    apiResult = ApiResult.Failure(
                        code = 1, msg =
                        resourceContext.getString(R.string.text_bingo_response_invalid)
                    )
                } else when {
                    baseModel!!.code == 0 -> {
                        val resultData = baseModel!!.data
                        // A null BindThirdModel fails with the empty-data text.
                        apiResult = if (resultData == null) {
                            ApiResult.Failure(
                                code = 1,
                                msg = dataEmptyMsg
                            )
                        } else {
                            ApiResult.Success(resultData)
                        }
                    }
                    // -3003 while binding still triggers forceLogout.
                    baseModel!!.code == -3003 -> {
                        BingoSdkCore.getInstance().forceLogout()
                        val strongRef = ContextProvider.sessionState.activityRef.get() as FragmentActivity?
                        if (strongRef != null) {
                            val msg = baseModel?.msg ?: resourceContext.getString(
                                R.string.text_bingo_force_logout_default_msg
                            )

                            // The dialog flag suppresses duplicates.
                            if (ContextProvider.sessionState.forceOffline) {
                                LogHelper.i("强制下线弹窗已经显示,不再重复显示")
                                apiResult = ApiResult.Special(baseModel!!.code, msg)
                            } else {
                                // Starts the dialog on the main thread and returns at once.
                                ContextProvider.sessionState.scope.launch(Dispatchers.Main) {
                                    ShowActivityCoroutine.invokeFromScope(strongRef, msg)
                                }
                                //返回错误消息
                                apiResult = ApiResult.Special(
                                    baseModel!!.code, baseModel?.msg ?: resourceContext.getString(
                                    R.string.text_bingo_special_empty_msg)
                                )
                            }

                        } else {
                            // Without an activity, the code is returned as a failure.
                            apiResult = ApiResult.Failure(
                                code = baseModel!!.code,
                                msg = baseModel?.msg ?: resourceContext.getString(
                                    R.string.text_bingo_special_empty_msg
                                )
                            )
                        }
                    }
                    else -> {
                        // Other codes keep the server's value.
                        apiResult = ApiResult.Failure(code = baseModel!!.code, msg = baseModel?.msg ?: resourceContext.getString(
                            R.string.text_bingo_special_empty_msg
                        ))
                    }
                }
            }
            is ApiResult2.Error -> {
                val exception = apiResult2.exception
                // ServerException, ApiException or anything else, mapped to a code and
                // message.
                val (errorCode, errorMsg) = when (exception) {
                    is ServerException -> {
                        Pair(exception.httpCode, exception.describeError(resourceContext))
                    }
                    is ApiException -> {
                        Pair(exception.code, exception.msg.trimOrEmpty())
                    }
                    else -> {
                        Pair(-1, exception.localizedMessage ?: resourceContext.getString(
                            R.string.text_bingo_unknow_exception))
                    }
                }
                val requestId = apiResult2.requestId
                // An error row is written when a request id exists.
                if (requestId.isNullOrEmpty().not()) {
                    val bingoLogModel = LocalLogModel(
                        requestId = requestId, url = apiResult2.url,
                        errorMsg = errorMsg,
                        errorCode = errorCode
                    )
                    ContextProvider.sessionState.globalViewModel.postLog(bingoLogModel)

                }
                // Returns the transport failure.
                apiResult = ApiResult.Failure(
                    code = errorCode, msg = errorMsg)
            }
        }
        // Assigned on both outer paths.
        return apiResult!!
    }

    /**
     * 三方账号绑定（google）
     */
    suspend fun bindGoogle(context: Context, idTokenString: String, nonce: String): ApiResult<BindThirdModel> {
        var apiResult: ApiResult<BindThirdModel>? = null
        // Sends the ID token and nonce, the same two fields googleLogin sends.
        val params = RequestHelper.buildCommonParams(context, true, true).apply {
            put("idTokenString", idTokenString)
            put("nonce", nonce)
        }
        val url = "/game-app-server-api/api/v1/account/oversea/model/user/bindGoogle".normalizeText()
        LogHelper.i("请求地址: $url", tag = "Network")
        // Headers from RequestHelper are sent.
        val headers = RequestHelper.requestHeaders()
        val apiResult2 = HttpClient.post2(url, params, headers = headers)
        val resourceHelper = ResourceHelper()
        val dataEmptyMsg = resourceHelper.getEmptyDataText()
        val resourceContext = resourceHelper.getDisplayContext()

        when (apiResult2) {
            is ApiResult2.Success -> {
                var data = apiResult2.data
                LogHelper.i("请求结果 ↓ ↓ ↓ ↓ ↓ ↓ ↓ ↓ :\n", tag = "Network")
                LogHelper.i("url: ${apiResult2.url}\n", tag = "Network")
                var count = 0
                // Logs the reply in 2000-character slices.
                while (count < data.length) {
                    val endIndex = minOf(count + 2000, data.length)
                    LogHelper.i(data.substring(count, endIndex), tag = "Network")
                    count += 2000
                }
                LogHelper.i("请求结果 ↑ ↑ ↑ ↑ ↑ ↑ ↑ ↑ :\n", tag = "Network")
                //如果加密，进行解密
                if (apiResult2.encrypted) {
                    // Decrypts the reply before use.
                    data = RequestHelper.decryptResponse(data)
                    LogHelper.i("解密后的data: $data", tag = "Network")
                }
                //存在请求ID时，保存本地响应信息
                val requestId = apiResult2.requestId
                // Stores the binding reply when a request id is present.
                if (requestId.isNullOrEmpty().not()) {
                    val localLogModel = LocalLogModel(
                        requestId = requestId,
                        responseParams = data
                    )
                    ContextProvider.sessionState.globalViewModel.postLog(localLogModel)
                }
                // Decoded as BindThirdModel, the same as bindFacebook.
                var baseModel: BaseModel<BindThirdModel?>? = try {
                    var javaType = ResponseTypeResolver().resolve(typeOf<BindThirdModel>().javaType)
                    var newParameterizedType = Types.newParameterizedType(BaseModel::class.java, javaType)
                    MoshiProvider.moshi.adapter<BaseModel<BindThirdModel?>?>(newParameterizedType).fromJson(data)
                        as? BaseModel<BindThirdModel?>
                } catch (exception: Exception) {
                    LogHelper.e("Response convert error: ${exception.message}", tag = "Network")
                    null
                }

                // An unreadable reply fails with code 1.
                if (baseModel == null) {
                    apiResult = ApiResult.Failure(
                        code = 1, msg =
                        resourceContext.getString(R.string.text_bingo_response_invalid)
                    )
                } else when {
                    baseModel!!.code == 0 -> {
                        val resultData = baseModel!!.data
                        // A present payload is required for ApiSuccess.
                        apiResult = if (resultData == null) {
                            ApiResult.Failure(
                                code = 1,
                                msg = dataEmptyMsg
                            )
                        } else {
                            ApiResult.Success(resultData)
                        }
                    }
                    // forceLogout runs on -3003 before the dialog check.
                    baseModel!!.code == -3003 -> {
                        BingoSdkCore.getInstance().forceLogout()
                        val strongRef = ContextProvider.sessionState.activityRef.get() as FragmentActivity?
                        if (strongRef != null) {
                            val msg = baseModel?.msg ?: resourceContext.getString(
                                R.string.text_bingo_force_logout_default_msg
                            )

                            // An already-shown dialog is not repeated.
                            if (ContextProvider.sessionState.forceOffline) {
                                LogHelper.i("强制下线弹窗已经显示,不再重复显示")
                                apiResult = ApiResult.Special(baseModel!!.code, msg)
                            } else {
                                // Launches the activity dialog on the main dispatcher.
                                ContextProvider.sessionState.scope.launch(Dispatchers.Main) {
                                    ShowActivityCoroutine.invokeFromScope(strongRef, msg)
                                }
                                //返回错误消息
                                apiResult = ApiResult.Special(
                                    baseModel!!.code, baseModel?.msg ?: resourceContext.getString(
                                        R.string.text_bingo_special_empty_msg)
                                )
                            }

                        } else {
                            // No activity: the code is returned as a failure.
                            apiResult = ApiResult.Failure(
                                code = baseModel!!.code,
                                msg = baseModel?.msg ?: resourceContext.getString(
                                    R.string.text_bingo_special_empty_msg
                                )
                            )
                        }
                    }
                    else -> {
                        // Other codes pass through.
                        apiResult = ApiResult.Failure(code = baseModel!!.code, msg = baseModel?.msg ?: resourceContext.getString(
                            R.string.text_bingo_special_empty_msg
                        ))
                    }
                }
            }
            is ApiResult2.Error -> {
                val exception = apiResult2.exception
                // Maps the transport exception.
                val (errorCode, errorMsg) = when (exception) {
                    is ServerException -> {
                        Pair(exception.httpCode, exception.describeError(resourceContext))
                    }
                    is ApiException -> {
                        Pair(exception.code, exception.msg.trimOrEmpty())
                    }
                    else -> {
                        Pair(-1, exception.localizedMessage ?: resourceContext.getString(
                            R.string.text_bingo_unknow_exception))
                    }
                }
                val requestId = apiResult2.requestId
                // Stored with a request id only.
                if (requestId.isNullOrEmpty().not()) {
                    val bingoLogModel = LocalLogModel(
                        requestId = requestId, url = apiResult2.url,
                        errorMsg = errorMsg,
                        errorCode = errorCode
                    )
                    ContextProvider.sessionState.globalViewModel.postLog(bingoLogModel)

                }
                // The failure is returned to the caller.
                apiResult = ApiResult.Failure(
                    code = errorCode, msg = errorMsg)
            }
        }
        // Set on every path.
        return apiResult!!
    }

    /**
     * facebook登录: type = 1
     */
    suspend fun facebookLogin(context: Context, userId: String, tokenString: String) : ApiResult<UserModel> {
        var apiResult: ApiResult<UserModel>? = null
        // The fixed type "1" goes with the Facebook user id and token, the same as in
        // bindFacebook.
        val params = RequestHelper.buildCommonParams(context, true, true).apply {
            put("tokenString", tokenString)
            put("userId", userId)
            put("type", "1")
        }
        val url = "/game-app-server-api/api/v1/account/oversea/facebook/login".normalizeText()
        LogHelper.i("请求地址: $url", tag = "Network")
        // Headers from RequestHelper are sent.
        val headers = RequestHelper.requestHeaders()
        val apiResult2 = HttpClient.post2(url, params, headers = headers)
        val resourceHelper = ResourceHelper()
        val dataEmptyMsg = resourceHelper.getEmptyDataText()
        val resourceContext = resourceHelper.getDisplayContext()
        when (apiResult2) {
            is ApiResult2.Success -> {
                var data = apiResult2.data
                LogHelper.i("请求结果 ↓ ↓ ↓ ↓ ↓ ↓ ↓ ↓ :\n", tag = "Network")
                LogHelper.i("url: ${apiResult2.url}\n", tag = "Network")
                // Logs the reply in 2000-character slices.
                var count = 0
                while (count < data.length) {
                    val endIndex = minOf(count + 2000, data.length)
                    LogHelper.i(data.substring(count, endIndex), tag = "Network")
                    count += 2000
                }
                LogHelper.i("请求结果 ↑ ↑ ↑ ↑ ↑ ↑ ↑ ↑ :\n", tag = "Network")
                //如果加密，进行解密
                if (apiResult2.encrypted) {
                    // Decrypts before storing and parsing.
                    data = RequestHelper.decryptResponse(data)
                    LogHelper.i("解密后的data: $data", tag = "Network")
                }
                //存在请求ID时，保存本地响应信息
                val requestId = apiResult2.requestId
                // Stores the login reply under its request id.
                if (requestId.isNullOrEmpty().not()) {
                    val localLogModel = LocalLogModel(
                        requestId = requestId,
                        responseParams = data
                    )
                    ContextProvider.sessionState.globalViewModel.postLog(localLogModel)
                }
                // Decoded as UserModel, like the other login calls.
                var baseModel: BaseModel<UserModel?>? = try {
                    var javaType = ResponseTypeResolver().resolve(typeOf<UserModel>().javaType)
                    var newParameterizedType = Types.newParameterizedType(BaseModel::class.java, javaType)
                    MoshiProvider.moshi.adapter<BaseModel<UserModel?>?>(newParameterizedType).fromJson(data)
                            as? BaseModel<UserModel?>
                } catch (exception: Exception) {
                    LogHelper.e("Response convert error: ${exception.message}", tag = "Network")
                    null
                }

                // An unreadable reply fails with code 1.
                if (baseModel == null) {
                    apiResult = ApiResult.Failure(
                        code = 1, msg =
                        resourceContext.getString(R.string.text_bingo_response_invalid)
                    )
                } else when {
                    baseModel!!.code == 0 -> {
                        val resultData = baseModel!!.data
                        // No UserModel means failure, even with code 0.
                        apiResult = if (resultData == null) {
                            ApiResult.Failure(
                                code = 1,
                                msg = dataEmptyMsg
                            )
                        } else {
                            ApiResult.Success(resultData)
                        }
                    }
                    // -3003 during login ends the session first.
                    baseModel!!.code == -3003 -> {
                        BingoSdkCore.getInstance().forceLogout()
                        val strongRef = ContextProvider.sessionState.activityRef.get() as FragmentActivity?
                        if (strongRef != null) {
                            val msg = baseModel?.msg ?: resourceContext.getString(
                                R.string.text_bingo_force_logout_default_msg
                            )

                            // Duplicate dialogs are skipped while the flag is set.
                            if (ContextProvider.sessionState.forceOffline) {
                                LogHelper.i("强制下线弹窗已经显示,不再重复显示")
                                apiResult = ApiResult.Special(baseModel!!.code, msg)
                            } else {
                                // The dialog runs on the main thread, detached from this call.
                                ContextProvider.sessionState.scope.launch(Dispatchers.Main) {
                                    ShowActivityCoroutine.invokeFromScope(strongRef, msg)
                                }
                                //返回错误消息
                                apiResult = ApiResult.Special(
                                    baseModel!!.code, baseModel?.msg ?: resourceContext.getString(
                                        R.string.text_bingo_special_empty_msg)
                                )
                            }

                        } else {
                            // Without an activity, the logout code becomes a failure.
                            apiResult = ApiResult.Failure(
                                code = baseModel!!.code,
                                msg = baseModel?.msg ?: resourceContext.getString(
                                    R.string.text_bingo_special_empty_msg
                                )
                            )
                        }
                    }
                    else -> {
                        // Other codes are passed through.
                        apiResult = ApiResult.Failure(code = baseModel!!.code, msg = baseModel?.msg ?: resourceContext.getString(
                            R.string.text_bingo_special_empty_msg
                        ))
                    }
                }
            }
            is ApiResult2.Error -> {
                val exception = apiResult2.exception
                // Maps the transport exception to a code and message.
                val (errorCode, errorMsg) = when (exception) {
                    is ServerException -> {
                        Pair(exception.httpCode, exception.describeError(resourceContext))
                    }
                    is ApiException -> {
                        Pair(exception.code, exception.msg.trimOrEmpty())
                    }
                    else -> {
                        Pair(-1, exception.localizedMessage ?: resourceContext.getString(
                            R.string.text_bingo_unknow_exception))
                    }
                }
                val requestId = apiResult2.requestId
                // An error row is written with a request id.
                if (requestId.isNullOrEmpty().not()) {
                    val bingoLogModel = LocalLogModel(
                        requestId = requestId, url = apiResult2.url,
                        errorMsg = errorMsg,
                        errorCode = errorCode
                    )
                    ContextProvider.sessionState.globalViewModel.postLog(bingoLogModel)

                }
                // Returns the transport failure.
                apiResult = ApiResult.Failure(
                    code = errorCode, msg = errorMsg)
            }
        }
        // Assigned on every path.
        return apiResult!!
    }

    /**
     * google登录
     */
    suspend fun googleLogin(context: Context, idTokenString: String, nonce: String): ApiResult<UserModel> {
        var apiResult: ApiResult<UserModel>? = null
        // Sends the Google ID token and nonce.
        val params = RequestHelper.buildCommonParams(context, true, true).apply {
            put("idTokenString", idTokenString)
            put("nonce", nonce)
        }
        val url = "/game-app-server-api/api/v1/account/oversea/google/login".normalizeText()
        LogHelper.i("请求地址: $url", tag = "Network")
        // Headers from RequestHelper are sent.
        val headers = RequestHelper.requestHeaders()
        val apiResult2 = HttpClient.post2(url, params, headers = headers)
        val resourceHelper = ResourceHelper()
        val dataEmptyMsg = resourceHelper.getEmptyDataText()
        val resourceContext = resourceHelper.getDisplayContext()
        when (apiResult2) {
            is ApiResult2.Success -> {
                var data = apiResult2.data
                LogHelper.i("请求结果 ↓ ↓ ↓ ↓ ↓ ↓ ↓ ↓ :\n", tag = "Network")
                LogHelper.i("url: ${apiResult2.url}\n", tag = "Network")
                // Logs the reply in 2000-character slices.
                var count = 0
                while (count < data.length) {
                    val endIndex = minOf(count + 2000, data.length)
                    LogHelper.i(data.substring(count, endIndex), tag = "Network")
                    count += 2000
                }
                LogHelper.i("请求结果 ↑ ↑ ↑ ↑ ↑ ↑ ↑ ↑ :\n", tag = "Network")
                //如果加密，进行解密
                if (apiResult2.encrypted) {
                    // Decrypts the reply first.
                    data = RequestHelper.decryptResponse(data)
                    LogHelper.i("解密后的data: $data", tag = "Network")
                }
                //存在请求ID时，保存本地响应信息
                val requestId = apiResult2.requestId
                // Keeps the reply under its request id.
                if (requestId.isNullOrEmpty().not()) {
                    val localLogModel = LocalLogModel(
                        requestId = requestId,
                        responseParams = data
                    )
                    ContextProvider.sessionState.globalViewModel.postLog(localLogModel)
                }
                // Decoded as UserModel.
                var baseModel: BaseModel<UserModel?>? = try {
                    var javaType = ResponseTypeResolver().resolve(typeOf<UserModel>().javaType)
                    var newParameterizedType = Types.newParameterizedType(BaseModel::class.java, javaType)
                    MoshiProvider.moshi.adapter<BaseModel<UserModel?>?>(newParameterizedType).fromJson(data)
                            as? BaseModel<UserModel?>
                } catch (exception: Exception) {
                    LogHelper.e("Response convert error: ${exception.message}", tag = "Network")
                    null
                }

                // An unreadable reply fails with code 1.
                if (baseModel == null) {
                    apiResult = ApiResult.Failure(
                        code = 1, msg =
                        resourceContext.getString(R.string.text_bingo_response_invalid)
                    )
                } else when {
                    baseModel!!.code == 0 -> {
                        val resultData = baseModel!!.data
                        // Success requires a non-null UserModel.
                        apiResult = if (resultData == null) {
                            ApiResult.Failure(
                                code = 1,
                                msg = dataEmptyMsg
                            )
                        } else {
                            ApiResult.Success(resultData)
                        }
                    }
                    // forceLogout runs before any dialog handling.
                    baseModel!!.code == -3003 -> {
                        BingoSdkCore.getInstance().forceLogout()
                        val strongRef = ContextProvider.sessionState.activityRef.get() as FragmentActivity?
                        if (strongRef != null) {
                            val msg = baseModel?.msg ?: resourceContext.getString(
                                R.string.text_bingo_force_logout_default_msg
                            )

                            // No second dialog while one is flagged as shown.
                            if (ContextProvider.sessionState.forceOffline) {
                                LogHelper.i("强制下线弹窗已经显示,不再重复显示")
                                apiResult = ApiResult.Special(baseModel!!.code, msg)
                            } else {
                                // Launches the activity dialog on the main dispatcher and returns.
                                ContextProvider.sessionState.scope.launch(Dispatchers.Main) {
                                    ShowActivityCoroutine.invokeFromScope(strongRef, msg)
                                }
                                //返回错误消息
                                apiResult = ApiResult.Special(
                                    baseModel!!.code, baseModel?.msg ?: resourceContext.getString(
                                        R.string.text_bingo_special_empty_msg)
                                )
                            }

                        } else {
                            // No activity: the code is returned as a failure.
                            apiResult = ApiResult.Failure(
                                code = baseModel!!.code,
                                msg = baseModel?.msg ?: resourceContext.getString(
                                    R.string.text_bingo_special_empty_msg
                                )
                            )
                        }
                    }
                    else -> {
                        // Other codes are passed through with their message.
                        apiResult = ApiResult.Failure(code = baseModel!!.code, msg = baseModel?.msg ?: resourceContext.getString(
                            R.string.text_bingo_special_empty_msg
                        ))
                    }
                }
            }
            is ApiResult2.Error -> {
                val exception = apiResult2.exception
                // The exception type picks the code source.
                val (errorCode, errorMsg) = when (exception) {
                    is ServerException -> {
                        Pair(exception.httpCode, exception.describeError(resourceContext))
                    }
                    is ApiException -> {
                        Pair(exception.code, exception.msg.trimOrEmpty())
                    }
                    else -> {
                        Pair(-1, exception.localizedMessage ?: resourceContext.getString(
                            R.string.text_bingo_unknow_exception))
                    }
                }
                val requestId = apiResult2.requestId
                // Stored only when a request id exists.
                if (requestId.isNullOrEmpty().not()) {
                    val bingoLogModel = LocalLogModel(
                        requestId = requestId, url = apiResult2.url,
                        errorMsg = errorMsg,
                        errorCode = errorCode
                    )
                    ContextProvider.sessionState.globalViewModel.postLog(bingoLogModel)

                }
                // The mapped transport failure is returned.
                apiResult = ApiResult.Failure(
                    code = errorCode, msg = errorMsg)
            }
        }
        // Assigned on both outer paths.
        return apiResult!!
    }

    //</editor-fold>


}
