package cn.lanrivio.sdk.lifecycle

import kotlinx.coroutines.CoroutineScope

internal class CommunicationCollector(
    private val fragment: FullScreenWebFragment
) : suspend (CoroutineScope) -> Unit {
    /**
     * Suspends until the messages flow completes or the calling scope is cancelled.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        fragment.webViewCommunication.messages().collect(MessageCollector(fragment))
    }
}
