/*
 * Wraps each subclass activity's base context with the LanguageHelper locale before attachment, so
 * subclasses inherit that language.
 */
package cn.lanrivio.sdk.activity

import android.content.Context

import androidx.fragment.app.FragmentActivity

import cn.lanrivio.sdk.util.LanguageHelper

open class BingoBaseActivity : FragmentActivity() {
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LanguageHelper.applyLocaleToContext(newBase))
    }
}
