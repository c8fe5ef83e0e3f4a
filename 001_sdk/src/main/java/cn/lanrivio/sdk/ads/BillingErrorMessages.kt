/*
 * Turns a Play Billing response code into a localized message for the user. The fixed map pairs
 * each listed BillingResponseCode with a string resource ID. getBillingErrorMessage looks the code
 * up there and resolves the text through the given Context.
 */
package cn.lanrivio.sdk.ads

import android.content.Context
import cn.lanrivio.sdk.R
import com.android.billingclient.api.BillingClient

object BillingErrorMessages {

    private val errorMessageIds = mapOf(
        BillingClient.BillingResponseCode.SERVICE_DISCONNECTED to
            R.string.text_bingo_billing_error_service_disconnected,
        BillingClient.BillingResponseCode.USER_CANCELED to
            R.string.text_bingo_billing_error_user_canceled,
        BillingClient.BillingResponseCode.BILLING_UNAVAILABLE to
            R.string.text_bingo_billing_error_billing_unavailable,
        BillingClient.BillingResponseCode.ITEM_UNAVAILABLE to
            R.string.text_bingo_billing_error_item_unavailable,
        BillingClient.BillingResponseCode.ERROR to
            R.string.text_bingo_billing_error_billing_error,
        BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED to
            R.string.text_bingo_billing_error_item_already_owned,
        BillingClient.BillingResponseCode.ITEM_NOT_OWNED to
            R.string.text_bingo_billing_error_item_not_owned,
        BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED to
            R.string.text_bingo_billing_error_feature_not_supported,
        BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE to
            R.string.text_bingo_billing_error_service_unavailable,
        BillingClient.BillingResponseCode.NETWORK_ERROR to
            R.string.text_bingo_billing_error_network_error
    )

    /**
     * Codes absent from the map, such as OK or DEVELOPER_ERROR, fall back to a generic message
     * that takes the number as its format argument. For example, code 5 gives the unknown-code
     * string filled with 5.
     */
    fun getBillingErrorMessage(context: Context, responseCode: Int): String {
        val messageId = errorMessageIds[responseCode]
        return if (messageId != null) {
            context.getString(messageId)
        } else {
            context.getString(R.string.text_bingo_billing_error_unknown_code, responseCode)
        }
    }
}
