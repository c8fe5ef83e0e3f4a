package cn.lanrivio.sdk.lifecycle

import cn.lanrivio.sdk.ui.WebViewEvent
import kotlinx.coroutines.flow.FlowCollector

internal class MessageCollector(
    private val fragment: FullScreenWebFragment
) : FlowCollector<WebViewEvent.Received> {
    /**
     * Each message from the page is forwarded to the fragment with its type and data.
     */
    override suspend fun emit(value: WebViewEvent.Received) {
        fragment.handleMessage(
            type = value.type,
            paraData = value.data
        )
    }
}
