/*
 * Calls four game-server endpoints with HTTP POST and turns each reply into an ApiResult. Each
 * method builds its request body with RequestHelper, turns the path into a full URL with
 * DisplayUtils and posts it through HttpClient. It then runs the same steps on the reply: print
 * the body in slices, decrypt it when the result is flagged encrypted, and save a LocalLogModel
 * through the session's log DAO when a log tag is present. Finally it parses the body with Moshi
 * into a BaseModel of the method's payload type and maps the envelope code to Success,
 * LogoutRequired or Error. Code -3003 also calls BingoSdkCore.forceLogout and may show a dialog on
 * the session coroutine scope. Transport failures are mapped by exception type to a code and a
 * message.
 */
package cn.lanrivio.sdk.account

import android.content.Context

import androidx.appcompat.app.AppCompatActivity

import cn.lanrivio.sdk.BingoSdkCore
import cn.lanrivio.sdk.R
import cn.lanrivio.sdk.ads.MoshiProvider
import cn.lanrivio.sdk.network.ApiException
import cn.lanrivio.sdk.network.ApiResult
import cn.lanrivio.sdk.network.BusinessException
import cn.lanrivio.sdk.network.ErrorMessageProvider
import cn.lanrivio.sdk.network.HttpClient
import cn.lanrivio.sdk.network.HttpResult
import cn.lanrivio.sdk.network.RequestHelper
import cn.lanrivio.sdk.network.ResponseDumper
import cn.lanrivio.sdk.model.BaseModel
import cn.lanrivio.sdk.model.GameModel
import cn.lanrivio.sdk.model.LocalLogModel
import cn.lanrivio.sdk.model.PrivacyModel
import cn.lanrivio.sdk.model.UpdateModel
import cn.lanrivio.sdk.core.ContextProvider
import cn.lanrivio.sdk.support.DisplayUtils
import cn.lanrivio.sdk.util.DeviceUtil
import cn.lanrivio.sdk.util.LogHelper

import com.squareup.moshi.Types

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

import kotlin.reflect.typeOf
import kotlin.reflect.javaType

import kotlinx.coroutines.launch

/**
 * ServerApi has no fields, so one instance can serve any call in any order. Each method creates
 * its own helpers and reads shared state only through ContextProvider.
 */
class ServerApi {

