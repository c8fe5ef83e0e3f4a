/*
 * Four suspend calls to the game server share one pipeline: build the request params, POST them
 * with HttpClient.post2 to a URL from buildUrl, then turn the HttpResult into an ApiResult. A
 * successful response is logged in pieces, decrypted when the response marks it encrypted, saved
 * with its request id through ContextProvider.sessionState.globalViewModel, and parsed by Moshi as a BaseModel
 * around the payload type each call expects. Server code 0 gives ApiSuccess and code -3003 forces
 * a logout and may raise a dialog. Any other code gives ApiFailure. Transport errors become a code
 * and message and are saved to the same log table. Every method suspends, so callers must run them
 * inside a coroutine.
 */
package cn.lanrivio.sdk.account

import android.content.Context
import cn.lanrivio.sdk.BingoSdkCore
import cn.lanrivio.sdk.R
import cn.lanrivio.sdk.ads.MoshiProvider
import cn.lanrivio.sdk.session2.ContextProvider
import cn.lanrivio.sdk.endpoint.normalizeText
import cn.lanrivio.sdk.endpoint.trimOrEmpty
import cn.lanrivio.sdk.model.BaseModel
import cn.lanrivio.sdk.model.GameModel
import cn.lanrivio.sdk.model.LocalLogModel
import cn.lanrivio.sdk.model.PrivacyModel
import cn.lanrivio.sdk.model.UpdateModel
import cn.lanrivio.sdk.network.ApiResult
import cn.lanrivio.sdk.network.ApiResult.Failure as ApiFailure
import cn.lanrivio.sdk.network.ApiResult.Success as ApiSuccess
import cn.lanrivio.sdk.network.ApiResult.Special as LogoutResult
import cn.lanrivio.sdk.network.ApiException
import cn.lanrivio.sdk.network.HttpClient
import cn.lanrivio.sdk.network.ApiResult2.Error as HttpError
import cn.lanrivio.sdk.network.ApiResult2.Success as HttpSuccess
import cn.lanrivio.sdk.network.RequestHelper
import cn.lanrivio.sdk.network.ResourceHelper
import cn.lanrivio.sdk.network.ResponseTypeResolver
import cn.lanrivio.sdk.network.ServerException
import cn.lanrivio.sdk.network.ShowActivityCoroutine
import cn.lanrivio.sdk.network.ShowSessionCoroutine
import cn.lanrivio.sdk.util.DeviceUtil
import cn.lanrivio.sdk.util.LogHelper
import com.squareup.moshi.Types
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.reflect.javaType
import kotlin.reflect.typeOf

/**
 * The opt-in is needed because KType.javaType, used with typeOf to build each Moshi adapter type,
 * is experimental standard-library API.
 */
@OptIn(ExperimentalStdlibApi::class)
class RemoteApi {

