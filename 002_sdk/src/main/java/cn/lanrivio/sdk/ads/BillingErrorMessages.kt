/*
 * Maps integer billing response codes to localized message strings. init loads them once from
 * string resources, and getErrorMessage looks them up. A code with no entry falls back to a
 * formatted unknown-code string. That includes every code if init was never called.
 */
package cn.lanrivio.sdk.ads

import android.content.Context
import cn.lanrivio.sdk.R
import cn.lanrivio.sdk.session2.ContextProvider

internal object BillingErrorMessages {

    private val errorMessages = mutableMapOf<Int, String>()
    private var initialized = false

    private fun loadString(context: Context, resId: Int): String =
        context.getString(resId)

    fun init(context: Context) {
        // Later calls return at once, so the map keeps the strings resolved with the first context
        // passed in.
        if (initialized) return
        errorMessages[-1] = loadString(context, R.string.text_bingo_billing_error_service_disconnected)
        errorMessages[1] = loadString(context, R.string.text_bingo_billing_error_user_canceled)
        errorMessages[3] = loadString(context, R.string.text_bingo_billing_error_billing_unavailable)
        errorMessages[4] = loadString(context, R.string.text_bingo_billing_error_item_unavailable)
        errorMessages[6] = loadString(context, R.string.text_bingo_billing_error_billing_error)
        errorMessages[7] = loadString(context, R.string.text_bingo_billing_error_item_already_owned)
        errorMessages[8] = loadString(context, R.string.text_bingo_billing_error_item_not_owned)
        errorMessages[-2] = loadString(context, R.string.text_bingo_billing_error_feature_not_supported)
        errorMessages[2] = loadString(context, R.string.text_bingo_billing_error_service_unavailable)
        errorMessages[12] = loadString(context, R.string.text_bingo_billing_error_network_error)
        initialized = true
    }

    fun getErrorMessage(code: Int): String {
        // For example, code 5 has no entry, so it yields the unknown-code text formatted with 5,
        // using ContextProvider's context instead of the one given to init.
        return errorMessages[code] ?: run {
            val context = ContextProvider.context
            context.getString(R.string.text_bingo_billing_error_unknown_code, code)
        }
    }
}
