/*
 * Passes a billing purchase and its pay order, together with the activity, to the delegate's
 * account API and returns whatever onPurchase yields.
 */
package cn.lanrivio.sdk.session

import androidx.appcompat.app.AppCompatActivity
import cn.lanrivio.sdk.innner.bean.PayOrder
import com.android.billingclient.api.Purchase
import kotlinx.coroutines.CoroutineScope

internal class PurchaseLambda(
    private val sdk: SdkDelegate,
    private val activity: AppCompatActivity,
    private val purchase: Purchase,
    private val order: PayOrder,
) {

    suspend operator fun CoroutineScope.invoke(): Any? {
        return sdk.getAccountApiOf().onPurchase(activity, purchase, order)
    }
}
