/*
 * Fans SDK events out to one main logger and a list of channel trackers, always calling the main
 * logger first and then each channel tracker in list order. Payment calls reach the main logger as
 * they are, but channel trackers get them translated into order events with status 1. Direct order
 * events reach only the channel trackers. With an empty channel list every call reaches just the
 * main logger, and direct order events go nowhere.
 */
package cn.lanrivio.sdk.delegate

import android.app.Application

import androidx.fragment.app.FragmentActivity

import cn.lanrivio.sdk.bean.RechargeOptions
import cn.lanrivio.sdk.innner.bean.PayOrder
import cn.lanrivio.sdk.util.LogHelper

/**
 * Forwards every logging call to the main logger and to each channel logger.
 * Order events are sent to the channel loggers only.
 */
class LoggerBroadcaster(private val bingoLogger: BingoLogger, private val channelLoggers: List<AnalyticsTracker>) :
    BingoLogger, AnalyticsTracker {

    override fun initApplication(app: Application) {
        bingoLogger.initApplication(app)
        channelLoggers.forEach {
            it.initApplication(app)
        }
    }

    override fun attachActivity(activity: FragmentActivity) {
        bingoLogger.attachActivity(activity)
        channelLoggers.forEach {
            it.attachActivity(activity)
        }
    }

    override fun logPaymentSuccess(
        opts: RechargeOptions,
        order: PayOrder,
        currencyUnit: Double,
        currency: String
    ) {
        bingoLogger.logPaymentSuccess(opts, order, currencyUnit, currency)
        // Logs how many channel trackers will receive the event before the loop runs; a count of 0
        // means only the main logger got the success.
        LogHelper.i("共有${channelLoggers.size}个渠道支持统计事件,开始分发事件")
        channelLoggers.forEach {
            // A payment success becomes an order event with status 1. Here status comes before
            // productName, the reverse of logOrderEventByCode below.
            it.logOrderEvent(order.productId, currencyUnit, currency, order.orderNumber, 1, opts.productName)
        }
    }

    override fun logPaymentRequest(
        opts: RechargeOptions,
        order: PayOrder,
        currencyUnit: Double,
        currency: String
    ) {
        bingoLogger.logPaymentRequest(opts, order, currencyUnit, currency)
        channelLoggers.forEach {
            // Uses the same values as on success but calls logOrderEventByCode, whose parameters
            // put productName before status, so the 1 goes last.
            it.logOrderEventByCode(order.productId, currencyUnit, currency, order.orderNumber, opts.productName, 1)
        }
    }

    override fun logOrderEvent(
        productId: String,
        currencyUnit: Double,
        currency: String,
        orderId: String,
        status: Int,
        productName: String?,
        extraMap: Map<String, Any?>?
    ) {
        // The main logger is not called here; order events go only to the channel trackers.
        channelLoggers.forEach {
            it.logOrderEvent(productId, currencyUnit, currency, orderId, status, productName, extraMap)
        }
    }

    override fun logOrderEventByCode(
        productId: String,
        currencyUnit: Double,
        currency: String,
        orderId: String,
        productName: String?,
        status: Int,
        extraMap: Map<String, Any?>?
    ) {
        channelLoggers.forEach {
            it.logOrderEventByCode(productId, currencyUnit, currency, orderId, productName, status, extraMap)
        }
    }

    override fun logAction(actionType: ActionType, action: String?, extraMap: Map<String, Any?>?) {
        bingoLogger.logAction(actionType, action, extraMap)
        channelLoggers.forEach {
            it.logAction(actionType, action, extraMap)
        }
    }

    override fun logBehavior(behavior: BehaviorType, value: Any?, duration: Long?, event: String?, extraMap: Map<String, Any?>?) {
        bingoLogger.logBehavior(behavior, value, duration, event, extraMap)
        channelLoggers.forEach {
            it.logBehavior(behavior, value, duration, event, extraMap)
        }
    }

    /**
     * As in logAction and logBehavior, the map is passed on unchanged, so every tracker receives
     * the same map instance.
     */
    override fun logCustomEvent(eventName: String, extraMap: Map<String, Any?>?) {
        bingoLogger.logCustomEvent(eventName, extraMap)
        channelLoggers.forEach {
            it.logCustomEvent(eventName, extraMap)
        }
    }
}