    /**
     * Sends this app build's version code and returns ApiSuccess with an UpdateModel, ApiFailure,
     * or LogoutResult. Network and parse problems come back as values, not thrown.
     */
    suspend fun checkVersion(
            context: Context
    ): ApiResult<UpdateModel> {
        val reqUrl = "/game-app-server-api/api/v1/sys/version/check/android"
        // The app's own version code is read from the given context and sent under the
        // gameVersionName key.
        val batenMinVersionCode = DeviceUtil.getAppVersionCode(context)
        // Only the base params are used here, with no auth token or game id, unlike
        // requestSeaConfig, which asks RequestHelper.buildCommonParams for both.
        val params = RequestHelper.buildAppIdentity()
        params.put("sdkVersionName", 10003L)
        params.put("gameVersionName", batenMinVersionCode)
        val reqApi = reqUrl.normalizeText()
        LogHelper.i("请求地址: $reqApi", tag = "Network")
        // A signature from RequestHelper.signature() goes with this request.
        // requestPrivacyAgreement is the one call that passes none.
        val result = HttpClient.post2(reqApi, params, signature = RequestHelper.signature())
        // Both fallback strings are resolved before branching, so every failure path below has a
        // localized message ready without touching resources again.
        val resourceHelper = ResourceHelper()
        val emptyDataText = resourceHelper.getEmptyDataText()
        val displayContext = resourceHelper.getDisplayContext()

        return when (result) {
            is HttpSuccess -> {
                val typeResolver = ResponseTypeResolver()
                var body = result.data
                LogHelper.i("请求结果 ↓ ↓ ↓ ↓ ↓ ↓ ↓ ↓ :\n", tag = "Network")
                LogHelper.i("url: ${result.url}\n", tag = "Network")
                // Log the raw body in chunks of 2000 characters
                var end = 0
                for (start in 0 until body.length step 2000) {
                    // end advances in step with start, so for a 4500-character body the pieces are
                    // 0–2000, 2000–4000 and 4000–4500. The last one is clipped by the check below.
                    // An empty body logs nothing.
                    end += 2000
                    if (end > body.length) {
                        LogHelper.i(body.substring(start, body.length), tag = "Network")
                    } else {
                        LogHelper.i(body.substring(start, end), tag = "Network")
                    }
                }
                LogHelper.i("请求结果 ↑ ↑ ↑ ↑ ↑ ↑ ↑ ↑ :\n", tag = "Network")
                // Decryption comes after the raw log, so the log shows the body as received first,
                // and every later step (the local log entry and parsing) works on the decrypted
                // text.
                val encrypted = result.encrypted
                val reqId = result.requestId
                if (encrypted) {
                    body = RequestHelper.decryptResponse(body)
                    LogHelper.i("解密后的data: $body", tag = "Network")
                }
                // A log row is written only when the server supplied a non-empty request id. It
                // pairs that id with the decrypted body, not the raw one.
                if (!reqId.isNullOrEmpty()) {
                    ContextProvider.sessionState.globalViewModel.postLog(LocalLogModel(requestId = reqId, responseParams = body))
                }
                // Any exception from type resolution or JSON parsing is logged and turned into
                // null, so a malformed body ends as the invalid-response failure below instead of
                // escaping to the caller.
                val base: BaseModel<UpdateModel>? = try {
                    val type = typeResolver.resolve(typeOf<UpdateModel>().javaType)
                    // Wrapping the resolved payload type in BaseModel gives Moshi the full generic
                    // type, so data is parsed as an UpdateModel and not left as a raw map.
                    val baseType = Types.newParameterizedType(BaseModel::class.java, type)
                    MoshiProvider.moshi.adapter<BaseModel<UpdateModel>>(baseType).fromJson(body)
                } catch (e: Exception) {
                    LogHelper.e("Response convert error: ${e.message}", tag = "Network")
                    null
                }
                // Code 1 is returned both for an unparsable body here and for a code-0 response
                // with no data, and only the message tells them apart.
                if (base == null) {
                    return ApiFailure(
                        code = 1,
                        msg = displayContext.getString(
                            R.string.text_bingo_response_invalid
                        )
                    )
                }
                when (base.code) {
                    0 -> {
                        // Code 0 alone is not enough. A null data field is still reported as
                        // ApiFailure with the empty-data text, so ApiSuccess here always carries a
                        // non-null UpdateModel.
                        val data = base.data
                            ?: return ApiFailure(
                                code = 1,
                                msg = emptyDataText
                            )
                        return ApiSuccess(data = data)
                    }
                   -3003 ->{
                        // The forced logout runs before anything else in this branch, whether or
                        // not an activity is available to show a dialog.
                        BingoSdkCore.getInstance().forceLogout()
                        val singleton = ContextProvider.sessionState
                        // When activityRef yields no activity, no dialog is shown and the call
                        // falls through to an ApiFailure carrying -3003, not a LogoutResult.
                        val activity = singleton.activityRef.get()
                        if (activity != null) {
                            // A null server message falls back to the default force-logout text,
                            // and this text is what the dialog shows.
                            val logoutMsg = base.msg
                                ?: displayContext.getString(
                                    R.string.text_bingo_force_logout_default_msg)
                            // This check keeps a second -3003 response, for example from a
                            // parallel call, from stacking another dialog. The caller still gets a
                            // LogoutResult.
                            if (singleton.forceOffline) {
                                LogHelper.i("强制下线弹窗已经显示,不再重复显示")
                                return LogoutResult(
                                    code =  base.code,
                                    msg = logoutMsg,
                                )
                            } else {
                                val scope = singleton.scope
                                // The dialog coroutine is launched on the main dispatcher in the
                                // session scope, and this function returns at once without waiting
                                // for it.
                                scope.launch(Dispatchers.Main) {
                                    ShowActivityCoroutine.invokeFromScope(activity, logoutMsg)
                                }
                            }
                            // With a null server message this result falls back to the special
                            // empty text, not to logoutMsg, so the returned text can differ from
                            // the one the dialog shows.
                            return LogoutResult(
                                code = base.code,
                                msg =  base.msg
                                    ?: displayContext.getString(
                                        R.string.text_bingo_special_empty_msg),

                                )
                        }
                        return ApiFailure(
                            code =  base.code,
                            msg =  base.msg
                                ?: displayContext.getString(
                                    R.string.text_bingo_special_empty_msg),
                        )
                    }
                    else -> {
                        // Every other non-zero server code is passed through unchanged with the
                        // server's message or the special empty text.
                        return ApiFailure(
                            code =  base.code,
                            msg =  base.msg
                                ?: displayContext.getString(
                                    R.string.text_bingo_special_empty_msg),
                        )
                    }
                }
            }
            is HttpError -> {
                val exception = result.exception
                val errorCode: Int
                // errorCode is a val assigned inside each branch, so the compiler ensures every
                // exception kind sets it exactly once before use.
                val errorMessage: String = when (exception) {
                    is ServerException -> {
                        // A ServerException contributes its HTTP status as the code, and
                        // describeError builds the text from the display context.
                        errorCode = exception.httpCode
                        exception.describeError(displayContext)
                    }
                    is ApiException -> {
                        // An ErrorCodeException keeps its own code, and its message is passed
                        // through trimOrEmpty, so a null message becomes an empty string, not
                        // null.
                        errorCode = exception.code
                        exception.msg.trimOrEmpty()
                    }
                    else -> {
                        // Any other exception gets -1, with its localized message or the
                        // unknown-exception text when that message is null.
                        errorCode = -1
                        exception.localizedMessage
                            ?: displayContext.getString(
                                R.string.text_bingo_unknow_exception
                            )
                    }
                }
                val reqId = result.requestId
                // The error is logged locally only when a non-empty request id exists. The row
                // stores the URL, message and code instead of a body.
                reqId?.takeIf { it.isNotEmpty() }?.let {
                    LocalLogModel(requestId = reqId, url = result.url, errorMsg = errorMessage, errorCode = errorCode)
                }?.also {
                    ContextProvider.sessionState.globalViewModel.postLog(it)
                }
                // Transport failures always end here as ApiFailure and never as LogoutResult,
                // because -3003 is checked only in a parsed body.
                ApiFailure(code = errorCode, msg = errorMessage)
            }
        }
    }

