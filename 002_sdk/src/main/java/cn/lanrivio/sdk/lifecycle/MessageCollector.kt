package cn.lanrivio.sdk.lifecycle

import cn.lanrivio.sdk.ui.message.WebViewMessage
import cn.lanrivio.sdk.util2.DisplayUtils
import kotlinx.coroutines.flow.FlowCollector

internal class MessageCollector(
    private val fragment: FullScreenWebFragment
) : FlowCollector<WebViewMessage> {
    /**
     * Each message is forwarded to the fragment, tagged with its owner and a hex identity of its
     * fragment.
     */
    override suspend fun emit(value: WebViewMessage) {
        fragment.dispatchMessage(
            ownerTag = value.ownerTag(),
            fragmentTag = DisplayUtils.identityHex(value.fragment())
        )
    }
}
