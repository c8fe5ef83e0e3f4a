/*
 * Picks a context for user-facing text. It uses the session's current activity while that activity
 * is neither finishing nor destroyed, and otherwise the application context after LanguageHelper
 * applies its locale.
 */
package cn.lanrivio.sdk.network

import android.content.Context
import cn.lanrivio.sdk.R
import cn.lanrivio.sdk.session2.ContextProvider
import cn.lanrivio.sdk.util.LanguageHelper

class ResourceHelper {

    fun getEmptyDataText(): String {
        return getDisplayContext().getString(R.string.text_bingo_empty_data)
    }

    fun getDisplayContext(): Context {
        val activity = ContextProvider.sessionState.activityRef.get()
        return (if (activity != null && !activity.isFinishing && !activity.isDestroyed) activity else LanguageHelper.applyLocaleToContext(ContextProvider.context))
    }
}
