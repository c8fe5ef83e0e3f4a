/*
 * Sends every analytics call to one main BingoLogger and then, in list order, to each
 * ChannelLogger, so callers report an event once. Payment start and success events reach the main
 * logger in full. Channels get them as purchase-event calls built from the order and options, with
 * quantity fixed at 1. The raw purchase-event methods go only to the channels. The class keeps no
 * state beyond its two constructor values.
 */
package cn.lanrivio.sdk.session

import android.app.Application

import androidx.appcompat.app.AppCompatActivity

import cn.lanrivio.sdk.bean.RechargeOptions
import cn.lanrivio.sdk.innner.bean.PayOrder
import cn.lanrivio.sdk.util.LogHelper

/**
 * Forwards events to the main logger and to every channel logger.
 **/
class MultiChannelLogger(private val bingoLogger: BingoLogger, private val channelLoggers: List<ChannelLogger>) : BingoLogger,
    ChannelLogger {
    /**
     * The main logger always runs first. Because forEach does not catch, an exception from any
     * logger stops the loggers after it.
     */
    override fun initApplication(app: Application) {
        bingoLogger.initApplication(app)
        channelLoggers.forEach { it.initApplication(app) }
    }

    override fun initActivity(activity: AppCompatActivity) {
        bingoLogger.initActivity(activity)
        channelLoggers.forEach { it.initActivity(activity) }
    }

    override fun logPaymentSuccess(opts: RechargeOptions, order: PayOrder, price: Double, currency: String) {
        bingoLogger.logPaymentSuccess(opts, order, price, currency)
        // Logs how many channels will receive the event before the loop, so an empty list still
        // leaves a trace.
        LogHelper.i("共有${channelLoggers.size}个渠道支持统计事件,开始分发事件")
        channelLoggers.forEach {
            // A success becomes logPurchaseEvent with quantity 1. The extended argument is left
            // out.
            it.logPurchaseEvent(order.productId, price, currency, order.orderId, 1, opts.productName)
        }
    }

    override fun logPaymentStart(opts: RechargeOptions, order: PayOrder, price: Double, currency: String) {
        bingoLogger.logPaymentStart(opts, order, price, currency)
        channelLoggers.forEach {
            // A start becomes logPurchaseEventSwapped, whose parameters put productName before
            // quantity. The argument order here differs from the success case on purpose.
            it.logPurchaseEventSwapped(order.productId, price, currency, order.orderId, opts.productName, 1)
        }
    }

    override fun logPurchaseEvent(
        productId: String,
        price: Double,
        currency: String,
        orderId: String,
        quantity: Int,
        productName: String?,
        extended: Map<*, *>?,
    ) {
        // The main logger is not called here. Only channels see direct purchase events.
        channelLoggers.forEach {
            it.logPurchaseEvent(productId, price, currency, orderId, quantity, productName, extended)
        }
    }

    override fun logPurchaseEventSwapped(
        productId: String,
        price: Double,
        currency: String,
        orderId: String,
        productName: String?,
        quantity: Int,
        extended: Map<*, *>?,
    ) {
        channelLoggers.forEach {
            it.logPurchaseEventSwapped(productId, price, currency, orderId, productName, quantity, extended)
        }
    }

    /**
     * Action, behavior and custom events all follow the same main-then-channels order with
     * arguments passed unchanged.
     */
    override fun logAction(actionType: ActionType, label: String?, extra: Map<*, *>?) {
        bingoLogger.logAction(actionType, label, extra)
        channelLoggers.forEach { it.logAction(actionType, label, extra) }
    }

    override fun logBehavior(behavior: BehaviorType, behaviorCode: Any?, duration: Long?, label: String?, extra: Map<*, *>?) {
        bingoLogger.logBehavior(behavior, behaviorCode, duration, label, extra)
        channelLoggers.forEach { it.logBehavior(behavior, behaviorCode, duration, label, extra) }
    }

    override fun logCustomEvent(eventName: String, extra: Map<*, *>?) {
        bingoLogger.logCustomEvent(eventName, extra)
        channelLoggers.forEach { it.logCustomEvent(eventName, extra) }
    }
}
