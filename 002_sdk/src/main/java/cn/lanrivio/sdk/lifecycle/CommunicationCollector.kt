/*
 * Passes each Received event from the fragment's web view message flow to a MessageCollector,
 * which forwards its type and data to the fragment.
 */
package cn.lanrivio.sdk.lifecycle

import cn.lanrivio.sdk.ui.WebViewEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.filterIsInstance

internal class CommunicationCollector(
    private val fragment: FullScreenWebFragment
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        fragment.webViewCommunication.messages.filterIsInstance<WebViewEvent.Received>().collect(MessageCollector(fragment))
    }
}
