/*
 * The SDK's own event logger (impl/BingoDataLogger): application start, activity start, payment request and
 * success, account actions, behaviours and custom events. LoggerBroadcaster calls it first, then the
 * AnalyticsTrackers; the shared members have the same shape in both interfaces.
 */
package cn.lanrivio.sdk.delegate

import android.app.Application
import androidx.fragment.app.FragmentActivity
import cn.lanrivio.sdk.bean.RechargeOptions
import cn.lanrivio.sdk.innner.bean.PayOrder

interface BingoLogger {
    fun initApplication(app: Application)

    fun attachActivity(activity: FragmentActivity)

    fun logPaymentSuccess(opts: RechargeOptions, order: PayOrder, currencyUnit: Double, currency: String)

    fun logPaymentRequest(opts: RechargeOptions, order: PayOrder, currencyUnit: Double, currency: String)

    fun logAction(actionType: ActionType, action: String?, extraMap: Map<String, Any?>?)

    fun logBehavior(
        behavior: BehaviorType,
        value: Any?,
        duration: Long? = null,
        event: String? = null,
        extraMap: Map<String, Any?>? = null
    )

    fun logCustomEvent(eventName: String, extraMap: Map<String, Any?>?)
}