    /**
     * Fetches the game configuration as a GameModel. Unlike the other calls it needs an auth token
     * and game id in the params, plus the app's signing certificates.
     */
    suspend fun requestSeaConfig(
        context: Context
    ): ApiResult<GameModel> {
        val reqUrl = "/game-app-server-api/api/v1/sys/game/sea/config"
        // The certificates come from ContextProvider and are added after RequestHelper.buildCommonParams, so they
        // are part of the params sent with the signed request.
        val signingCertificates = ContextProvider.signSha1
        val params = RequestHelper.buildCommonParams(
            context = context,
            includeDeviceCode = true,
            includeSimulator = true
        )
        params.put("signingCertificates",signingCertificates)
        val reqApi = reqUrl.normalizeText()
        LogHelper.i("请求地址: $reqApi", tag = "Network")
        // The request is signed in the same way as checkVersion.
        val result = HttpClient.post2(reqApi, params, signature = RequestHelper.signature())
        val resourceHelper = ResourceHelper()
        val emptyDataText = resourceHelper.getEmptyDataText()
        val displayContext = resourceHelper.getDisplayContext()

        return when (result) {
            is HttpSuccess -> {
                val typeResolver = ResponseTypeResolver()
                // Logging, decryption and local logging follow the same order as in checkVersion:
                // raw chunks first, then decrypt, then store the plaintext.
                var body = result.data
                LogHelper.i("请求结果 ↓ ↓ ↓ ↓ ↓ ↓ ↓ ↓ :\n", tag = "Network")
                LogHelper.i("url: ${result.url}\n", tag = "Network")
                // Log the raw body in chunks of 2000 characters
                var end = 0
                for (start in 0 until body.length step 2000) {
                    end += 2000
                    if (end > body.length) {
                        LogHelper.i(body.substring(start, body.length), tag = "Network")
                    } else {
                        LogHelper.i(body.substring(start, end), tag = "Network")
                    }
                }
                LogHelper.i("请求结果 ↑ ↑ ↑ ↑ ↑ ↑ ↑ ↑ :\n", tag = "Network")
                val encrypted = result.encrypted
                val reqId = result.requestId
                if (encrypted) {
                    body = RequestHelper.decryptResponse(body)
                    LogHelper.i("解密后的data: $body", tag = "Network")
                }
                if (!reqId.isNullOrEmpty()) {
                    ContextProvider.sessionState.globalViewModel.postLog(LocalLogModel(requestId = reqId, responseParams = body))
                }
                // The payload type is GameModel. A parse exception is again turned into null so
                // the method returns a failure instead of throwing.
                val base: BaseModel<GameModel>? = try {
                    val type = typeResolver.resolve(typeOf<GameModel>().javaType)
                    val baseType = Types.newParameterizedType(BaseModel::class.java, type)
                    MoshiProvider.moshi.adapter<BaseModel<GameModel>>(baseType).fromJson(body)
                } catch (e: Exception) {
                    LogHelper.e("Response convert error: ${e.message}", tag = "Network")
                    null
                }
                if (base == null) {
                    return ApiFailure(
                        code = 1,
                        msg = displayContext.getString(
                            R.string.text_bingo_response_invalid
                        )
                    )
                }
                when (base.code) {
                    0 -> {
                        // As in checkVersion, a code-0 response with null data is a failure, so a
                        // successful result always holds a GameModel.
                        val data = base.data
                            ?: return ApiFailure(
                                code = 1,
                                msg = emptyDataText
                            )
                        return ApiSuccess(data = data)
                    }
                   -3003 ->{
                        // The -3003 handling is identical to checkVersion's: logout first, then a
                        // main-thread dialog only if an activity exists and none is already
                        // showing.
                        BingoSdkCore.getInstance().forceLogout()
                        val singleton = ContextProvider.sessionState
                        val activity = singleton.activityRef.get()
                        if (activity != null) {
                            val logoutMsg = base.msg
                                ?: displayContext.getString(
                                    R.string.text_bingo_force_logout_default_msg)
                            if (singleton.forceOffline) {
                                LogHelper.i("强制下线弹窗已经显示,不再重复显示")
                                return LogoutResult(
                                    code =  base.code,
                                    msg = logoutMsg,
                                )
                            } else {
                                val scope = singleton.scope
                                scope.launch(Dispatchers.Main) {
                                    ShowActivityCoroutine.invokeFromScope(activity, logoutMsg)
                                }
                            }
                            return LogoutResult(
                                code = base.code,
                                msg =  base.msg
                                    ?: displayContext.getString(
                                        R.string.text_bingo_special_empty_msg),

                                )
                        }
                        // With no activity, the caller receives ApiFailure with -3003 even though
                        // the forced logout above has already run.
                        return ApiFailure(
                            code =  base.code,
                            msg =  base.msg
                                ?: displayContext.getString(
                                    R.string.text_bingo_special_empty_msg),
                        )
                    }
                    else -> {
                        return ApiFailure(
                            code =  base.code,
                            msg =  base.msg
                                ?: displayContext.getString(
                                    R.string.text_bingo_special_empty_msg),
                        )
                    }
                }
            }
            is HttpError -> {
                val exception = result.exception
                val errorCode: Int
                // Exception mapping matches checkVersion: HTTP status for ServerException, its own
                // code for ErrorCodeException, otherwise -1.
                val errorMessage: String = when (exception) {
                    is ServerException -> {
                        errorCode = exception.httpCode
                        exception.describeError(displayContext)
                    }
                    is ApiException -> {
                        errorCode = exception.code
                        exception.msg.trimOrEmpty()
                    }
                    else -> {
                        errorCode = -1
                        exception.localizedMessage
                            ?: displayContext.getString(
                                R.string.text_bingo_unknow_exception
                            )
                    }
                }
                val reqId = result.requestId
                // The error row is skipped when the request id is null or empty.
                reqId?.takeIf { it.isNotEmpty() }?.let {
                    LocalLogModel(requestId = reqId, url = result.url, errorMsg = errorMessage, errorCode = errorCode)
                }?.also {
                    ContextProvider.sessionState.globalViewModel.postLog(it)
                }
                ApiFailure(code = errorCode, msg = errorMessage)
            }
        }
    }

