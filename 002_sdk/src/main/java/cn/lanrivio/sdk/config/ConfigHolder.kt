/*
 * Holds the picture selector's current config; create() starts a clean one.
 */
package cn.lanrivio.sdk.config

import cn.lanrivio.sdk.pictureselector.config.SelectorConfig
import java.util.concurrent.atomic.AtomicReference

object ConfigHolder {
    val config = AtomicReference(SelectorConfig())

    fun create(): SelectorConfig {
        val fresh = SelectorConfig()
        config.set(fresh)
        return fresh
    }
}
