/*
 * Initializes LiveDataHub with ContextProvider's context when runWith is called within a coroutine
 * scope.
 */
package cn.lanrivio.sdk.ads

import cn.lanrivio.sdk.session2.ContextProvider
import kotlinx.coroutines.CoroutineScope

/**
 * 缓存清理任务
 */
internal class CacheClearJob {

    suspend fun CoroutineScope.runWith() {
        LiveDataHub.initialize(ContextProvider.context)
    }
}