    /**
     * Takes no Context and uses only the base params. It returns a PrivacyModel on success.
     */
    suspend fun requestPrivacyAgreement(): ApiResult<PrivacyModel> {
        val reqUrl = "/game-app-server-api/api/v1/sys/game/sea/privacy/agreement"
        val params =  RequestHelper.buildAppIdentity()
        val reqApi = reqUrl.normalizeText()
        LogHelper.i("请求地址: $reqApi", tag = "Network")
        // No signature argument is passed to post2 here, unlike the other three calls.
        val result = HttpClient.post2(reqApi, params)
        val resourceHelper = ResourceHelper()
        val emptyDataText = resourceHelper.getEmptyDataText()
        val displayContext = resourceHelper.getDisplayContext()

        return when (result) {
            is HttpSuccess -> {
                val typeResolver = ResponseTypeResolver()
                var body = result.data
                LogHelper.i("请求结果 ↓ ↓ ↓ ↓ ↓ ↓ ↓ ↓ :\n", tag = "Network")
                LogHelper.i("url: ${result.url}\n", tag = "Network")
                // Log the raw body in chunks of 2000 characters
                var end = 0
                // Same chunked logging as above. A body of exactly 2000 characters gives a single
                // piece, because end then equals the length and the else branch is taken.
                for (start in 0 until body.length step 2000) {
                    end += 2000
                    if (end > body.length) {
                        LogHelper.i(body.substring(start, body.length), tag = "Network")
                    } else {
                        LogHelper.i(body.substring(start, end), tag = "Network")
                    }
                }
                LogHelper.i("请求结果 ↑ ↑ ↑ ↑ ↑ ↑ ↑ ↑ :\n", tag = "Network")
                val encrypted = result.encrypted
                val reqId = result.requestId
                // The encrypted flag comes from the HTTP result itself, so this call decrypts only
                // when the response says so, whatever the request looked like.
                if (encrypted) {
                    body = RequestHelper.decryptResponse(body)
                    LogHelper.i("解密后的data: $body", tag = "Network")
                }
                if (!reqId.isNullOrEmpty()) {
                    ContextProvider.sessionState.globalViewModel.postLog(LocalLogModel(requestId = reqId, responseParams = body))
                }
                // Parsing targets BaseModel of PrivacyModel, and any failure becomes null.
                val base: BaseModel<PrivacyModel>? = try {
                    val type = typeResolver.resolve(typeOf<PrivacyModel>().javaType)
                    val baseType = Types.newParameterizedType(BaseModel::class.java, type)
                    MoshiProvider.moshi.adapter<BaseModel<PrivacyModel>>(baseType).fromJson(body)
                } catch (e: Exception) {
                    LogHelper.e("Response convert error: ${e.message}", tag = "Network")
                    null
                }
                if (base == null) {
                    return ApiFailure(
                        code = 1,
                        msg = displayContext.getString(
                            R.string.text_bingo_response_invalid
                        )
                    )
                }
                when (base.code) {
                    0 -> {
                        // Null data under code 0 is reported with the empty-data text, not as
                        // success.
                        val data = base.data
                            ?: return ApiFailure(
                                code = 1,
                                msg = emptyDataText
                            )
                        return ApiSuccess(data = data)
                    }
                    -3003 ->{
                        // A -3003 response here also forces a logout, even though this request
                        // carries no auth token.
                        BingoSdkCore.getInstance().forceLogout()
                        val singleton = ContextProvider.sessionState
                        val activity = singleton.activityRef.get()
                        if (activity != null) {
                            val logoutMsg = base.msg
                                ?: displayContext.getString(
                                    R.string.text_bingo_force_logout_default_msg)
                            if (singleton.forceOffline) {
                                LogHelper.i("强制下线弹窗已经显示,不再重复显示")
                                return LogoutResult(
                                    code =  base.code,
                                    msg = logoutMsg,
                                )
                            } else {
                                val scope = singleton.scope
                                // As elsewhere, the dialog is started on the main dispatcher and
                                // not awaited.
                                scope.launch(Dispatchers.Main) {
                                    ShowActivityCoroutine.invokeFromScope(activity, logoutMsg)
                                }
                            }
                            return LogoutResult(
                                code = base.code,
                                msg =  base.msg
                                    ?: displayContext.getString(
                                        R.string.text_bingo_special_empty_msg),

                                )
                        }
                        // Reached only when no activity is available.
                        return ApiFailure(
                            code =  base.code,
                            msg =  base.msg
                                ?: displayContext.getString(
                                    R.string.text_bingo_special_empty_msg),
                        )
                    }
                    else -> {
                        return ApiFailure(
                            code =  base.code,
                            msg =  base.msg
                                ?: displayContext.getString(
                                    R.string.text_bingo_special_empty_msg),
                        )
                    }
                }
            }
            is HttpError -> {
                val exception = result.exception
                val errorCode: Int
                // errorMessage is never null: each branch supplies either a real text or a
                // localized fallback.
                val errorMessage: String = when (exception) {
                    is ServerException -> {
                        errorCode = exception.httpCode
                        exception.describeError(displayContext)
                    }
                    is ApiException -> {
                        errorCode = exception.code
                        exception.msg.trimOrEmpty()
                    }
                    else -> {
                        errorCode = -1
                        exception.localizedMessage
                            ?: displayContext.getString(
                                R.string.text_bingo_unknow_exception
                            )
                    }
                }
                val reqId = result.requestId
                // The log model uses the outer reqId, which is the same non-empty value let
                // receives.
                reqId?.takeIf { it.isNotEmpty() }?.let {
                    LocalLogModel(requestId = reqId, url = result.url, errorMsg = errorMessage, errorCode = errorCode)
                }?.also {
                    ContextProvider.sessionState.globalViewModel.postLog(it)
                }
                ApiFailure(code = errorCode, msg = errorMessage)
            }
        }
    }

