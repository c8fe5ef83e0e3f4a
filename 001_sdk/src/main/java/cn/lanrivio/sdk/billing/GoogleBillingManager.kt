/*
 * Sells one-time in-app products through a BillingClientWrapper. A coroutine started at
 * construction collects the wrapper's billing events, caches queried product details and passes
 * purchases and errors to a BillingCallback. syncPurchases connects and optionally queries product
 * details, then reports readiness. launchPurchase connects, finds the product in the cache or by a
 * fresh query, and starts the billing flow tagged with the current user's name. The cache is
 * filled from ProductDetailsQueried events and is copied into ContextProvider's shared list after every
 * update.
 */
package cn.lanrivio.sdk.billing

import android.app.Activity
import android.content.Context
import cn.lanrivio.sdk.R
import cn.lanrivio.sdk.ads.BillingErrorMessages
import cn.lanrivio.sdk.bean.RechargeOptions
import cn.lanrivio.sdk.session2.ContextProvider
import cn.lanrivio.sdk.innner.bean.PayOrder
import cn.lanrivio.sdk.model.UserModel
import cn.lanrivio.sdk.util.LogHelper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class GoogleBillingManager(
    private val context: Context,
    private val scope: CoroutineScope,
    private val callback: BillingCallback
) {
    private val client = BillingClientWrapper(context, scope)
    /**
     * Keyed by productId: cacheProductDetails keeps at most one entry per id, and the newest entry
     * replaces the old one.
     */
    private val productCache = java.util.ArrayList<ProductDetails>()

    interface BillingCallback {
        fun onPurchased(purchase: Purchase)
        fun onError(errorCode: Int, errorMessage: String)
        fun onReady()
    }

    init {
        observeBillingState()
    }

    private fun observeBillingState() {
        scope.launch {
            // collectLatest cancels the handling of an event when a newer one arrives, but none of
            // these handlers suspend, so in practice each one runs to completion.
            client.purchaseUpdates.collectLatest { event ->
                when (event) {
                    is BillingListener.BillingEvent.ConnectionState -> {
                        LogHelper.i("Billing connection state: ${event.result.responseCode}")
                    }
                    is BillingListener.BillingEvent.ProductDetailsQueried -> {
                        cacheProductDetails(event.productDetails)
                    }
                    is BillingListener.BillingEvent.PurchaseUpdated -> {
                        callback.onPurchased(event.purchase)
                    }
                    is BillingListener.BillingEvent.Error -> {
                        handleBillingError(event)
                    }
                }
            }
        }
    }

    private suspend fun queryProductDetails(productIds: List<String>): List<ProductDetails> {
        return client.queryProductDetails(productIds, BillingListener.ProductType.INAPP)
    }

    private fun cacheProductDetails(productDetailsList: List<ProductDetails>) {
        for (detail in productDetailsList) {
            // Replaces rather than appends. For example, a cache of [a, b] plus a new a becomes
            // [b, a], so the order follows the latest update.
            productCache.removeAll { isSameProduct(detail, it) }
            productCache.add(detail)
        }
        // Clearing and refilling makes the shared ContextProvider list an exact copy of productCache,
        // which drops anything else stored there.
        ContextProvider.productDetails.clear()
        ContextProvider.productDetails.addAll(productCache)
    }

    private fun handleBillingError(event: BillingListener.BillingEvent.Error) {
        val errorMessage = buildErrorMessage(event)

        // A disconnect is only logged here; the callback still receives it like any other error
        // code.
        if (event.code == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
            LogHelper.e("Billing service disconnected. Auto-reconnection is managed by the wrapper.")
        }
        callback.onError(event.code, errorMessage)
    }

    private fun buildErrorMessage(event: BillingListener.BillingEvent.Error): String {
        val base = BillingErrorMessages.getBillingErrorMessage(context, event.code)
        // A message of "timeout" gives "<base> (timeout)"; a null or empty message gives the base
        // text alone.
        return if (!event.message.isNullOrEmpty()) {
            "$base (${event.message})"
        } else {
            base
        }
    }

    fun syncPurchases(productIds: List<String>?) {
        scope.launch {
            // onReady fires only after a successful connection, and after any product query has
            // returned. If the connection fails, nothing is reported to the callback.
            val connected = client.ensureConnected()
            if (connected) {
                if (!productIds.isNullOrEmpty()) {
                    queryProductDetails(productIds)
                }
            }
            
            if (connected) {
                callback.onReady()
            }
        }
    }

    fun launchPurchase(activity: Activity, order: PayOrder, options: RechargeOptions) {
        scope.launch {
            try {
                if (!client.ensureConnected()) {
                    callback.onError(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, activity.getString(R.string.text_bingo_billing_error_service_unavailable))
                    return@launch
                }
                
                // Checks the cache first. On a miss, the fresh query result is filtered to the
                // exact id. A null from either path leads to ITEM_UNAVAILABLE.
                val productDetails = productCache.find { it.productId == order.productId }
                    ?: run {
                        LogHelper.i("Product ${order.productId} not in cache, querying...")
                        queryProductDetails(listOf(order.productId)).find { it.productId == order.productId }
                    }

                if (productDetails != null) {
                    LogHelper.i("Launching billing flow for ${productDetails.name}")
                    
                    val model: UserModel? = ContextProvider.sessionState.user
                    // Stays empty when no user is logged in or the user has no name.
                    var accountId = ""
                    if (model != null) {
                        accountId = model.userName ?: ""
                    }
                    
                    // Only subscription products carry offer details, so for in-app details this
                    // is normally null.
                    val offerToken = productDetails.subscriptionOfferDetails?.firstOrNull()?.offerToken
                    
                    client.launchBillingFlow2(
                        activity,
                        BillingListener.BillingFlowParams(
                            productDetails = productDetails,
                            order = order,
                            userId = accountId,
                            offerToken = offerToken
                        )
                    )
                } else {
                    callback.onError(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, activity.getString(R.string.text_bingo_billing_error_item_unavailable))
                }
            } catch (e: Exception) {
                LogHelper.e("GoogleBillingManager pay exception: ${e.message}")
                e.printStackTrace()
                callback.onError(BillingClient.BillingResponseCode.ERROR, activity.getString(R.string.text_bingo_billing_error_billing_error))
            }
        }
    }

    /**
     * Reads only the cache and never queries, so it returns null until details for the id have
     * been cached.
     */
    fun findProductDetails(productId: String): ProductDetails? {
        return productCache.find { it.productId == productId }
    }

    /** The wrapper under this manager, as DelegateSdk hands it on. */
    fun getBillingListener(): BillingListener = client

    companion object {
        private fun isSameProduct(productDetails: ProductDetails, existing: ProductDetails): Boolean {
            return existing.productId == productDetails.productId
        }
    }
}
