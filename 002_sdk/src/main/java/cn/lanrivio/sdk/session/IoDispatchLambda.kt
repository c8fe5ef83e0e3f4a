/*
 * Runs LoadEnvironmentLambda on the IO dispatcher and returns its result, keeping that lookup off
 * the calling dispatcher.
 */
package cn.lanrivio.sdk.session

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class IoDispatchLambda {

    suspend operator fun CoroutineScope.invoke(): Any? {
        return withContext(Dispatchers.IO) { with(LoadEnvironmentLambda()) { this@withContext.invoke() } }
    }
}
