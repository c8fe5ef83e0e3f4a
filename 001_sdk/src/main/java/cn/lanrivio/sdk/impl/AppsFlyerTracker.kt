/*
 * Forwards the SDK's analytics calls to the AppsFlyer library, turning each typed call into a
 * standard AppsFlyer event name plus a value map. Every logging method first copies the caller's
 * free-form params through copyToStringMap and then writes its own fixed keys on top, so a fixed
 * key replaces a caller key of the same name. initAppsFlyer configures the AppsFlyer instance from
 * ContextProvider.channelParam.extraMap, and startTracking starts it for an activity. The log calls
 * expect that order, and events are sent with ContextProvider.context rather than an activity.
 */
package cn.lanrivio.sdk.impl

import android.app.Application
import androidx.fragment.app.FragmentActivity
import cn.lanrivio.sdk.session2.ContextProvider
import cn.lanrivio.sdk.delegate.ActionType
import cn.lanrivio.sdk.delegate.AnalyticsTracker
import cn.lanrivio.sdk.delegate.BehaviorType
import cn.lanrivio.sdk.util.LogHelper
import com.appsflyer.AppsFlyerLib

class AppsFlyerTracker : AnalyticsTracker {

    /**
     * Builds a new mutable map that callers can extend without touching the input, and a null
     * input gives an empty map. Strings, numbers and booleans keep their type, and anything else
     * is stored as its toString text. A null value becomes the text "null" through Kotlin's
     * null-safe toString, so {a=1, b=[x], c=null} becomes {a=1, b="[x]", c="null"}.
     */
    private fun copyToStringMap(map: Map<String, Any?>?): HashMap<String, Any> {
        val orgMap = HashMap<String, Any>()
        if (map != null) {
            for ((key, value) in map) {
                if (value is String || value is Number || value is Boolean) {
                    orgMap[key] = value
                } else {
                    orgMap[key] = value.toString()
                }
            }
        }
        return orgMap
    }

    override fun initApplication(app: Application) {
        // The id is one of the extra parameters left after ChannelParamsLoader takes its four
        // fixed keys, so channel params must be loaded first; a missing key passes an empty string
        // to init.
        val appId = ContextProvider.channelParam.extraMap["appsflyer_app_id"]?.toString() ?: ""
        LogHelper.i("AppsFlyer init, appId: $appId")
        AppsFlyerLib.getInstance().init(appId, null, app)
        AppsFlyerLib.getInstance().setDebugLog(true)
    }

    override fun attachActivity(activity: FragmentActivity) {
        AppsFlyerLib.getInstance().start(activity)
    }

    override fun logOrderEvent(
        productId: String,
        revenue: Double,
        currency: String,
        orderId: String,
        quantity: Int,
        contentType: String?,
        params: Map<String, Any?>?
    ) {
        LogHelper.i("AppsFlyer logPurchase, productId: $productId, revenue: $revenue, currency: $currency")
        // Caller params go in first, so the product, revenue, currency, order and quantity keys
        // set next replace any caller entries with the same names.
        val eventValues = copyToStringMap(params)
        eventValues["af_content_id"] = productId
        eventValues["af_revenue"] = revenue
        eventValues["af_currency"] = currency
        eventValues["af_order_id"] = orderId
        eventValues["af_quantity"] = quantity

        if (contentType != null) {
            eventValues["af_content_type"] = contentType
        }
        AppsFlyerLib.getInstance().logEvent(
            ContextProvider.context,
            "af_purchase",
            eventValues
        )
    }

    override fun logOrderEventByCode(
        productId: String,
        price: Double,
        currency: String,
        orderId: String,
        contentType: String?,
        quantity: Int,
        params: Map<String, Any?>?
    ) {
        LogHelper.i("AppsFlyer logCheckout, productId: $productId, price: $price, currency: $currency")
        val eventValues = copyToStringMap(params)
        eventValues["af_content_id"] = productId
        eventValues["af_price"] = price
        eventValues["af_currency"] = currency
        if (contentType != null) {
            eventValues["af_content_type"] = contentType
        }
        eventValues["af_quantity"] = quantity
        AppsFlyerLib.getInstance().logEvent(
            ContextProvider.context,
            "af_initiated_checkout",
            eventValues
        )
    }

    override fun logAction(
        actionType: ActionType,
        method: String?,
        params: Map<String, Any?>?
    ) {
        val eventName: String
        val eventValues = copyToStringMap(params)
        // The when covers both ActionType values, which lets eventName stay a val assigned once in
        // each branch.
        when (actionType) {
            ActionType.REGISTRATION -> {
                eventName = "af_complete_registration"
                // Registration and login both store the method under af_registration_method, and
                // nothing is added when method is null.
                method?.let { eventValues["af_registration_method"] = it }
            }

            ActionType.LOGIN -> {
                method?.let { eventValues["af_registration_method"] = it }
                eventName = "af_login"
            }
        }
        AppsFlyerLib.getInstance().logEvent(
            ContextProvider.context,
            eventName,
            eventValues
        )
    }

    override fun logBehavior(
        behavior: BehaviorType,
        value: Any?,
        score: Long?,
        contentType: String?,
        params: Map<String, Any?>?
    ) {
        LogHelper.i("AppsFlyer logBehavior, behavior: $behavior, value: $value, score: $score")
        val eventName: String
        val eventValues = copyToStringMap(params)
        // Score and content type are added for every behavior, before the per-behavior key that
        // holds value.
        score?.let { eventValues["af_score"] = it }
        if (contentType != null) {
            eventValues["af_content_type"] = contentType
        }
        when (behavior) {
            BehaviorType.TUTORIAL_COMPLETE -> {
                value?.let { eventValues["af_content_id"] = it }
                // A caller can report failure by passing af_success in params, because true is
                // filled in only when that key is absent; params {af_success=false} keeps false.
                if (!eventValues.containsKey("af_success")) {
                    eventValues["af_success"] = true
                }
                eventName = "af_tutorial_completion"
            }

            BehaviorType.LEVEL_ACHIEVED -> {
                eventName = "af_level_achieved"
                value?.let { eventValues["af_level"] = it }
            }

            BehaviorType.CONTENT_VIEW -> {
                eventName = "af_content_view"
                value?.let { eventValues["af_content_id"] = it }
            }

            BehaviorType.SEARCH -> {
                eventName = "af_search"
                value?.let { eventValues["af_search_string"] = it }
            }

            // These two behaviors use plain event names without the af prefix and ignore value, so
            // only params, score and content type are sent.
            BehaviorType.CREATE_ROLE -> eventName = "create_role"
            BehaviorType.ROLE_LOGIN -> eventName = "role_login"
        }

        AppsFlyerLib.getInstance().logEvent(
            ContextProvider.context,
            eventName,
            eventValues
        )
    }

    override fun logCustomEvent(
        eventName: String,
        params: Map<String, Any?>?
    ) {
        val eventParams = copyToStringMap(params)
        AppsFlyerLib.getInstance().logEvent(
            ContextProvider.context,
            eventName,
            eventParams
        )
    }
}
