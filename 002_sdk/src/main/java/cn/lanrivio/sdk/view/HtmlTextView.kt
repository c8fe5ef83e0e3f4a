/*
 * Shows text as parsed HTML and recolours links while they are pressed. Every setText call goes
 * through applyText, which keeps the raw text, parses it with HtmlCompat when HTML is on, and
 * swaps each URLSpan for a CustomURLSpan. A touch listener maps the finger to a text offset. It
 * tints the link under the finger with linkPressedColor on down and sets it back to linkColor on
 * up or cancel, keeping the touched span in pressedSpan between the two events.
 */
package cn.lanrivio.sdk.view

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.TypedArray
import android.graphics.Color
import android.text.Spannable
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.text.style.URLSpan
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.text.HtmlCompat

import cn.lanrivio.sdk.R
import cn.lanrivio.sdk.util.LogHelper

/**
 * 超文本支持，支持自定义属性，继承 [AppCompatTextView]
 */
@SuppressLint("ClickableViewAccessibility")
class HtmlTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : AppCompatTextView(context, attrs, defStyle) {
    /**
     * Both colours are read from attributes in init. linkColor follows the theme's textColorLink.
     */
    private var linkPressedColor = Color.BLUE
    private var linkColor = Color.RED
    /**
     * Set on ACTION_DOWN over a link and cleared on up or cancel. Null means no link is being
     * held.
     */
    private var pressedSpan: URLSpan? = null
    private var htmlEnabled = true
    // The text as it was set, before any HTML parsing, so that a later switch re-reads it.
    private var sourceText: CharSequence? = null
    /**
     * Re-parses the stored raw text rather than the displayed text, so switching back and forth
     * starts from the original markup each time.
     */
    fun setHtmlEnabled(enabled: Boolean) {
        htmlEnabled = enabled
        applyText(sourceText)
    }

    /**
     * 设置激活链接颜色
     *
     * @param color
     */
    fun setLinkPressedColor(color: Int) {
        linkPressedColor = color
        invalidate()
    }

    private fun applyText(source: CharSequence?) {
        sourceText = source
        var source = source
        // Null text and disabled HTML both pass through unchanged.
        if (htmlEnabled && source != null) {
            val spanned = HtmlCompat.fromHtml(source.toString(), HtmlCompat.FROM_HTML_MODE_LEGACY)
            source = replaceUrlSpans(spanned)
        }
        super.setText(source, TextView.BufferType.NORMAL)
    }

    private fun replaceUrlSpans(spanned: Spanned): Spannable {
        // Works on a spannable copy so spans can be removed and replaced.
        val text = Spannable.Factory.getInstance().newSpannable(spanned)
        val urlSpans = text.getSpans(0, text.length, URLSpan::class.java)
        for (span in urlSpans) {
            val start = text.getSpanStart(span)
            val end = text.getSpanEnd(span)
            val flags = text.getSpanFlags(span)
            text.removeSpan(span)
            val url = span.url
            // Keeps the original range and flags, so the new link covers exactly the same
            // characters.
            text.setSpan(CustomURLSpan(url), start, end, flags)
        }
        // 将原文本中除 URLSpan 以外的 span 重新设置到新文本上
        val spans = spanned.getSpans(0, spanned.length, Any::class.java)
        for (span in spans) {
            if (span is URLSpan) {
                continue
            }
            text.setSpan(span, spanned.getSpanStart(span), spanned.getSpanEnd(span), spanned.getSpanFlags(span))
        }
        return text
    }

    /**
     * Routes text set from code, or by TextView itself, through the HTML handling. The buffer type
     * argument is ignored, and NORMAL is always used.
     */
    override fun setText(text: CharSequence?, type: TextView.BufferType?) {
        applyText(text)
    }

    private fun onTouch(v: View, event: MotionEvent): Boolean {
        val textView = v as HtmlTextView
        // Plain text has no spans to hit, so the event is left to the default handling.
        if (textView.text !is Spannable) {
            return false
        }
        val text = textView.text as Spannable
        // Converts view coordinates to layout coordinates. For example, x=120, totalPaddingLeft=20
        // and scrollX=0 give a layout x of 100.
        val x = event.x.toInt() - textView.totalPaddingLeft + textView.scrollX
        val y = event.y.toInt() - textView.totalPaddingTop + textView.scrollY
        val layout = textView.layout
        val line = layout.getLineForVertical(y)
        val off = layout.getOffsetForHorizontal(line, x.toFloat())
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                val spans = text.getSpans(off, off, URLSpan::class.java)
                if (spans.isNotEmpty()) {
                    // Only the first link at the offset is tracked.
                    pressedSpan = spans[0]
                    text.setSpan(ForegroundColorSpan(linkPressedColor), text.getSpanStart(pressedSpan), text.getSpanEnd(pressedSpan), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    invalidate()
                    // Returning true consumes the down event, so the view's own onTouchEvent does
                    // not receive it.
                    return true
                }
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (pressedSpan != null) {
                text.setSpan(ForegroundColorSpan(linkColor), text.getSpanStart(pressedSpan), text.getSpanEnd(pressedSpan), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                invalidate()
                // Only a release within the tap timeout of the down counts as a click. A long hold
                // or a cancel just restores the colour.
                if (event.action == MotionEvent.ACTION_UP && event.eventTime - event.downTime < ViewConfiguration.getTapTimeout()) {
                    performClick()
                }
                pressedSpan = null
            }
        }
        // Every other case returns false, which lets the view's own touch handling and the
        // movement method run.
        return false
    }

    init {
        var typedArray: TypedArray? = null
        var linkColorArray: TypedArray? = null
        try {
            typedArray = context.obtainStyledAttributes(attrs, R.styleable.HtmlTextView, defStyle, defStyle)
            htmlEnabled = typedArray.getBoolean(R.styleable.HtmlTextView_enableHtml, true)
            linkPressedColor = typedArray.getColor(R.styleable.HtmlTextView_linkPressedColor, Color.BLUE)
            // A second lookup reads the platform textColorLink attribute, with red as the
            // fallback.
            linkColorArray = context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.textColorLink), defStyle, 0)
            linkColor = linkColorArray.getColor(0, Color.RED)
        } catch (e: Exception) {
            LogHelper.e("获取自定义属性失败:"+e)
        } finally {
            typedArray?.recycle()
            linkColorArray?.recycle()
        }
        // html 色色机制决定了必须使用此方法，否则无法响应
        if (htmlEnabled) {
            // Set only when HTML is enabled at construction. setHtmlEnabled does not change it.
            setMovementMethod(LinkMovementMethod.getInstance())
        }
        // Re-applies the text the view already holds, so it is parsed with the htmlEnabled value
        // read above.
        applyText(getText())
        setOnTouchListener { v, event ->
            onTouch(v, event)
        }
    }
}
