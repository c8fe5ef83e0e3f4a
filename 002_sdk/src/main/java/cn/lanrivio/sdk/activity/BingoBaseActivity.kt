/*
 * Subclasses attach the context returned by LanguageHelper.applyLocaleToContext, so their
 * resources follow that locale.
 */
package cn.lanrivio.sdk.activity

import android.content.Context

import androidx.appcompat.app.AppCompatActivity

import cn.lanrivio.sdk.util.LanguageHelper

open class BingoBaseActivity : AppCompatActivity() {
    override fun attachBaseContext(newBase: Context) {
        // Swapping must precede super, since the activity keeps whichever context gets attached.
        val ctx = LanguageHelper.applyLocaleToContext(newBase)
        super.attachBaseContext(ctx)
    }
}
