/*
 * Turns known low-level network exceptions into exceptions carrying a localized message for the
 * user, and returns any other exception untouched. A lookup table pairs each exception class with
 * a string resource and a constructor. mapException resolves that string through the shared
 * context.
 */
package cn.lanrivio.sdk.network

import android.os.NetworkOnMainThreadException
import cn.lanrivio.sdk.R
import cn.lanrivio.sdk.session2.ContextProvider
import cn.lanrivio.sdk.util.LogHelper
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLHandshakeException

/**
 * 异常映射器
 * 将技术异常转换为用户友好的错误消息
 */
internal object ErrorMapper {

    class NetworkException(message: String) : Exception(message)
    class RequestTimeoutException(message: String) : Exception(message)

    private val errorMappers: Map<Class<out Exception>, Pair<Int, Function1<String, Exception>>> = linkedMapOf(
        UnknownHostException::class.java to (R.string.text_bingo_network_error to ::NetworkException),
        SSLHandshakeException::class.java to (R.string.text_bingo_network_error to ::NetworkException),
        SocketTimeoutException::class.java to (R.string.text_bingo_network_timeout to ::RequestTimeoutException),
        NetworkOnMainThreadException::class.java to (R.string.text_bingo_network_main_thread to ::NetworkException)
    )

    fun mapException(exception: Exception): Exception {
        /**
         * The key is the exact runtime class, so a subclass of a listed exception is returned as
         * is. For example, a SocketTimeoutException becomes a RequestTimeoutException carrying the
         * text_bingo_network_timeout string.
         */
        val (messageResId, mapper) = errorMappers[exception::class.java] ?: return exception
        val context = ContextProvider.context
        LogHelper.i("formatException local : ${context.resources.configuration.locales[0]}")
        val message = context.getString(messageResId)
        return mapper(message)
    }
}
