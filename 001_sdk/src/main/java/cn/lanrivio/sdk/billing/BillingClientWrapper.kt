/*
 * Wraps the Play Billing client so that connecting and querying products become suspend calls, and
 * every outcome is published as a BillingEvent on one shared flow. Callers connect first with
 * connectAndWait or ensureConnected, then query product details, then pass those details to
 * launchBillingFlow2 from an Activity. Purchase results come back from the library through the
 * listener set on the client, pass through handlePurchases, and reach collectors of
 * purchaseUpdates. All emissions go through emitEvent, which launches on the caller-supplied
 * scope, so callbacks never suspend.
 */
package cn.lanrivio.sdk.billing

import android.app.Activity
import android.content.Context
import cn.lanrivio.sdk.billing.BillingListener.BillingEvent
import cn.lanrivio.sdk.billing.BillingListener.BillingOperation
import cn.lanrivio.sdk.billing.BillingListener.BillingFlowParams as LaunchParams
import cn.lanrivio.sdk.billing.BillingListener.ProductType
import cn.lanrivio.sdk.util.LogHelper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

class BillingClientWrapper(
    context: Context,
    private val scope: CoroutineScope
) : BillingListener {
    /**
     * With replay = 1, a collector that subscribes late still receives the most recent event. The
     * 10 extra buffer slots let emit return at once until collectors fall more than that far
     * behind.
     */
    private val 购买流 = MutableSharedFlow<BillingEvent>(replay = 1, extraBufferCapacity = 10)
    override val purchaseUpdates: SharedFlow<BillingEvent> = 购买流

    init {
        // Property initializers run in source order, so this logs before billingClient below is
        // built.
        LogHelper.i("DefaultBillingClientWrapper init")
    }

    /**
     * The listener routes every purchase update into handlePurchases. Pending purchases are
     * enabled for one-time products only.
     */
    private val billingClient = BillingClient.newBuilder(context)
        .setListener { billingResult, purchases ->
            handlePurchases(billingResult, purchases)
        }
        .enablePendingPurchases(
            PendingPurchasesParams.newBuilder()
                .enableOneTimeProducts()
                .build()
        )
        .enableAutoServiceReconnection()
        .build()
    
    private var connected = false

    /**
     * 销毁客户端
     */
    override fun onNotify() {
        billingClient.endConnection()
    }

    /**
     * 计费客户端是否准备好了
     */
    override fun isReady() : Boolean = billingClient.isReady

    /**
     * 确保连接
     */
    suspend fun ensureConnected(): Boolean {
        // Returns true at once when already ready. Otherwise it returns true only for an OK setup
        // result, so a SERVICE_TIMEOUT after 5 seconds gives false.
        return if (isReady()) {
            true
        } else connectAndWait().responseCode == BillingResponseCode.OK
    }
    /**
     * 连接并等待服务
     */
    override suspend fun connectAndWait(): BillingResult {
        if(isReady()) {
            // Returns a synthetic OK result so that an already open connection is not started a
            // second time.
            return BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build()
        }
        //使用withTimeOutOrNull确保不会永久等待(超时返回null)
        return withTimeoutOrNull(5000L) { // 5秒超时
            //suspendCancellableCoroutine将回调转换为suspend函数
            suspendCancellableCoroutine { continuation ->
                //启动连接
                billingClient.startConnection(object : BillingClientStateListener {
                    // The continuation is resumed only here, and the isActive guard skips a resume
                    // after the timeout has already cancelled it. On a timeout the result is
                    // SERVICE_TIMEOUT with "Connection timed out".
                    override fun onBillingSetupFinished(billingResult: BillingResult) {
                        LogHelper.i("onBillingSetupFinished: ${billingResult.responseCode}")
                        //发送连接状态事件
                        emitEvent(BillingEvent.ConnectionState(billingResult))
                        //isActive检查协程是否仍在执行，才调用.resume()来恢复协程，这防止对已取消的协程重复恢复
                        if (continuation.isActive) continuation.resume(billingResult)
                    }

                    // This emits an error event but does not resume the continuation, so a
                    // disconnect during setup leaves connectAndWait waiting until the 5 second
                    // timeout.
                    override fun onBillingServiceDisconnected() {
                        LogHelper.i("onBillingServiceDisconnected")
                        emitEvent(
                            BillingEvent.Error(
                                code = -1,
                                message = "Billing service disconnected",
                                source = BillingListener.BillingOperation.CONNECTION
                            )
                        )
                    }
                })
            }
        } ?: BillingResult.newBuilder()
            .setResponseCode(BillingResponseCode.SERVICE_TIMEOUT)
            .setDebugMessage("Connection timed out")
            .build()
    }

    /**
     * 查询产品详细
     */
    override suspend fun queryProductDetails(productIds: List<String>, productType: ProductType): List<ProductDetails> {
        // Connection failure is reported both as an ErrorEvent and as an empty list, so callers
        // cannot tell it apart from "no products" by the return value alone.
        if(!ensureConnected()) {
            emitEvent(
                BillingEvent.Error(
                    code = -1,
                    message = "Failed to connect to billing service",
                    source = BillingOperation.QUERY_PRODUCT_DETAILS
                )
            )
            return emptyList()
        }
        // The empty check runs after connecting, so an empty id list still opens the connection
        // but never calls the query.
        if (productIds.isEmpty()) return emptyList()
        // There is no timeout here; the call suspends until the query callback fires. For example,
        // ["a", "b"] with one productType builds two Product entries that share the same type.
        return suspendCancellableCoroutine { continuation ->
            //创建产品参数
            val products = productIds.map {
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(it) //设置产品ID
                    .setProductType(productType.value) //设置产品类型
                    .build()
            }
            //构建查询参数
            val params = QueryProductDetailsParams.newBuilder().setProductList(products).build()
            //执行异步查询
            billingClient.queryProductDetailsAsync(params) { billingResult, productDetailsResult ->
                val productDetails = productDetailsResult.productDetailsList ?: emptyList()
                // A null details list is turned into an empty list first, so OK with no matches
                // still emits ProductDetailsQueried with an empty list.
                if (billingResult.responseCode == BillingResponseCode.OK) {
                    connected = true
                    emitEvent(BillingEvent.ProductDetailsQueried(productDetails))
                    if (continuation.isActive) continuation.resume(productDetails)
                }else {
                    connected = false
                    emitEvent(
                        BillingEvent.Error(
                            code = billingResult.responseCode,
                            message = billingResult.debugMessage,
                            source = BillingOperation.QUERY_PRODUCT_DETAILS
                        )
                    )
                    // On failure, the error goes out as an event and the caller receives an empty
                    // list instead of an exception.
                    if (continuation.isActive) continuation.resume(emptyList())
                }
            }
        }
    }
    /**
     * 启动计费流程
     */
    override fun launchBillingFlow2(activity: Activity, params: LaunchParams) {
        // This method does not connect by itself, so a caller must have completed connectAndWait
        // or ensureConnected beforehand or only an error event results.
        if(!isReady()) {
            emitEvent(
                BillingEvent.Error(
                    code = -1,
                    message = "BillingClient is not ready",
                    source = BillingOperation.LAUNCH_BILLING_FLOW
                )
            )
            return
        }
        //产品参数构建
        val productParams = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(params.productDetails) //设置产品详细
            .apply {
                //如果有就设置offerToken
                params.offerToken?.let { setOfferToken(it) }
            }.build()
        //构建计费流程
        val billingFlowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(productParams)) //设置产品列表参数
            .setObfuscatedProfileId(params.order.orderNumber) //设置混淆的配置文件ID
            .setObfuscatedAccountId(params.userId) //设置混淆的用户ID
            .apply {
                // Subscription update params and the offer token are applied only when present, so
                // a plain one-time purchase leaves both unset.
                params.subscriptionUpdateParams?.let { setSubscriptionUpdateParams(it) }
            }
            .build()
        //启动计费流程
        val billingResult = billingClient.launchBillingFlow(activity, billingFlowParams)
        // Only the launch result is checked here; the purchase outcome itself arrives later
        // through handlePurchases.
        if (billingResult.responseCode != BillingResponseCode.OK) {
            //如果响应不是OK，就发送错误事件
            emitEvent(
                BillingEvent.Error(
                    code = billingResult.responseCode,
                    message = billingResult.debugMessage,
                    source = BillingOperation.LAUNCH_BILLING_FLOW
                )
            )
        }
    }
    /**
     * 处理购买
     */
    // internal (not private): under Robolectric no store answers, so a test hands its Purchase in here
    internal fun handlePurchases(billingResult: BillingResult, purchases: List<Purchase>?) {
        // For example, OK with one PURCHASED and one PENDING purchase emits a single
        // PurchaseUpdated event, and the pending one produces no event at all.
        if(billingResult.responseCode == BillingResponseCode.OK && purchases != null) {
            purchases.forEach { purchase ->
                if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    emitEvent(BillingEvent.PurchaseUpdated(purchase))
                }
            }
        }else {
            // Any non-OK code, or OK with a null list, becomes one ErrorEvent that carries
            // whatever purchases were passed in, possibly null.
            emitEvent(
                BillingEvent.Error(
                    code = billingResult.responseCode,
                    message = billingResult.debugMessage,
                    source = BillingOperation.PURCHASE_UPDATE,
                    purchases = purchases
                )
            )
        }
    }
    /**
     * 发出事件
     */
    private fun emitEvent(event: BillingEvent) {
        // Launching a new coroutine keeps library callbacks from suspending. Events emitted close
        // together run as separate coroutines on the scope.
        scope.launch {
            购买流.emit(event)
        }
    }

    companion object
}
