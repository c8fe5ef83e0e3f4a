/*
 * Stateless collector that writes each web view communication error's message to the info log.
 */
package cn.lanrivio.sdk.lifecycle

import cn.lanrivio.sdk.ui.WebViewEvent
import cn.lanrivio.sdk.util.LogHelper
import kotlinx.coroutines.flow.FlowCollector

internal object ErrorLogger : FlowCollector<WebViewEvent.Error> {
    override suspend fun emit(value: WebViewEvent.Error) {
        LogHelper.i("WebView communication error: ${value.message}")
    }
}
