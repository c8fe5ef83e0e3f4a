/*
 * Link span whose tap opens its URL in a full-screen web dialog, not URLSpan's default view
 * intent, because onClick never calls super. The dialog also receives the string form of the app
 * identity object, with a "lang" entry derived from the session's language pair. Drawing adds an
 * underline.
 */
package cn.lanrivio.sdk.view

import android.text.TextPaint
import android.text.style.URLSpan
import android.view.View
import cn.lanrivio.sdk.bean.LanguageType
import cn.lanrivio.sdk.ads.DialogLauncher
import cn.lanrivio.sdk.network.RequestHelper
import cn.lanrivio.sdk.session2.ContextProvider
import cn.lanrivio.sdk.util.LogHelper

internal class CustomURLSpan(url: String) : URLSpan(url) {
    override fun onClick(widget: View) {
        val url = getURL()
        LogHelper.i("CustomURLSpan clicked: $url")
        val context = ContextProvider.context
        val language = ContextProvider.sessionState.language
        val region = LanguageType.find(language.first, language.second)
        val json = RequestHelper.buildAppIdentity().apply {
            put("lang", region)
        }.toString()
        DialogLauncher.openFullScreenWeb(context, url, json, 1)
    }

    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        ds.isUnderlineText = true
    }
}