    /**
     * Fetches the game configuration. It returns Success wrapping a GameModel only when the
     * envelope code is 0 and data is non-null; every other path gives Error or LogoutRequired, as
     * traced below.
     */
    fun getSeaConfig(context: Context): ApiResult {
        val signDerArray = ContextProvider.signingCertificates()
        val params = RequestHelper.commonParams(context, needCommParams = true, isLogin = true)
        // The signing certificate data from ContextProvider is added under the key
        // signingCertificates after commonParams has built the rest of the body.
        params.put("signingCertificates", signDerArray)
        val path = "/game-app-server-api/api/v1/sys/game/sea/config"
        // The host comes from DisplayUtils.absoluteUrl, which turns the relative path into the
        // full URL that is logged and posted.
        val url = DisplayUtils.absoluteUrl(path)
        LogHelper.i("请求地址: $url")
        // The token from RequestHelper goes with the POST; getPrivacyAgreement is the only method
        // in this class that passes no token.
        val token = RequestHelper.token()
        // HttpClient.post returns the finished HttpResult directly, so this method does not return
        // until the request has completed on the calling thread.
        val httpResult = HttpClient.post(
            url = url,
            jsonParams = params,
            token = token
        )
        val errorProvider = ErrorMessageProvider()
        // networkErrorMessage is read only in one case: an envelope with code 0 that carries no
        // data.
        val networkErrorMessage = errorProvider.defaultMessage()
        // resources holds the application Context from ContextProvider, and every fallback string
        // below is read through its getString.
        val resources = ContextProvider.appContext()

        return when (httpResult) {
            is HttpResult.Success -> {
                ResponseDumper()
                // bodyToParse starts as the raw body. It is replaced by the decrypted text when
                // the result is flagged encrypted. The slices are printed from the raw form, while
                // saving and parsing use the final form.
                var bodyToParse = httpResult.body
                LogHelper.i("请求结果 ↓ ↓ ↓ ↓ ↓ ↓ ↓ ↓ :\n")
                LogHelper.i("url: ${httpResult.url}\n")
                // 响应内容按2000字符分段打印
                for (start in 0..bodyToParse.length - 1 step 2000) {
                    // Splits the body into 2000-character slices for the log. A 4500-character
                    // body prints 0–2000, 2000–4000 and then 4000–4500, where the last end is
                    // clamped to the length. An empty body gives the empty range 0..-1, so nothing
                    // prints between the markers.
                    val end = start + 2000
                    if (end > bodyToParse.length) {
                        LogHelper.i(bodyToParse.substring(start, bodyToParse.length))
                    } else {
                        LogHelper.i(bodyToParse.substring(start, end))
                    }
                }
                LogHelper.i("请求结果 ↑ ↑ ↑ ↑ ↑ ↑ ↑ ↑ :\n")
                val isEncrypted = httpResult.isEncrypted
                val successLogTag = httpResult.logTag
                // Decryption must come before both the log insert and the Moshi parse, because
                // both read bodyToParse. Reversing the order would store and parse the encrypted
                // text.
                if (isEncrypted) {
                    bodyToParse = RequestHelper.decrypt(bodyToParse)
                    LogHelper.i("解密后的data: $bodyToParse")
                }
                // A null or empty logTag skips saving. Otherwise the decrypted body is inserted
                // through the session's log DAO before parsing begins, so it is stored even if
                // parsing then fails.
                if (!successLogTag.isNullOrEmpty()) {
                    val logModel = LocalLogModel(tag = successLogTag, data = bodyToParse)
                    ContextProvider.session().logDao().insert(logModel)
                }

                // Any Exception raised while building the adapter or reading the JSON is logged
                // and becomes null, so malformed JSON does not propagate out of this method.
                val parsed: BaseModel<GameModel>? = try {
                    val javaType: Type = typeOf<GameModel>().javaType
                    // typeOf gives the Java Type of the payload, and Types.newParameterizedType
                    // wraps it as BaseModel<GameModel>. This lets Moshi choose an adapter for the
                    // generic envelope instead of a raw BaseModel.
                    val type: ParameterizedType = Types.newParameterizedType(BaseModel::class.java, javaType)
                    MoshiProvider.moshi().adapter<BaseModel<GameModel>>(type).fromJson(bodyToParse)
                } catch (e: Exception) {
                    LogHelper.e("Response convert error: ${e.message}")
                    null
                }

                // parsed is null either after a caught exception or when fromJson returns null for
                // a JSON null body. Both cases give Error with code 1 and the invalid-response
                // string.
                if (parsed == null) {
                    ApiResult.Error(1, resources.getString(R.string.text_bingo_response_invalid))
                } else {
                    // Envelope code 0 means success and -3003 starts the forced-logout path. Any
                    // other value is passed through as Error with the server's own code and msg.
                    when (parsed.code) {
                        0 -> {
                            // A code-0 reply with null data still fails here with Error(1,
                            // networkErrorMessage), so this method never returns Success with a
                            // null GameModel.
                            parsed.data?.let { data ->
                                ApiResult.Success(data)
                            } ?: run {
                                ApiResult.Error(1, networkErrorMessage)
                            }
                        }
                        -3003 -> {
                            //清空账号信息
                            BingoSdkCore.getInstance().forceLogout()
                            // forceLogout has already run before this lookup, so account data is
                            // cleared whether or not a dialog can be shown. get() on the stored
                            // reference may return null when no activity is held.
                            val activity = ContextProvider.session().currentActivity().get() as AppCompatActivity?
                            if (activity != null) {
                                // The dialog text falls back to the force-logout default string
                                // when the server sends no msg.
                                val dialogMsg = parsed.msg ?: resources.getString(R.string.text_bingo_force_logout_default_msg)
                                // 强制下线弹窗已显示时不再重复弹窗,只返回错误
                                if (ContextProvider.session().isForceLogoutShowing()){
                                    LogHelper.i("强制下线弹窗已经显示,不再重复显示")
                                    // When a dialog is already on screen, no second one is
                                    // launched. The result still carries -3003 together with the
                                    // dialog text.
                                    ApiResult.LogoutRequired(parsed.code, dialogMsg)
                                }else{
                                    //显示弹窗
                                    ContextProvider.session().scope().launch {
                                        // The dialog is shown inside a coroutine on the session
                                        // scope, so this branch can return LogoutRequired before
                                        // the dialog appears.
                                        ContextProvider.session().showForceLogoutDialog(activity, dialogMsg)
                                    }
                                    // The returned message falls back to the special-empty string,
                                    // not the force-logout default used for the dialog. With a
                                    // null msg, the caller's text and the dialog's text therefore
                                    // differ.
                                    ApiResult.LogoutRequired(parsed.code, parsed.msg ?: resources.getString(R.string.text_bingo_special_empty_msg))
                                }
                            } else {
                                // Without a live activity the result is a plain Error carrying
                                // -3003, not LogoutRequired, even though forceLogout has already
                                // run.
                                ApiResult.Error(parsed.code, parsed.msg ?: resources.getString(R.string.text_bingo_special_empty_msg))
                            }
                        }
                        else -> {
                            ApiResult.Error(parsed.code, parsed.msg ?: resources.getString(R.string.text_bingo_special_empty_msg))
                        }
                    }
                }
            }
            is HttpResult.Failure -> {
                val exception = httpResult.exception
                val errorCode: Int
                val message: String
                // BusinessException supplies its own code and builds its message from the context.
                // ApiException supplies a code and a message key that DisplayUtils localizes. Any
                // other exception becomes code -1.
                when (exception) {
                    is BusinessException -> {
                        errorCode = exception.code
                        message = exception.message(resources)
                    }
                    is ApiException -> {
                        errorCode = exception.code
                        message = DisplayUtils.localize(exception.messageKey)
                    }
                    else -> {
                        errorCode = -1
                        // localizedMessage can be null for exceptions created without a message,
                        // so the unknown-exception string fills in.
                        message = exception.localizedMessage ?: resources.getString(R.string.text_bingo_unknow_exception)
                    }
                }
                // Log local failure if requested
                val logTag = httpResult.logTag
                if (!logTag.isNullOrEmpty()) {
                    // The failure record stores logExtra in its url field, together with the same
                    // message and code the caller receives.
                    val logModel = LocalLogModel(tag = logTag, url = httpResult.logExtra, errorMessage = message, errorCode = errorCode)
                    ContextProvider.session().logDao().insert(logModel)
                }
                // A transport failure is always returned as Error, never LogoutRequired, because
                // code -3003 is only read from a parsed body.
                ApiResult.Error(errorCode, message)
            }
        }
    }

