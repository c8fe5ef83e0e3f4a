/*
 * Wraps a Play Billing client so callers can connect, query products and start purchases from
 * coroutines, with outcomes also published on one shared event flow. Suspend methods turn the
 * client's callbacks into returned values by resuming a continuation. Each side outcome (errors,
 * setup results, purchases, lost connections) is emitted on _events from a coroutine launched in
 * scope. startConnection or ensureConnected must succeed first, because queryProductDetails and
 * launchBillingFlow2 check isReady and otherwise only emit a SERVICE_DISCONNECTED error.
 * disconnect cancels scope, even when the caller supplied it, so emissions launched after that do
 * not run.
 */
package cn.lanrivio.sdk.billing

import android.app.Activity
import android.content.Context
import cn.lanrivio.sdk.util.LogHelper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * BillingClient 包装类
 * 提供连接、断开、支付流程等高级功能
 */
class BillingWrapper(
    private val context: Context,
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
) : CleanupTask {

    /**
     * replay = 1 gives a late collector the most recent event at once, and together with
     * extraBufferCapacity this leaves two slots before emit suspends for a slow collector.
     */
    private val _events = MutableSharedFlow<CleanupTask.BillingEvent>(
        replay = 1,
        extraBufferCapacity = 1
    )

    /**
     * 事件流，包含BillingClient相关的各种事件
     */
    override val eventFlow: SharedFlow<CleanupTask.BillingEvent> = _events

    init {
        LogHelper.i("DefaultBillingClientWrapper init")
    }

    /**
     * Every purchase flow reports to onPurchasesUpdated through this listener, and pending
     * one-time purchases are allowed, so updates can carry purchases that are not yet PURCHASED.
     */
    private val billingClient = BillingClient.newBuilder(context)
        .setListener(::onPurchasesUpdated)
        .enablePendingPurchases(
            PendingPurchasesParams.newBuilder()
                .enableOneTimeProducts()
                .build()
        )
        .build()

    /**
     * 是否已连接到Google Play
     */
    var connected: Boolean = false
        /**
         * Set only by setup, disconnect and query callbacks; it can differ from isReady, which
         * asks the client directly each time.
         */
        private set

    /**
     * BillingClient 是否已就绪
     */
    override val isReady: Boolean get() = billingClient.isReady

    /**
     * 发送BillingClient事件
     */
    private fun emitEvent(responseCode: Int, category: CleanupTask.ErrorCategory, debugMessage: String) {
        // Emitting inside a launched coroutine lets non-suspending callers report errors, so the
        // event arrives after the calling function has returned.
        scope.launch {
            _events.emit(CleanupTask.BillingEvent.ErrorEvent(responseCode, debugMessage, category))
        }
    }

    // 监听商品购买结果
    private fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        // With OK, only purchases in state PURCHASED become PurchaseEvents; pending ones and a
        // null list produce no event at all.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            // 购买成功
            purchases?.forEach { purchase ->
                if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    // 发出购买完成事件
                    scope.launch {
                        _events.emit(CleanupTask.BillingEvent.PurchaseEvent(purchase))
                    }
                }
            }
        } else {
            // 购买失败
            scope.launch {
                // The failure event carries the purchases list as given, which may be null.
                _events.emit(CleanupTask.BillingEvent.ErrorEvent(
                    billingResult.responseCode,
                    billingResult.debugMessage,
                    CleanupTask.ErrorCategory.PURCHASE_UPDATE,
                    purchases
                ))
            }
        }
    }

    /**
     * 初始化连接，回调连接状态。
     */
    override suspend fun startConnection(): BillingResult {
        // The caller stays suspended until the continuation is resumed, either at once when the
        // client is ready or from onBillingSetupFinished.
        return suspendCoroutine { continuation ->
            LogHelper.i("startConnection")
            // When already ready, the caller gets a built OK result, and no listener is registered
            // and no event is emitted.
            if (isReady) {
                continuation.resume(
                    BillingResult.newBuilder()
                        .setResponseCode(BillingClient.BillingResponseCode.OK).build()
                )
            } else {
                LogHelper.i("Billing client is not ready, starting connection")
                billingClient.startConnection(object : BillingClientStateListener {
                    override fun onBillingSetupFinished(billingResult: BillingResult) {
                        LogHelper.i("onBillingSetupFinished: ${billingResult.responseCode}")
                        // 发出BILLING_SETUP_FINISHED事件
                        scope.launch {
                            // connected is changed inside the launched coroutine, so it updates
                            // when that coroutine runs, not at the moment of the callback.
                            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                                connected = true
                            }
                            // A setup-finished event is emitted for every result; a non-OK result
                            // also triggers a separate BillingSetupFailedEvent, so a failed setup
                            // yields two events.
                            _events.emit(CleanupTask.BillingEvent.BillingSetupFinishedEvent(billingResult))
                        }
                        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                            // 发出BILLING_SETUP_FAILED事件
                            scope.launch {
                                _events.emit(CleanupTask.BillingEvent.BillingSetupFailedEvent(billingResult))
                            }
                        }
                        // The caller receives the raw result whatever its code, so it must check
                        // responseCode itself.
                        continuation.resume(billingResult)
                    }

                    // This can fire long after startConnection has returned; it only clears
                    // connected and emits ConnectionLostEvent, without resuming anything.
                    override fun onBillingServiceDisconnected() {
                        LogHelper.i("onBillingServiceDisconnected")
                        // 发出CONNECTION_LOST事件
                        scope.launch {
                            connected = false
                            _events.emit(CleanupTask.BillingEvent.ConnectionLostEvent)
                        }
                    }
                })

            }
        }
    }

    /**
     * Cancelling scope stops all later event emission, so the wrapper cannot report events after
     * this call.
     */
    override fun disconnect() {
        billingClient.endConnection()
        scope.cancel()
    }

    /**
     * Returns true when the client is ready or setup reports OK, and false otherwise; unlike
     * startConnection it updates no connected flag and emits no events.
     */
    suspend fun ensureConnected(): Boolean = suspendCoroutine { continuation ->
        if (billingClient.isReady) {
            continuation.resume(true)
        } else {
            // 未就绪时发起连接
            billingClient.startConnection(ConnectionListener(continuation))
        }
    }

    /**
     * 查询商品详情
     * @param productIds 商品ID列表
     * @param productType 商品类型（SUBS或INAPP）
     */
    override suspend fun queryProductDetails(
        productIds: List<String>,
        productType: CleanupTask.ProductType
    ): List<ProductDetails> {
        // Both guards below resume with an empty list, so the return value alone cannot tell "not
        // ready" or "no IDs" from "no products found"; the reason appears only on eventFlow.
        return suspendCoroutine { continuation ->
            if (!isReady) {
                val errorMsg = "BillingClient is not ready"
                emitEvent(
                    BillingClient.BillingResponseCode.SERVICE_DISCONNECTED,
                    CleanupTask.ErrorCategory.QUERY_PRODUCT_DETAILS,
                    errorMsg
                )
                continuation.resume(emptyList())
                return@suspendCoroutine
            }

            if (productIds.isEmpty()) {
                val errorMsg = "Product IDs list is empty"
                emitEvent(
                    BillingClient.BillingResponseCode.ERROR,
                    CleanupTask.ErrorCategory.QUERY_PRODUCT_DETAILS,
                    errorMsg
                )
                continuation.resume(emptyList())
                return@suspendCoroutine
            }

            // Every ID gets the same product type, e.g. ["a", "b"] with a subscription type gives
            // two Product entries of that type.
            val productList = productIds.map { productId ->
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(productType.value)
                    .build()
            }

            val params = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build()

            billingClient.queryProductDetailsAsync(params) { billingResult, productDetailsList ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // A successful query sets connected to true and a failed one sets it to false,
                    // so the flag also follows the outcome of the last query.
                    connected = true
                    scope.launch {
                        _events.emit(
                            CleanupTask.BillingEvent.ProductsEvent(productDetailsList)
                        )
                    }
                    // The same list is both emitted as a ProductsEvent and returned to the caller.
                    continuation.resume(productDetailsList)
                } else {
                    scope.launch {
                        connected = false
                        _events.emit(
                            CleanupTask.BillingEvent.ErrorEvent(
                                billingResult.responseCode,
                                billingResult.debugMessage,
                                CleanupTask.ErrorCategory.QUERY_PRODUCT_DETAILS
                            )
                        )
                    }
                    continuation.resume(emptyList())
                }
            }
        }
    }

    /**
     * Returns nothing; guard failures and a failed launch surface as ErrorEvents, while the user's
     * purchase outcome arrives later through onPurchasesUpdated.
     */
    override fun launchBillingFlow2(activity: Activity, purchaseRequest: CleanupTask.PurchaseRequest) {
        LogHelper.i("launchBillingFlow, params: ${purchaseRequest.productDetails.productId}")
        if (!isReady) {
            // 如果未就绪，发出错误事件
            emitEvent(
                BillingClient.BillingResponseCode.SERVICE_DISCONNECTED,
                CleanupTask.ErrorCategory.LAUNCH_BILLING_FLOW,
                "BillingClient is not ready"
            )
            return
        }

        // 确保商品ID不为空
        val productId = purchaseRequest.productDetails.productId
        // An empty product ID is rejected before any flow params are built.
        if (productId.isEmpty()) {
            // 如果商品ID无效，发出错误事件
            emitEvent(
                BillingClient.BillingResponseCode.ERROR,
                CleanupTask.ErrorCategory.LAUNCH_BILLING_FLOW,
                "Product ID is empty"
            )
            return
        }
        //  构建商品信息
        val params = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(purchaseRequest.productDetails)
            .apply {
                // The offer token is set only when the request carries one.
                if (purchaseRequest.offerToken != null) {
                    setOfferToken(purchaseRequest.offerToken)
                }
            }
            .build()

        // 构建参数
        val billingParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(params))
            .setObfuscatedProfileId(purchaseRequest.obfuscatedProfileId.value)
            .setObfuscatedAccountId(purchaseRequest.obfuscatedAccountId)
            .apply {
                // 如果是升级/降级订阅，添加相关参数
                if (purchaseRequest.subscriptionUpdateParams != null) {
                    // Update params for an existing subscription are attached only when the
                    // request provides them.
                    setSubscriptionUpdateParams(purchaseRequest.subscriptionUpdateParams)
                }
            }
            .build()

        // 启动计费流程
        val result = billingClient.launchBillingFlow(activity, billingParams)
        // 如果启动失败，发出错误事件
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            // Only a failure returned at once by launchBillingFlow is reported here; an OK result
            // emits nothing until onPurchasesUpdated is called.
            scope.launch {
                _events.emit(
                    CleanupTask.BillingEvent.ErrorEvent(
                        result.responseCode,
                        result.debugMessage,
                        CleanupTask.ErrorCategory.LAUNCH_BILLING_FLOW
                    )
                )
            }
        }
    }

    /**
     * Adapts the client's setup callbacks to ensureConnected's continuation: an OK setup resumes
     * with true, and any other code or a disconnect resumes with false.
     */
    private class ConnectionListener(
        private val baseCancellableContinuation: Continuation<Boolean>
    ) : BillingClientStateListener {
        override fun onBillingSetupFinished(billingResult: BillingResult) {
            val success = billingResult.responseCode == BillingClient.BillingResponseCode.OK
            baseCancellableContinuation.resume(success)
        }

        override fun onBillingServiceDisconnected() {
            baseCancellableContinuation.resume(false)
        }
    }

}
