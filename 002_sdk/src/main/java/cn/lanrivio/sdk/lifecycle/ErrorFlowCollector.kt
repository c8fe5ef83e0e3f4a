/*
 * Logs each Error event from the fragment's web view error flow through ErrorLogger, dropping
 * other items; invoke suspends while collection runs.
 */
package cn.lanrivio.sdk.lifecycle

import cn.lanrivio.sdk.ui.WebViewEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.filterIsInstance

internal class ErrorFlowCollector(
    private val fragment: FullScreenWebFragment
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        fragment.webViewCommunication.errors.filterIsInstance<WebViewEvent.Error>().collect(ErrorLogger)
    }
}