    /**
     *检测版本,是否需要更新,是否有新版本等.
     */
    fun checkVersion(context: Context): ApiResult {
        // The app's own version code from DeviceUtil is sent under the key gameVersionName.
        val gameVersionCode = DeviceUtil.getAppVersionCode(context)
        // The body is built with baseParams rather than the commonParams call used by
        // getSeaConfig, and the two version entries are added to it afterward.
        val params = RequestHelper.baseParams()
        // sdkVersionName is always sent as the fixed Long 1000.
        params.put("sdkVersionName", 1000L)
        params.put("gameVersionName", gameVersionCode)
        val path = "/game-app-server-api/api/v1/sys/version/check/android"
        val url = DisplayUtils.absoluteUrl(path)
        LogHelper.i("请求地址: $url")
        val token = RequestHelper.token()
        val httpResult = HttpClient.post(
            url = url,
            jsonParams = params,
            token = token
        )
        val errorProvider = ErrorMessageProvider()
        val networkErrorMessage = errorProvider.defaultMessage()
        val resources = ContextProvider.appContext()

        // Reply handling follows getSeaConfig step for step; only the payload type differs. A
        // code-0 reply needs a non-null UpdateModel to become Success.
        return when (httpResult) {
            is HttpResult.Success -> {
                ResponseDumper()
                var bodyToParse = httpResult.body
                LogHelper.i("请求结果 ↓ ↓ ↓ ↓ ↓ ↓ ↓ ↓ :\n")
                LogHelper.i("url: ${httpResult.url}\n")
                // 响应内容按2000字符分段打印
                for (start in 0..bodyToParse.length - 1 step 2000) {
                    val end = start + 2000
                    if (end > bodyToParse.length) {
                        LogHelper.i(bodyToParse.substring(start, bodyToParse.length))
                    } else {
                        LogHelper.i(bodyToParse.substring(start, end))
                    }
                }
                LogHelper.i("请求结果 ↑ ↑ ↑ ↑ ↑ ↑ ↑ ↑ :\n")
                val isEncrypted = httpResult.isEncrypted
                val successLogTag = httpResult.logTag
                if (isEncrypted) {
                    bodyToParse = RequestHelper.decrypt(bodyToParse)
                    LogHelper.i("解密后的data: $bodyToParse")
                }
                if (!successLogTag.isNullOrEmpty()) {
                    val logModel = LocalLogModel(tag = successLogTag, data = bodyToParse)
                    ContextProvider.session().logDao().insert(logModel)
                }

                // The adapter targets BaseModel<UpdateModel>. Any parse exception falls through to
                // Error with code 1, as in getSeaConfig.
                val parsed: BaseModel<UpdateModel>? = try {
                    val javaType: Type = typeOf<UpdateModel>().javaType
                    val type: ParameterizedType = Types.newParameterizedType(BaseModel::class.java, javaType)
                    MoshiProvider.moshi().adapter<BaseModel<UpdateModel>>(type).fromJson(bodyToParse)
                } catch (e: Exception) {
                    LogHelper.e("Response convert error: ${e.message}")
                    null
                }

                if (parsed == null) {
                    ApiResult.Error(1, resources.getString(R.string.text_bingo_response_invalid))
                } else {
                    when (parsed.code) {
                        0 -> {
                            parsed.data?.let { data ->
                                ApiResult.Success(data)
                            } ?: run {
                                ApiResult.Error(1, networkErrorMessage)
                            }
                        }
                        -3003 -> {
                            //清空账号信息
                            BingoSdkCore.getInstance().forceLogout()
                            // A version check can also end the session: code -3003 clears the
                            // account through forceLogout before any update information is
                            // returned.
                            val activity = ContextProvider.session().currentActivity().get() as AppCompatActivity?
                            if (activity != null) {
                                val dialogMsg = parsed.msg ?: resources.getString(R.string.text_bingo_force_logout_default_msg)
                                // 强制下线弹窗已显示时不再重复弹窗,只返回错误
                                if (ContextProvider.session().isForceLogoutShowing()){
                                    LogHelper.i("强制下线弹窗已经显示,不再重复显示")
                                    ApiResult.LogoutRequired(parsed.code, dialogMsg)
                                }else{
                                    //显示弹窗
                                    ContextProvider.session().scope().launch {
                                        ContextProvider.session().showForceLogoutDialog(activity, dialogMsg)
                                    }
                                    ApiResult.LogoutRequired(parsed.code, parsed.msg ?: resources.getString(R.string.text_bingo_special_empty_msg))
                                }
                            } else {
                                ApiResult.Error(parsed.code, parsed.msg ?: resources.getString(R.string.text_bingo_special_empty_msg))
                            }
                        }
                        else -> {
                            ApiResult.Error(parsed.code, parsed.msg ?: resources.getString(R.string.text_bingo_special_empty_msg))
                        }
                    }
                }
            }
            is HttpResult.Failure -> {
                val exception = httpResult.exception
                val errorCode: Int
                val message: String
                when (exception) {
                    is BusinessException -> {
                        errorCode = exception.code
                        message = exception.message(resources)
                    }
                    is ApiException -> {
                        errorCode = exception.code
                        message = DisplayUtils.localize(exception.messageKey)
                    }
                    else -> {
                        errorCode = -1
                        message = exception.localizedMessage ?: resources.getString(R.string.text_bingo_unknow_exception)
                    }
                }
                // Log local failure if requested
                val logTag = httpResult.logTag
                if (!logTag.isNullOrEmpty()) {
                    val logModel = LocalLogModel(tag = logTag, url = httpResult.logExtra, errorMessage = message, errorCode = errorCode)
                    ContextProvider.session().logDao().insert(logModel)
                }
                ApiResult.Error(errorCode, message)
            }
        }
    }

