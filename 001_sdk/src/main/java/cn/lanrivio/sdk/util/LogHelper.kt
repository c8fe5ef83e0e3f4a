/*
 * The SDK's log. It stays quiet until the host turns debug mode on (BingoSdkCore.setDebugMode);
 * a call with force = true is written all the same.
 */
package cn.lanrivio.sdk.util

import android.util.Log

object LogHelper {
    private const val TAG = "BingoSdk"

    @Volatile
    private var enabled = false

    @JvmStatic
    fun enable(enabled: Boolean) {
        this.enabled = enabled
    }

    @JvmStatic
    @JvmOverloads
    fun i(msg: String, tag: String = TAG, force: Boolean = false) {
        if (enabled || force) Log.i(tag, msg)
    }

    @JvmStatic
    @JvmOverloads
    fun w(msg: String, tag: String = TAG, force: Boolean = false) {
        if (enabled || force) Log.w(tag, msg)
    }

    @JvmStatic
    @JvmOverloads
    fun e(msg: String, tag: String = TAG, force: Boolean = false) {
        if (enabled || force) Log.e(tag, msg)
    }
}
