/*
 * Carries an HTTP status code and turns it into a readable message for a given context.
 */
package cn.lanrivio.sdk.network

import android.content.Context
import cn.lanrivio.sdk.util2.RequestErrorMessages

public data class ServerException(val httpCode: Int) : Exception() {

    fun describeError(context: Context): String {
        return RequestErrorMessages.getErrorMessage(context, httpCode)
    }
}
