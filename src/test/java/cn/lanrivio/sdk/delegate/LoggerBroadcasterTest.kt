/*
 * Checks that LoggerBroadcaster hands each custom event and each behavior first to its logger and
 * then to every tracker, in list order. Both fakes append a tagged line to one shared list, so a
 * single equality check proves which receivers got each call and in what order. All their other
 * methods are empty, so only these two calls are observed.
 */
package cn.lanrivio.sdk.delegate

import android.app.Application
import androidx.fragment.app.FragmentActivity
import cn.lanrivio.sdk.bean.RechargeOptions
import cn.lanrivio.sdk.innner.bean.PayOrder
import org.junit.Assert.assertEquals
import org.junit.Test

class LoggerBroadcasterTest {
    /**
     * Both inner fakes write to this one list, so its order is the delivery order across all
     * receivers.
     */
    private val seen = mutableListOf<String>()

    /**
     * Records only logBehavior and logCustomEvent, each tagged "logger"; its other calls leave no
     * trace.
     */
    private inner class Logger : BingoLogger {
        override fun initApplication(app: Application) {}
        override fun attachActivity(activity: FragmentActivity) {}
        override fun logPaymentSuccess(opts: RechargeOptions, order: PayOrder, currencyUnit: Double, currency: String) {}
        override fun logPaymentRequest(opts: RechargeOptions, order: PayOrder, currencyUnit: Double, currency: String) {}
        override fun logAction(actionType: ActionType, action: String?, extraMap: Map<String, Any?>?) {}
        override fun logBehavior(behavior: BehaviorType, value: Any?, duration: Long?, event: String?, extraMap: Map<String, Any?>?) {
            seen += "logger $behavior $value"
        }
        override fun logCustomEvent(eventName: String, extraMap: Map<String, Any?>?) { seen += "logger $eventName $extraMap" }
    }

    /**
     * The name tags each recorded line, so the two trackers in the list can be told apart.
     */
    private inner class Tracker(val name: String) : AnalyticsTracker {
        override fun initApplication(app: Application) {}
        override fun attachActivity(activity: FragmentActivity) {}
        override fun logOrderEvent(productId: String, currencyUnit: Double, currency: String, orderId: String, status: Int, productName: String?, extraMap: Map<String, Any?>?) {}
        override fun logOrderEventByCode(productId: String, currencyUnit: Double, currency: String, orderId: String, productName: String?, status: Int, extraMap: Map<String, Any?>?) {}
        override fun logAction(actionType: ActionType, action: String?, extraMap: Map<String, Any?>?) {}
        override fun logBehavior(behavior: BehaviorType, value: Any?, duration: Long?, event: String?, extraMap: Map<String, Any?>?) {
            seen += "$name $behavior $value"
        }
        override fun logCustomEvent(eventName: String, extraMap: Map<String, Any?>?) { seen += "$name $eventName $extraMap" }
    }

    @Test
    fun fansEventsOutToLoggerThenEveryTracker() {
        val broadcaster = LoggerBroadcaster(Logger(), listOf(Tracker("a"), Tracker("b")))
        broadcaster.logCustomEvent("open_shop", mapOf("tab" to 2))
        // Only the behavior and the value are passed, so LoggerBroadcaster.logBehavior must give
        // its other parameters defaults; the fakes record just these two.
        broadcaster.logBehavior(BehaviorType.LEVEL_ACHIEVED, 7)
        // Each event reaches the logger, then "a", then "b", before the next event starts; the map
        // prints through its toString as {tab=2}.
        assertEquals(
            listOf(
                "logger open_shop {tab=2}", "a open_shop {tab=2}", "b open_shop {tab=2}",
                "logger LEVEL_ACHIEVED 7", "a LEVEL_ACHIEVED 7", "b LEVEL_ACHIEVED 7"
            ),
            seen
        )
    }
}
