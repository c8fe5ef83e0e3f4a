package cn.lanrivio.sdk.ui

/**
 * Note that Received takes type first while Sent takes data first.
 */
sealed class WebViewEvent {
    /**
     * 接收到H5数据事件
     * @param type 数据类型
     * @param data 接收到的数据
     */
    data class Received(val type: Int, val data: String) : WebViewEvent()

    /**
     * 发送数据到H5事件
     * @param data 发送的数据
     * @param type 数据类型
     */
    data class Sent(val data: String, val type: Int) : WebViewEvent()

    /**
     * 发生错误事件
     * @param message 错误消息
     */
    data class Error(val message: String) : WebViewEvent()
}
