/*
 * Checks that HtmlTextView renders text that was set before HTML was switched on. It also checks
 * that switching HTML off gives back the exact source string.
 */
package cn.lanrivio.sdk.view

import android.text.Spanned
import android.text.style.URLSpan
import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HtmlTextViewTest {
    @Test
    fun htmlSwitchedAfterTheTextReadsTheTextAsSet() {
        val view = HtmlTextView(Robolectric.buildActivity(FragmentActivity::class.java).setup().get())
        view.text = SOURCE
        view.setHtmlEnabled(true)
        // The anchor leaves only its text, "terms", and the escaped &lt;b&gt; becomes a literal
        // "<b>" rather than bold. One URLSpan for the link remains.
        assertEquals("Read the terms <b>", view.text.toString())
        assertEquals(1, (view.text as Spanned).getSpans(0, view.text.length, URLSpan::class.java).size)
        view.setHtmlEnabled(false)
        assertEquals(SOURCE, view.text.toString())
    }

    private companion object {
        const val SOURCE = "Read the <a href=\"https://example.com/terms\">terms</a> &lt;b&gt;"
    }
}
