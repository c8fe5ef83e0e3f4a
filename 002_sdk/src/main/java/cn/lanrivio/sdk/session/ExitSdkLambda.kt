/*
 * Releases the core SDK instance, waits 200 ms, then reports the exit to the callback, which
 * always receives true.
 */
package cn.lanrivio.sdk.session

import cn.lanrivio.sdk.BingoSdkCore
import cn.lanrivio.sdk.callback.BingoExitCallBack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class ExitSdkLambda(private val callback: BingoExitCallBack) {

    suspend operator fun CoroutineScope.invoke() {
        BingoSdkCore.getInstance().release()
        delay(200)
        callback.onExit(true)
    }
}
