package cn.lanrivio.sdk.lifecycle

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.CoroutineScope

internal class ErrorCollectorLauncher(
    private val fragment: FullScreenWebFragment
) : suspend (CoroutineScope) -> Unit {
    /**
     * Suspends for the whole lifecycle; repeatOnLifecycle cancels collection on STOP and restarts
     * it on the next START.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // Collect errors only while the fragment is at least STARTED
        fragment.repeatOnLifecycle(Lifecycle.State.STARTED) {
            ErrorFlowCollector(fragment).invoke(this)
        }
    }
}
