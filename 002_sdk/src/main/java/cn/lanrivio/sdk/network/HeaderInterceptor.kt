package cn.lanrivio.sdk.network

import cn.lanrivio.sdk.bean.LanguageType
import cn.lanrivio.sdk.session2.ContextProvider
import cn.lanrivio.sdk.util.LogHelper
import okhttp3.Interceptor
import okhttp3.Response

class HeaderInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // The token header is set on every request; it replaces a "token" header the caller set
        // (post2's headers carry the same session token).
        val token = ContextProvider.sessionState.accessToken
        val language = ContextProvider.sessionState.language
        // The same language value is sent in the "lang" body param and in this header.
        val languageFactor = LanguageType.find(language.first, language.second)

        LogHelper.i("set Accept-language: $languageFactor")

        val newRequest = request.newBuilder()
            .header("token", token)
            .addHeader("Accept-Language", languageFactor.toString())
            .build()

        return chain.proceed(newRequest)
    }
}
