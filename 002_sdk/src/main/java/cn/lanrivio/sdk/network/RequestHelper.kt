/*
 * Builds the JSON parameters, URLs and ids for SDK requests, and wraps request and response bodies
 * in two layers of encryption. The parameter builders nest: buildDeviceParams adds to
 * buildDefaultParams, which calls buildCommonParams, which starts from buildAppIdentity. Every
 * value is read from ContextProvider at call time, so nothing is cached. encryptPayload sends the
 * encrypted JSON as "v" and its key, encrypted with PUBLIC_KEY, as "k"; decryptResponse reads the
 * same two fields in reverse order.
 */
package cn.lanrivio.sdk.network

import android.content.Context
import android.os.Build
import cn.lanrivio.sdk.bean.LanguageType
import cn.lanrivio.sdk.crypto.Base64Util
import cn.lanrivio.sdk.crypto.CipherUtil
import cn.lanrivio.sdk.crypto.DeviceCodeBuilder
import cn.lanrivio.sdk.crypto.RsaUtil
import cn.lanrivio.sdk.util2.trimOrEmpty
import cn.lanrivio.sdk.session2.ContextProvider
import cn.lanrivio.sdk.util.DeviceUtil
import cn.lanrivio.sdk.util.LogHelper
import org.json.JSONObject
import java.security.SecureRandom
import java.util.UUID

object RequestHelper {

    // RSA 公钥，用于加密请求秘钥和解密响应秘钥
    private const val PUBLIC_KEY =
        "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAjo6TPIBt3KVqV9AkawzL97m36HuZAy2iwle6xtxtC6EqFozc1nu+mLRRMck6fqq4BdTSSYOnPOKfZwV4SU6ts7PlJq/ASXvdmUC8EXhXQuMYUJDIaVqGBu/M1IOJp4QMjUJ7aebEnLl/HSPmvxfTAAjnY6YZGX2hGXKs7/lH319hlJMC3Thb9vn07ksJlSWU0xnNuy/bjjvMvusSq2pV3+sdF47CqS7urC5WaoYZAhWCCbeaVdN/YA64cyGL2HhpVt6KraD9/JVB+xC5HMePPATk5xWQJ1xjEqITAJe2AJdl9LyoViqqzWpOyvrfZmElZ7NjGsISMRUM/nGdCFVpDwIDAQAB"

    /**
     * Each call makes a new 16-character key, so every payload gets its own. Any exception in
     * either encryption step is logged and the result becomes null, which callers have to handle.
     */
    private fun encryptPayload(payload: JSONObject): JSONObject? {
        val aesKey = generateRandomKey(16)
        LogHelper.i("加密前数据: $payload")

        return try {
            val jsonString = payload.toString()
            val jsonEncrypt = CipherUtil.encrypt(jsonString, aesKey)
            val keyEncrypt = RsaUtil.encrypt(aesKey, PUBLIC_KEY)

            JSONObject().apply {
                put("k", keyEncrypt)
                put("v", jsonEncrypt)
            }
        } catch (e: Exception) {
           LogHelper.e("数据加密错误: ${e.localizedMessage}")
            null
        }
    }

    /**
     * Extension form, so callers write params.encrypt(); it returns null in the same cases as
     * encryptPayload.
     */
    fun JSONObject.encrypt() = encryptPayload(this)

    /**
     * The host may point the SDK at another server with the key "server_url" in its channel config
     * (assets/bingoconfig.xml); without it the ServerConfig host stays.
     */
    fun buildUrl(api: String): String {
        // A non-String value fails the as? cast and falls back to ServerConfig.baseUrl, but an
        // empty string does not. Trailing slashes are dropped before api is appended, so
        // server_url "X//" with api "/login" gives "X/login".
        val serverUrl = ContextProvider.channelParam.extraMap["server_url"] as? String
        return (serverUrl?.trimEnd('/') ?: ServerConfig.baseUrl) + api
    }

    /** The session token, sent as the "token" header of a request made for the user. */
    fun signature(): String = ContextProvider.sessionState.accessToken

    /** The headers a request made for the user carries on top of the interceptor's. */
    fun requestHeaders(): Map<String, String> = mapOf("token" to signature())

