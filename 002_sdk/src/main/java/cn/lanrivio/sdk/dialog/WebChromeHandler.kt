/*
 * Subclasses WebChromeClient and passes page load progress and file chooser requests to optional
 * lambdas. The lambdas are set after construction through setters. When none is set, progress is
 * dropped and file choosing falls back to the base class.
 */
package cn.lanrivio.sdk.dialog

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.fragment.app.FragmentActivity

class WebChromeHandler(private val activity: FragmentActivity) : WebChromeClient() {
    private var progressListener: ((Int) -> Unit)? = null
    private var fileChooserListener: (
        (WebView, ValueCallback<Array<Uri>>?, WebChromeClient.FileChooserParams?) -> Boolean
    )? = null

    fun setProgressListener(listener: (Int) -> Unit) {
        this.progressListener = listener
    }

    fun setFileChooserListener(
        listener: (WebView, ValueCallback<Array<Uri>>?, WebChromeClient.FileChooserParams?) -> Boolean
    ) {
        this.fileChooserListener = listener
    }

    override fun onProgressChanged(view: WebView, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        progressListener?.invoke(newProgress)
    }

    override fun onShowFileChooser(
        webView: WebView,
        callback: ValueCallback<Array<Uri>>?,
        params: WebChromeClient.FileChooserParams?
    ): Boolean {
        // If a listener returns true, it takes on the WebView contract to call
        // callback.onReceiveValue later, with null to cancel. Without a listener, the base default
        // applies.
        return fileChooserListener?.invoke(webView, callback, params)
            ?: super.onShowFileChooser(webView, callback, params)
    }
}
