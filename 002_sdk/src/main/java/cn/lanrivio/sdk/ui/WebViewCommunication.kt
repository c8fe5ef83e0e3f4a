/*
 * Two-way bridge between a WebView page and native code. Construction registers a JavaScript
 * object named android, whose send method pushes page data into the messages flow. sendToH5
 * escapes a string, runs bingoSdk.setWebData in the page, and reports Sent on events or a failure
 * on errors. All emissions run on a Main-thread scope with a SupervisorJob. dispose removes the
 * bridge and cancels that scope.
 */
package cn.lanrivio.sdk.ui

import android.webkit.JavascriptInterface
import android.webkit.WebView
import cn.lanrivio.sdk.util.LogHelper
import kotlin.properties.Delegates
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

class WebViewCommunication(private val webView: WebView) {

    // 事件流
    private val eventFlowMut = MutableSharedFlow<WebViewEvent>()
    /**
     * These shared flows have no replay and no buffer, so an event emitted while nobody collects
     * is dropped.
     */
    val events = eventFlowMut.asSharedFlow()
    // 消息流
    private val messageFlowMut = MutableSharedFlow<WebViewEvent>()
    val messages = messageFlowMut.asSharedFlow()
    // 错误流
    private val errorFlowMut = MutableSharedFlow<WebViewEvent>()
    val errors = errorFlowMut.asSharedFlow()

    // 协程作用域
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // 初始化状态监听
    private var isInitialized: Boolean by Delegates.observable(false) { _, _, newValue ->
        // 初始化完成后，添加JavaScript接口
        if (newValue) {
            // Only assigning true registers the bridge; the false assigned in dispose triggers
            // nothing.
            addJavascriptInterface()
        }
    }

    init {
        // 初始化后立刻添加JavascriptInterface
        isInitialized = true
    }

    // 添加JavaScript接口到WebView
    private fun addJavascriptInterface() {
        webView.addJavascriptInterface(AndroidJavaScriptInterface(), "android")
    }

    // Android JavaScript接口类
    inner class AndroidJavaScriptInterface {
        /**
         * H5调用此方法向Android发送数据
         * @param type 数据类型
         * @param message 数据内容
         */
        @JavascriptInterface
        fun send(type: Int, message: String) {
            // The page calls this on a WebView background thread, so the emit goes through the
            // Main scope.
            scope.launch {
                try {
                    messageFlowMut.emit(WebViewEvent.Received(type, message))
                } catch (e: Exception) {
                    errorFlowMut.emit(WebViewEvent.Error(e.message ?: "Receive failed"))
                }
            }
        }
    }

    // 发送数据给H5的方法
    fun sendToH5(data: String, type: Int) {
        LogHelper.i("Sending data to H5: type: $type, data: $data")
        // Escaping keeps the single-quoted literal intact: type 3 with data a'b produces
        // javascript:bingoSdk.setWebData(3, 'a\'b'). Sent is emitted once evaluateJavascript has
        // been called, not when the page finishes, since no result callback is given.
        scope.launch {
            try {
                // 转义反斜杠、单引号和换行，避免 JavaScript 语法错误
                val escapedData = data.replace("\\", "\\\\")
                    .replace("'", "\\'")
                    .replace("\n", "\\n")
                    .replace("\r", "\\r")
                // 构建JavaScript代码，调用Web页面的setWebData方法
                val js = "javascript:bingoSdk.setWebData($type, '$escapedData')"
                // 在WebView中执行JavaScript代码
                webView.evaluateJavascript(js, null)
                // 发送成功处理
                eventFlowMut.emit(WebViewEvent.Sent(data, type))
            } catch (e: Exception) {
                // 发送失败处理
                LogHelper.e("Error sending data to H5: ${e.message}")
                errorFlowMut.emit(WebViewEvent.Error(e.message ?: "Send failed"))
            }
        }
    }

    // 释放资源
    fun dispose() {
        webView.removeJavascriptInterface("android")
        isInitialized = false
        // After cancelling, later sendToH5 or send calls launch into a cancelled scope and emit
        // nothing.
        scope.cancel()
    }

}
