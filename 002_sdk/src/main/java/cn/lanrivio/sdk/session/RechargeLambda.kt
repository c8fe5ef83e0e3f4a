/*
 * Starts a recharge by passing the activity and recharge options to the delegate's account API,
 * returning the onRecharge result untyped.
 */
package cn.lanrivio.sdk.session

import androidx.appcompat.app.AppCompatActivity
import cn.lanrivio.sdk.bean.RechargeOptions
import kotlinx.coroutines.CoroutineScope

internal class RechargeLambda(
    private val sdk: SdkDelegate,
    private val activity: AppCompatActivity,
    private val options: RechargeOptions,
) {

    suspend operator fun CoroutineScope.invoke(): Any? {
        return sdk.getAccountApiOf().onRecharge(activity, options)
    }
}