    fun buildDefaultParams(context: Context): JSONObject =
        buildCommonParams(context, includeDeviceCode = true, includeSimulator = true)
    /**
     * Starts from the four ids of buildAppIdentity. includeDeviceCode adds deviceCode;
     * includeSimulator adds simulator and, only for an emulator, emuParam.
     */
    fun buildCommonParams(
        context: Context,
        includeDeviceCode: Boolean,
        includeSimulator: Boolean
    ): JSONObject {

        val params = buildAppIdentity()

        val timeZone = DeviceUtil.getTimezone()
        val language = ContextProvider.sessionState.language
        // This is the same LanguageType lookup HeaderInterceptor uses for Accept-Language, so the
        // body and the header carry the same language.
        val languageFactor = LanguageType.find(language.first, language.second)

        params.put("deviceSdkInt", Build.VERSION.SDK_INT)
        params.put("sdkVersionInt", 1000L)
        params.put("deviceType", "Android")
        params.put("timeZone", timeZone)
        params.put("oaid", ContextProvider.sessionState.gaid)
        params.put("lang", languageFactor)

        if (includeDeviceCode) {
            params.put("deviceCode", ContextProvider.sessionState.deviceCode)
        }

        if (includeSimulator) {
            val isSimulator = ContextProvider.sessionState.emulator
            params.put("simulator", isSimulator)
            if (isSimulator) {
                params.put("emuParam", ContextProvider.sessionState.emulatorDetail)
            }
        }

        return params
    }

    fun buildAppIdentity(): JSONObject {
        val appNumber = ContextProvider.channelParam.gameId
        val teamCompanyNumber = ContextProvider.channelParam.partnerId
        val channelNumber = ContextProvider.channelParam.channelId
        val number = ContextProvider.channelParam.dispatchId

        return JSONObject().apply {
            put("appNumber", appNumber)
            put("teamCompanyNumber", teamCompanyNumber)
            put("channelNumber", channelNumber)
            put("number", number)
        }
    }

    // 通用随机秘钥生成策略
    fun generateRandomKey(length: Int): String {
        // Any other length throws IllegalArgumentException before random bytes are drawn;
        // encryptPayload always asks for 16.
        require(length == 16 || length == 24 || length == 32) {
            "AES key length must be 16, 24, or 32 bytes"
        }

        val bytes = ByteArray(length)
        SecureRandom().nextBytes(bytes)

        // 转换为Base64并截取指定长度
        val encoded = Base64Util.encode(bytes)
        // The key is the first length characters of the encoded text, not the raw bytes. If
        // Base64Util gives padded standard Base64, 16 bytes become 24 characters and 16 are kept;
        // the repeat branch only runs when the encoding is shorter than length.
        return when (encoded.length >= length) {
            true -> encoded.substring(0, length)
            false -> encoded.repeat((length / encoded.length) + 1).substring(0, length)
        }
    }

    /**
     * There is no try/catch here: input that is not JSON makes the JSONObject constructor throw,
     * and a missing k or v becomes an empty string passed on to RsaUtil or CipherUtil.
     */
    fun decryptResponse(response: String): String {
        val responseJson  = JSONObject(response)
        val keyEncrypt = responseJson .optString("k")
        val aesKeyStr = RsaUtil.decrypt(keyEncrypt, PUBLIC_KEY)
        val jsonEncrypt = responseJson .optString("v")
        return CipherUtil.decrypt(jsonEncrypt, aesKeyStr)
    }

    /**
     * Each call draws a new random UUID and passes it through DeviceCodeBuilder.build.
     */
    fun generateRequestId(): String {
        val uuid = UUID.randomUUID().toString()
        return DeviceCodeBuilder.build(uuid)
    }

    // 构建基础设备参数
    fun buildDeviceParams(context: Context): JSONObject {
        val installer = DeviceUtil.getAppInstallSource(context)
        val width = DeviceUtil.getScreenWidth(context)
        val height = DeviceUtil.getScreenHeight(context)
        val sdkVersion = DeviceUtil.sdkVersion
        val versionName = DeviceUtil.getAppVersionName(context)
        val appName = DeviceUtil.getAppName(context)

        // None of these keys appear in buildDefaultParams, so apply adds fields without
        // overwriting any; sdkVersion here and sdkVersionInt there are separate keys.
        return buildDefaultParams(context).apply {
            put("deviceCompany", Build.MANUFACTURER)
            put("deviceModel", Build.MODEL)
            put("deviceWidth", width)
            put("deviceHeight", height)
            put("systemVersion", Build.VERSION.RELEASE)
            put("appVersion", versionName)
            put("sdkVersion", sdkVersion)
            put("gameName", appName)
            put("installer", installer.trimOrEmpty())
        }
    }

}
