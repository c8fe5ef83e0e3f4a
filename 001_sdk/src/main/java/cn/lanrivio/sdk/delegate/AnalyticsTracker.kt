/*
 * A channel analytics tracker (impl/AppsFlyerTracker). LoggerBroadcaster hands every tracker each event; a
 * payment reaches the trackers as an order event (productId, amount, currency, orderId, status or quantity,
 * product name).
 */
package cn.lanrivio.sdk.delegate

import android.app.Application
import androidx.fragment.app.FragmentActivity

interface AnalyticsTracker {
    fun initApplication(app: Application)

    fun attachActivity(activity: FragmentActivity)

    fun logOrderEvent(
        productId: String,
        currencyUnit: Double,
        currency: String,
        orderId: String,
        status: Int,
        productName: String?,
        extraMap: Map<String, Any?>? = null
    )

    fun logOrderEventByCode(
        productId: String,
        currencyUnit: Double,
        currency: String,
        orderId: String,
        productName: String?,
        status: Int,
        extraMap: Map<String, Any?>? = null
    )

    fun logAction(actionType: ActionType, action: String?, extraMap: Map<String, Any?>?)

    fun logBehavior(behavior: BehaviorType, value: Any?, duration: Long?, event: String?, extraMap: Map<String, Any?>?)

    fun logCustomEvent(eventName: String, extraMap: Map<String, Any?>?)
}
