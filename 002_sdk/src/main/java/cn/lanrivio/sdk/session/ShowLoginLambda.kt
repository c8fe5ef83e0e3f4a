/*
 * A suspending block that runs SdkDelegate.runLogin on the captured activity and ignores the
 * supplied scope.
 */
package cn.lanrivio.sdk.session

import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CoroutineScope

internal class ShowLoginLambda(
    private val sdk: SdkDelegate,
    private val activity: AppCompatActivity,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        sdk.runLogin(activity)
    }
}
