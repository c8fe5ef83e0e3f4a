/*
 * Turns low-level network exceptions into exceptions with a localized, user-facing message. Each
 * mapped exception class is paired with a string resource and a constructor. formatException looks
 * up the class of the thrown exception, reads the string through the context from ContextProvider,
 * and builds the replacement exception. Anything unmapped passes through unchanged.
 */
package cn.lanrivio.sdk.network

import cn.lanrivio.sdk.R
import cn.lanrivio.sdk.session2.ContextProvider
import cn.lanrivio.sdk.util.LogHelper
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLHandshakeException

object ErrorMapper {
    private val errorMappers =mutableMapOf<Class<*>, Pair<Int, (String) -> Exception>>().apply {
        put(UnknownHostException::class.java, R.string.text_bingo_network_error to ::NetworkException)
        put(SSLHandshakeException::class.java, R.string.text_bingo_network_error to ::NetworkException)
        put(SocketTimeoutException::class.java, R.string.text_bingo_network_timeout to ::RequestTimeoutException)
        put(android.os.NetworkOnMainThreadException::class.java, R.string.text_bingo_network_main_thread to ::NetworkException)
    }

    fun formatException(exception: Exception): Exception {
        // The lookup uses the exact runtime class, so a subclass of a mapped type gets no match
        // and is returned as it is.
        val (resId, constructor) = errorMappers[exception::class.java] ?: return exception
        val context = ContextProvider.context()
        LogHelper.i("formatException local : ${context.resources.configuration.locale}")
        return constructor(context.getString(resId))
    }

    class NetworkException(message: String) : Exception(message)
    class RequestTimeoutException(message: String) : Exception(message)
}
