/*
 * Dispatches each billing event to the matching SDK reaction. A successful connection starts a
 * product query for the model's configured product ids. A purchase is passed on for result
 * handling, and a non-empty product list replaces the shared product cache. Failed connections and
 * explicit error events both go to the delegate's billing error handler. A failed connection is
 * first wrapped as an ErrorEvent with the CONNECTION category, so the handler receives one event
 * shape for both paths.
 */
package cn.lanrivio.sdk.session

import cn.lanrivio.sdk.billing.CleanupTask
import cn.lanrivio.sdk.model.GameModel
import cn.lanrivio.sdk.session2.ContextProvider
import cn.lanrivio.sdk.util.LogHelper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails

internal class BillingEventLambda(
    private val model: GameModel,
    private val sdk: SdkDelegate,
) {

    suspend operator fun invoke(event: CleanupTask.BillingEvent) {
        when (event) {
            is CleanupTask.BillingEvent.ConnectionResult -> {
                if (event.result.responseCode == BillingClient.BillingResponseCode.OK) {
                    LogHelper.i("BillingClient 连接成功")

                    // A null or empty id list skips the query entirely.
                    model.googleProductIds?.let {
                        if (it.isNotEmpty()) sdk.queryProductsOf(it)
                    }
                } else {
                    sdk.handleBillingErrorOf(
                        CleanupTask.BillingEvent.ErrorEvent(
                            code = event.result.responseCode,
                            message = event.result.debugMessage,
                            category = CleanupTask.ErrorCategory.CONNECTION,
                        )
                    )
                }
            }

            is CleanupTask.BillingEvent.PurchaseEvent -> {
                val purchase = event.purchase
                LogHelper.i("购买成功:$purchase")
                sdk.handlePurchaseResult(purchase)
            }

            is CleanupTask.BillingEvent.ProductsEvent -> {
                val products = event.products
                LogHelper.i("产品详情查询成功: [${products.joinToString(", ") { it.formatProduct() }}]")

                // An empty result leaves the cache as it was instead of wiping it. Clear runs
                // before addAll, so the cache holds only the latest query's details.
                if (products.isNotEmpty()) {
                    ContextProvider.productCache().clear()
                    ContextProvider.productCache().addAll(products)
                }
            }

            is CleanupTask.BillingEvent.ErrorEvent -> {
                LogHelper.i("错误事件: ${event.category}, 代码: ${event.code}, 消息: ${event.message}")
                sdk.handleBillingErrorOf(event)
            }
        }
    }

    /**
     * The log entry keeps only the id and type, for example {'productId':'coins','type':'inapp'}.
     */
    private fun ProductDetails.formatProduct(): CharSequence {
        return "{'productId':'$productId','type':'$productType'}"
    }
}
