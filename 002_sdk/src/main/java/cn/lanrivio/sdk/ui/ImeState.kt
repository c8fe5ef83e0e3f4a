/*
 * Whether the soft keyboard is shown over the web page, as the page's layout listener last measured
 * it; events emits each change.
 */
package cn.lanrivio.sdk.ui

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object ImeState {
    private val shown = MutableStateFlow(false)
    val events: StateFlow<Boolean> = shown.asStateFlow()

    fun update(isShown: Boolean) {
        shown.value = isShown
    }
}
