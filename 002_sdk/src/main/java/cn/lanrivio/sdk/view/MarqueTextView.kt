/*
 * Single-line text view that scrolls its text as an endless marquee without needing real focus. It
 * always reports itself focused and passes focused=true upward on every focus change, so the
 * marquee keeps running when focus moves elsewhere.
 */
package cn.lanrivio.sdk.view

import android.content.Context
import android.graphics.Rect
import android.text.TextUtils
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

class MarqueTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : AppCompatTextView(context, attrs, defStyle) {

    init {
        setSingleLine(true)
        ellipsize = TextUtils.TruncateAt.MARQUEE// 跑马灯效果
        // -1 repeats the marquee without limit.
        marqueeRepeatLimit = -1// 一直滚动
        isFocusable = true
        isFocusableInTouchMode = true
        setHorizontallyScrolling(true)
    }

    override fun isFocused(): Boolean {
        return true
    }

    override fun onFocusChanged(
        focused: Boolean,
        direction: Int,
        previouslyFocusedRect: Rect?
    ) {
        super.onFocusChanged(true, direction, previouslyFocusedRect)
    }
}
