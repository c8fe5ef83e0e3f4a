/*
 * Fetches configuration for the activity from the delegate's repository and returns that result
 * untyped.
 */
package cn.lanrivio.sdk.session

import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CoroutineScope

internal class InitBillingLambda(
    private val sdk: SdkDelegate,
    private val activity: AppCompatActivity,
) {

    suspend operator fun CoroutineScope.invoke(): Any? {
        return sdk.getRepositoryOf().fetchConfig(activity)
    }
}
