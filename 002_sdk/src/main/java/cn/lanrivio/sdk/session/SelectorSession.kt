/*
 * The picture selector while it is open: the config forResult handed over and the media picked so
 * far (kept across the picker screen's recreation). release() ends it.
 */
package cn.lanrivio.sdk.session

import cn.lanrivio.sdk.config.ConfigHolder
import cn.lanrivio.sdk.pictureselector.config.SelectorConfig
import cn.lanrivio.sdk.pictureselector.entity.LocalMedia

class SelectorSession private constructor() {

    private var current: Session? = null

    fun open(config: SelectorConfig) {
        current = Session(config)
    }

    fun session(): Session = current ?: Session(ConfigHolder.config.get()).also { current = it }

    fun release() {
        current?.config?.listenerInfo?.clear()
        current = null
    }

    class Session(val config: SelectorConfig) {
        val selected = mutableListOf<LocalMedia>()
    }

    companion object {
        val instance = SelectorSession()
    }
}