    /**
     * Fetches the privacy agreement. It takes no Context and passes no token, and baseParams alone
     * forms the request body.
     */
    fun getPrivacyAgreement(): ApiResult {
        val params = RequestHelper.baseParams()
        val path = "/game-app-server-api/api/v1/sys/game/sea/privacy/agreement"
        val url = DisplayUtils.absoluteUrl(path)
        LogHelper.i("请求地址: $url")
        // HttpClient.post is called without the token argument, so whatever default that parameter
        // declares applies.
        val httpResult = HttpClient.post(
            url = url,
            jsonParams = params
        )
        val errorProvider = ErrorMessageProvider()
        val networkErrorMessage = errorProvider.defaultMessage()
        val resources = ContextProvider.appContext()

        return when (httpResult) {
            is HttpResult.Success -> {
                ResponseDumper()
                var bodyToParse = httpResult.body
                LogHelper.i("请求结果 ↓ ↓ ↓ ↓ ↓ ↓ ↓ ↓ :\n")
                LogHelper.i("url: ${httpResult.url}\n")
                // 响应内容按2000字符分段打印
                for (start in 0..bodyToParse.length - 1 step 2000) {
                    val end = start + 2000
                    if (end > bodyToParse.length) {
                        LogHelper.i(bodyToParse.substring(start, bodyToParse.length))
                    } else {
                        LogHelper.i(bodyToParse.substring(start, end))
                    }
                }
                LogHelper.i("请求结果 ↑ ↑ ↑ ↑ ↑ ↑ ↑ ↑ :\n")
                val isEncrypted = httpResult.isEncrypted
                val successLogTag = httpResult.logTag
                if (isEncrypted) {
                    bodyToParse = RequestHelper.decrypt(bodyToParse)
                    LogHelper.i("解密后的data: $bodyToParse")
                }
                if (!successLogTag.isNullOrEmpty()) {
                    val logModel = LocalLogModel(tag = successLogTag, data = bodyToParse)
                    ContextProvider.session().logDao().insert(logModel)
                }

                // The payload is parsed as PrivacyModel inside the same BaseModel envelope. A
                // missing data field on code 0 becomes Error(1, networkErrorMessage).
                val parsed: BaseModel<PrivacyModel>? = try {
                    val javaType: Type = typeOf<PrivacyModel>().javaType
                    val type: ParameterizedType = Types.newParameterizedType(BaseModel::class.java, javaType)
                    MoshiProvider.moshi().adapter<BaseModel<PrivacyModel>>(type).fromJson(bodyToParse)
                } catch (e: Exception) {
                    LogHelper.e("Response convert error: ${e.message}")
                    null
                }

                if (parsed == null) {
                    ApiResult.Error(1, resources.getString(R.string.text_bingo_response_invalid))
                } else {
                    when (parsed.code) {
                        0 -> {
                            parsed.data?.let { data ->
                                ApiResult.Success(data)
                            } ?: run {
                                ApiResult.Error(1, networkErrorMessage)
                            }
                        }
                        -3003 -> {
                            //清空账号信息
                            BingoSdkCore.getInstance().forceLogout()
                            // The forced-logout path applies here too, so a -3003 reply to this
                            // request clears the account.
                            val activity = ContextProvider.session().currentActivity().get() as AppCompatActivity?
                            if (activity != null) {
                                val dialogMsg = parsed.msg ?: resources.getString(R.string.text_bingo_force_logout_default_msg)
                                // 强制下线弹窗已显示时不再重复弹窗,只返回错误
                                if (ContextProvider.session().isForceLogoutShowing()){
                                    LogHelper.i("强制下线弹窗已经显示,不再重复显示")
                                    ApiResult.LogoutRequired(parsed.code, dialogMsg)
                                }else{
                                    //显示弹窗
                                    ContextProvider.session().scope().launch {
                                        ContextProvider.session().showForceLogoutDialog(activity, dialogMsg)
                                    }
                                    ApiResult.LogoutRequired(parsed.code, parsed.msg ?: resources.getString(R.string.text_bingo_special_empty_msg))
                                }
                            } else {
                                ApiResult.Error(parsed.code, parsed.msg ?: resources.getString(R.string.text_bingo_special_empty_msg))
                            }
                        }
                        else -> {
                            ApiResult.Error(parsed.code, parsed.msg ?: resources.getString(R.string.text_bingo_special_empty_msg))
                        }
                    }
                }
            }
            is HttpResult.Failure -> {
                val exception = httpResult.exception
                val errorCode: Int
                val message: String
                when (exception) {
                    is BusinessException -> {
                        errorCode = exception.code
                        message = exception.message(resources)
                    }
                    is ApiException -> {
                        errorCode = exception.code
                        message = DisplayUtils.localize(exception.messageKey)
                    }
                    else -> {
                        errorCode = -1
                        message = exception.localizedMessage ?: resources.getString(R.string.text_bingo_unknow_exception)
                    }
                }
                // Log local failure if requested
                val logTag = httpResult.logTag
                if (!logTag.isNullOrEmpty()) {
                    val logModel = LocalLogModel(tag = logTag, url = httpResult.logExtra, errorMessage = message, errorCode = errorCode)
                    ContextProvider.session().logDao().insert(logModel)
                }
                ApiResult.Error(errorCode, message)
            }
        }
    }

