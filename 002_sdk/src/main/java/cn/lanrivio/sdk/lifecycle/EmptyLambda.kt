/*
 * A suspending scope block that returns at once, doing nothing.
 */
package cn.lanrivio.sdk.lifecycle

import kotlinx.coroutines.CoroutineScope

internal class EmptyLambda : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope): Unit = run {}
}
