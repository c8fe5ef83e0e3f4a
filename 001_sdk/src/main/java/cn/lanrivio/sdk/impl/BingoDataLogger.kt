/*
 * Implements BingoLogger by sending three kinds of event to the Bingo backend: a game-start report
 * retried in the background, and purchase and checkout events. Account, behavior and custom events
 * are only written to the local log. The RemoteApi behind the game-start report is created on
 * first access through the lazy remoteApi property, so the first loop pass builds it on the IO
 * dispatcher. Purchase and checkout pack the amount and currency into a JSON string, wrap it with
 * the current user name and the order id in a LogEventDataModel, and hand it to LogRepository
 * under a fixed event name.
 */
package cn.lanrivio.sdk.impl

import android.app.Application
import androidx.fragment.app.FragmentActivity
import cn.lanrivio.sdk.account.RemoteApi
import cn.lanrivio.sdk.ads.LogRepository
import cn.lanrivio.sdk.ads.MoshiProvider
import cn.lanrivio.sdk.bean.RechargeOptions
import cn.lanrivio.sdk.session2.ContextProvider
import cn.lanrivio.sdk.delegate.ActionType
import cn.lanrivio.sdk.delegate.BehaviorType
import cn.lanrivio.sdk.delegate.BingoLogger
import cn.lanrivio.sdk.innner.bean.PayOrder
import cn.lanrivio.sdk.model.LogEventDataModel
import cn.lanrivio.sdk.network.ApiResult
import cn.lanrivio.sdk.util.LogHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.reflect.javaType
import kotlin.reflect.typeOf

class BingoDataLogger : BingoLogger {

    private val lazyRemoteApi = lazy { createRemoteApi() }
    private val remoteApi
        get() = lazyRemoteApi.value

    private fun createRemoteApi(): RemoteApi {
        return RemoteApi()
    }

    override fun initApplication(app: Application) {
        // No initialization needed for this implementation
    }

    override fun attachActivity(activity: FragmentActivity) {
        LogHelper.i("BingoDataLogger onAppStarted")
        // Launch a coroutine in the session scope
        ContextProvider.sessionState.scope.launch {
            // Retry with a delay that grows linearly with each attempt
            var attempt = 0
            val maxRetries = 5
            val initialDelay = 5000L
            var logged = false
            
            // Try to log data at least once
            while (attempt < maxRetries) {
                // Log data for game start using IO dispatcher
                val result = withContext(Dispatchers.IO) {
                    remoteApi.reportGameStart()
                }

                when (result) {
                    is ApiResult.Success -> {
                        LogHelper.i("Game start data logged successfully.")
                        logged = true
                        break
                    }

                    // Failure and Special alike count as a failed attempt (a Special once looped without delay)
                    else -> {
                        LogHelper.e("Failed to log game start data: $result")
                        // Wait before retrying
                        delay(initialDelay * (attempt + 1))
                        attempt++
                    }
                }
            }

            // logged stays false only when all five attempts returned ApiFailure, because a
            // success leaves through break with it set.
            if (!logged) {
                LogHelper.e("Max retries reached for game start logging.")
            }
        }
    }


    @OptIn(ExperimentalStdlibApi::class)
    override fun logPaymentSuccess(
        opts: RechargeOptions,
        order: PayOrder,
        revenue: Double,
        currency: String
    ) {
        LogHelper.i("BingoDataLogger logPurchase (Object): orderId=${order.orderNumber}, product=${order.productId}, revenue=$revenue $currency, opts=$opts")
        val params = mapOf("revenue" to revenue, "currency" to currency)
        // Using typeOf with javaType is why the function needs the ExperimentalStdlibApi opt-in.
        // Revenue 9.99 and currency "USD" give the extra string {"revenue":9.99,"currency":"USD"},
        // with keys in mapOf insertion order.
        val extra = MoshiProvider.moshi.adapter<Map<String, Any>>(typeOf<Map<String, Any>>().javaType).toJson(params)
        // With no signed-in user the event carries an empty user name instead of failing.
        val userName = ContextProvider.sessionState.user?.userName ?: ""
        LogRepository.logEvent("purchase", payload = LogEventDataModel(userName, order.orderNumber, extra))
    }

    @OptIn(ExperimentalStdlibApi::class)
    override fun logPaymentRequest(
        opts: RechargeOptions,
        order: PayOrder,
        price: Double,
        currency: String
    ) {
        LogHelper.i("BingoDataLogger logCheckout (Object): product=${order.productId}, price=$price $currency, opts=$opts")
        val params = mapOf("price" to price, "currency" to currency)
        // Packs the data as logPurchase does but under the price key, and sends the event as
        // check_out with the order's id.
        val extra = MoshiProvider.moshi.adapter<Map<String, Any>>(typeOf<Map<String, Any>>().javaType).toJson(params)
        val userName = ContextProvider.sessionState.user?.userName ?: ""
        LogRepository.logEvent("check_out", payload = LogEventDataModel(userName, order.orderNumber, extra))
    }

    override fun logAction(
        actionType: ActionType,
        method: String?,
        params: Map<String, Any?>?
    ) {
        // Account, behavior and custom events meet the BingoLogger contract but go no further than
        // this log line, and their params are ignored.
        LogHelper.i("BingoDataLogger logUserAction: $actionType, $method")
    }

    override fun logBehavior(
        behavior: BehaviorType,
        value: Any?,
        score: Long?,
        contentType: String?,
        params: Map<String, Any?>?
    ) {
        LogHelper.i("BingoDataLogger logBehavior: $behavior, $value, $score, $contentType")
    }

    override fun logCustomEvent(
        eventName: String,
        params: Map<String, Any?>?
    ) {
        LogHelper.i("BingoDataLogger logCustomEvent: $eventName")
    }
}
