/*
 * Invoking it loads the game configuration through the SDK delegate for the held activity.
 */
package cn.lanrivio.sdk.session

import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CoroutineScope

internal class ConnectBillingLambda(
    private val sdk: SdkDelegate,
    private val activity: AppCompatActivity,
) {

    suspend operator fun CoroutineScope.invoke() {
        sdk.loadGameConfigOf(activity)
    }
}
