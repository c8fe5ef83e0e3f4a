package cn.lanrivio.sdk.lifecycle

import kotlinx.coroutines.CoroutineScope

internal class ErrorFlowCollector(
    private val fragment: FullScreenWebFragment
) : suspend (CoroutineScope) -> Unit {
    /**
     * Suspends until the errors flow completes or the calling scope is cancelled.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        fragment.webViewCommunication.errors().collect(ErrorLogger)
    }
}