    /**
     * Reports an app-open event and returns the server's optional string data.
     */
    fun reportGameStart(): ApiResult {
        LogHelper.i("Reporting game start data...")

        val resources = ContextProvider.appContext()
        // openAppParams receives the application Context from ContextProvider, because this method
        // has no Context parameter of its own.
        val params = RequestHelper.openAppParams(resources)
        val path = "/game-app-server-api/api/v1/sys/log/app/open"
        val url = DisplayUtils.absoluteUrl(path)
        LogHelper.i("请求地址: $url")
        // Unlike getPrivacyAgreement, this report sends the current token with the request.
        val token = RequestHelper.token()
        val httpResult = HttpClient.post(
            url = url,
            jsonParams = params,
            token = token
        )
        val errorProvider = ErrorMessageProvider()

        return when (httpResult) {
            is HttpResult.Success -> {
                ResponseDumper()
                var bodyToParse = httpResult.body
                LogHelper.i("请求结果 ↓ ↓ ↓ ↓ ↓ ↓ ↓ ↓ :\n")
                LogHelper.i("url: ${httpResult.url}\n")
                // 响应内容按2000字符分段打印
                for (start in 0..bodyToParse.length - 1 step 2000) {
                    val end = start + 2000
                    if (end > bodyToParse.length) {
                        LogHelper.i(bodyToParse.substring(start, bodyToParse.length))
                    } else {
                        LogHelper.i(bodyToParse.substring(start, end))
                    }
                }
                LogHelper.i("请求结果 ↑ ↑ ↑ ↑ ↑ ↑ ↑ ↑ :\n")
                val isEncrypted = httpResult.isEncrypted
                val successLogTag = httpResult.logTag
                if (isEncrypted) {
                    bodyToParse = RequestHelper.decrypt(bodyToParse)
                    LogHelper.i("解密后的data: $bodyToParse")
                }
                if (!successLogTag.isNullOrEmpty()) {
                    val logModel = LocalLogModel(tag = successLogTag, data = bodyToParse)
                    ContextProvider.session().logDao().insert(logModel)
                }

                // The payload type is a nullable String, so a reply whose data field is absent or
                // null still parses successfully.
                val parsed: BaseModel<String?>? = try {
                    val javaType: Type = typeOf<String?>().javaType
                    val type: ParameterizedType = Types.newParameterizedType(BaseModel::class.java, javaType)
                    MoshiProvider.moshi().adapter<BaseModel<String?>>(type).fromJson(bodyToParse)
                } catch (e: Exception) {
                    LogHelper.e("Response convert error: ${e.message}")
                    null
                }

                if (parsed == null) {
                    ApiResult.Error(1, resources.getString(R.string.text_bingo_response_invalid))
                } else {
                    when (parsed.code) {
                        0 -> {
                            // Unlike the other three methods, code 0 returns Success even when
                            // data is null, so callers of this method may receive Success(null).
                            ApiResult.Success(parsed.data)
                        }
                        -3003 -> {
                            //清空账号信息
                            BingoSdkCore.getInstance().forceLogout()
                            // The -3003 handling matches the other methods: logout first, then a
                            // dialog, LogoutRequired or Error, depending on the current activity
                            // and whether a dialog is already showing.
                            val activity = ContextProvider.session().currentActivity().get() as AppCompatActivity?
                            if (activity != null) {
                                val dialogMsg = parsed.msg ?: resources.getString(R.string.text_bingo_force_logout_default_msg)
                                // 强制下线弹窗已显示时不再重复弹窗,只返回错误
                                if (ContextProvider.session().isForceLogoutShowing()){
                                    LogHelper.i("强制下线弹窗已经显示,不再重复显示")
                                    ApiResult.LogoutRequired(parsed.code, dialogMsg)
                                }else{
                                    //显示弹窗
                                    ContextProvider.session().scope().launch {
                                        ContextProvider.session().showForceLogoutDialog(activity, dialogMsg)
                                    }
                                    ApiResult.LogoutRequired(parsed.code, parsed.msg ?: resources.getString(R.string.text_bingo_special_empty_msg))
                                }
                            } else {
                                ApiResult.Error(parsed.code, parsed.msg ?: resources.getString(R.string.text_bingo_special_empty_msg))
                            }
                        }
                        else -> {
                            ApiResult.Error(parsed.code, parsed.msg ?: resources.getString(R.string.text_bingo_special_empty_msg))
                        }
                    }
                }
            }
            is HttpResult.Failure -> {
                // Failures are mapped exactly as in the other methods: the exception type decides
                // the code, and a log tag decides whether a failure record is saved.
                val exception = httpResult.exception
                val errorCode: Int
                val message: String
                when (exception) {
                    is BusinessException -> {
                        errorCode = exception.code
                        message = exception.message(resources)
                    }
                    is ApiException -> {
                        errorCode = exception.code
                        message = DisplayUtils.localize(exception.messageKey)
                    }
                    else -> {
                        errorCode = -1
                        message = exception.localizedMessage ?: resources.getString(R.string.text_bingo_unknow_exception)
                    }
                }
                // Log local failure if requested
                val logTag = httpResult.logTag
                if (!logTag.isNullOrEmpty()) {
                    val logModel = LocalLogModel(tag = logTag, url = httpResult.logExtra, errorMessage = message, errorCode = errorCode)
                    ContextProvider.session().logDao().insert(logModel)
                }
                ApiResult.Error(errorCode, message)
            }
        }
    }

}
