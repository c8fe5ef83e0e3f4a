/*
 * Looks up the advertising id through GaidHelper, using the context held by ContextProvider, and
 * returns it untyped.
 */
package cn.lanrivio.sdk.session

import cn.lanrivio.sdk.ads.GaidHelper
import cn.lanrivio.sdk.session2.ContextProvider
import kotlinx.coroutines.CoroutineScope

internal class LoadEnvironmentLambda {

    suspend operator fun CoroutineScope.invoke(): Any? {
        val gaidHelper = GaidHelper()
        val context = ContextProvider.context()
        return gaidHelper.getGaid(context)
    }
}