    /**
     * Reports an app-open event using log params built from the SDK's application context. The
     * server's data may be absent and still count as success.
     */
    suspend fun reportGameStart(): ApiResult<String?> {
        LogHelper.i("Reporting game start data...")
        val context = ContextProvider.context
        val reqUrl = "/game-app-server-api/api/v1/sys/log/app/open"
        val params = RequestHelper.buildDeviceParams(context)
        val reqApi = reqUrl.normalizeText()
        LogHelper.i("请求地址: $reqApi", tag = "Network")
        val result = HttpClient.post2(reqApi, params, signature = RequestHelper.signature())
        // Only the display context is needed because this call never reports empty data as an
        // error.
        val displayContext = ResourceHelper().getDisplayContext()

        return when (result) {
            is HttpSuccess -> {
                val typeResolver = ResponseTypeResolver()
                // The response is logged, decrypted and recorded in the same order as the other
                // calls.
                var body = result.data
                LogHelper.i("请求结果 ↓ ↓ ↓ ↓ ↓ ↓ ↓ ↓ :\n", tag = "Network")
                LogHelper.i("url: ${result.url}\n", tag = "Network")
                // Log the raw body in chunks of 2000 characters
                var end = 0
                for (start in 0 until body.length step 2000) {
                    end += 2000
                    if (end > body.length) {
                        LogHelper.i(body.substring(start, body.length), tag = "Network")
                    } else {
                        LogHelper.i(body.substring(start, end), tag = "Network")
                    }
                }
                LogHelper.i("请求结果 ↑ ↑ ↑ ↑ ↑ ↑ ↑ ↑ :\n", tag = "Network")
                val encrypted = result.encrypted
                val reqId = result.requestId
                if (encrypted) {
                    body = RequestHelper.decryptResponse(body)
                    LogHelper.i("解密后的data: $body", tag = "Network")
                }
                if (!reqId.isNullOrEmpty()) {
                    ContextProvider.sessionState.globalViewModel.postLog(LocalLogModel(requestId = reqId, responseParams = body))
                }
                val base: BaseModel<String?>? = try {
                    // The payload type is a nullable String, so a missing or null data field
                    // parses without error.
                    val type = typeResolver.resolve(typeOf<String?>().javaType)
                    val baseType = Types.newParameterizedType(BaseModel::class.java, type)
                    MoshiProvider.moshi.adapter<BaseModel<String?>>(baseType).fromJson(body)
                } catch (e: Exception) {
                    LogHelper.e("Response convert error: ${e.message}", tag = "Network")
                    null
                }
                if (base == null) {
                    return ApiFailure(
                        code = 1,
                        msg = displayContext.getString(
                            R.string.text_bingo_response_invalid
                        )
                    )
                }
                when (base.code) {
                    0 -> {
                        // Any code-0 response is a success here, with data passed through even
                        // when it is null.
                        return ApiSuccess(data = base.data)
                    }
                    -3003 ->{
                        // Logout is forced first, as in the other calls.
                        BingoSdkCore.getInstance().forceLogout()
                        val singleton = ContextProvider.sessionState
                        val activity = singleton.activityRef.get()
                        if (activity != null) {
                            val logoutMsg = base.msg
                                ?: displayContext.getString(
                                    R.string.text_bingo_force_logout_default_msg)
                            if (singleton.forceOffline) {
                                LogHelper.i("强制下线弹窗已经显示,不再重复显示")
                                return LogoutResult(
                                    code =  base.code,
                                    msg = logoutMsg,
                                )
                            } else {
                                val scope = singleton.scope
                                // Unlike the other calls, this launch passes no dispatcher, so the
                                // dialog coroutine runs on the session scope's own context. It
                                // also uses ShowSessionCoroutine, which takes the message before
                                // the activity.
                                scope.launch {
                                    ShowSessionCoroutine.invokeFromScope(logoutMsg, activity)
                                }
                            }
                            // The returned message uses the special empty fallback when the server
                            // sent none, so it can differ from the text passed to the coroutine.
                            return LogoutResult(
                                code = base.code,
                                msg =  base.msg
                                    ?: displayContext.getString(
                                        R.string.text_bingo_special_empty_msg),

                                )
                        }
                        return ApiFailure(
                            code =  base.code,
                            msg =  base.msg
                                ?: displayContext.getString(
                                    R.string.text_bingo_special_empty_msg),
                        )
                    }
                    else -> {
                        // Any other server code is returned as ApiFailure with the server's code
                        // and message.
                        return ApiFailure(
                            code =  base.code,
                            msg =  base.msg
                                ?: displayContext.getString(
                                    R.string.text_bingo_special_empty_msg),
                        )
                    }
                }
            }
            is HttpError -> {
                val exception = result.exception
                val errorCode: Int
                // Error mapping is the same three-way split as in the other methods.
                val errorMessage: String = when (exception) {
                    is ServerException -> {
                        errorCode = exception.httpCode
                        exception.describeError(displayContext)
                    }
                    is ApiException -> {
                        errorCode = exception.code
                        exception.msg.trimOrEmpty()
                    }
                    else -> {
                        errorCode = -1
                        exception.localizedMessage
                            ?: displayContext.getString(
                                R.string.text_bingo_unknow_exception
                            )
                    }
                }
                val reqId = result.requestId
                // A local error row is written only for a non-empty request id, which keeps one
                // row per identified request.
                reqId?.takeIf { it.isNotEmpty() }?.let {
                    LocalLogModel(requestId = reqId, url = result.url, errorMsg = errorMessage, errorCode = errorCode)
                }?.also {
                    ContextProvider.sessionState.globalViewModel.postLog(it)
                }
                // The caller gets the mapped code and message, and the local log holds the same
                // values.
                ApiFailure(code = errorCode, msg = errorMessage)
            }
        }
    }
}
