/*
 * Declares the internal billing callback contract and the value types around it, all nested in one
 * interface so they share its namespace. BillingEvent is a sealed hierarchy, so a `when` over it
 * can be exhaustive without an else branch. Only Error carries a BillingOperation to name the step
 * that failed, and may also carry the affected purchases. BillingFlowParams bundles a product, its
 * order and the user, with the offer token and subscription change left null unless given.
 */
package cn.lanrivio.sdk.billing

import android.app.Activity
import cn.lanrivio.sdk.innner.bean.PayOrder
import com.android.billingclient.api.BillingFlowParams.SubscriptionUpdateParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import kotlinx.coroutines.flow.SharedFlow

/**
 * Billing contract, together with its event, operation, product type and
 * purchase flow parameter types.
 */
interface BillingListener {

    /**
     * This is the interface's only abstract member, and it takes and returns nothing, so
     * implementers learn no event, result or purchase through it.
     */
    fun onNotify()

    /** The members its implementer (BillingClientWrapper) overrides. */
    val purchaseUpdates: SharedFlow<BillingEvent>

    fun isReady(): Boolean

    suspend fun connectAndWait(): BillingResult

    suspend fun queryProductDetails(productIds: List<String>, productType: ProductType): List<ProductDetails>

    fun launchBillingFlow2(activity: Activity, params: BillingFlowParams)

    /**
     * Represents different types of billing events that can occur during the payment process
     */
    sealed class BillingEvent {
        /** Emitted when the billing client's connection state changes */
        data class ConnectionState(val result: BillingResult) : BillingEvent()

        /** Emitted when a purchase is updated */
        data class PurchaseUpdated(val purchase: Purchase) : BillingEvent()

        /** Emitted after a product details query is completed */
        data class ProductDetailsQueried(val productDetails: List<ProductDetails>) : BillingEvent()

        /** Emitted when an error occurs during billing operations */
        data class Error(
            val code: Int,
            val message: String?,
            val source: BillingOperation,
            val purchases: List<Purchase>? = null
        ) : BillingEvent()
    }

    /**
     * Defines the types of operations that can cause billing errors
     */
    enum class BillingOperation {
        /** Related to connection establishment/maintenance */
        CONNECTION,

        /** Related to purchase update process */
        PURCHASE_UPDATE,

        /** Related to querying product details */
        QUERY_PRODUCT_DETAILS,

        /** Related to launching the purchase flow */
        LAUNCH_BILLING_FLOW,

        /** Related to acknowledging a purchase */
        ACKNOWLEDGE_PURCHASE,

        /** Related to consuming a purchase */
        CONSUME_PURCHASE,

        /** Related to querying existing purchases */
        QUERY_PURCHASES
    }

    /**
     * Enum defining the types of products supported by Google Play Billing
     */
    enum class ProductType(val value: String) {
        /**
         * Each value string matches the Google Play Billing library's own product type constant,
         * so `value` can be passed where the library expects a product type string. This one
         * covers one-time products.
         */
        INAPP("inapp"),
        /**
         * The value string for subscriptions.
         */
        SUBS("subs");
    }

    /**
     * Data class containing the parameters to launch a purchase flow
     *
     * @property productDetails The product details to be purchased
     * @property order The order information associated with the purchase
     * @property userId The ID of the user making the purchase
     * @property offerToken Optional offer token
     * @property subscriptionUpdateParams Optional parameters for subscription changes
     */
    data class BillingFlowParams(
        val productDetails: ProductDetails,
        val order: PayOrder,
        val userId: String,
        val offerToken: String? = null,
        val subscriptionUpdateParams: SubscriptionUpdateParams? = null
    )
}
