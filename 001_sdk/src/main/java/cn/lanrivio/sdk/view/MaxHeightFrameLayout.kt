/*
 * The surface container of BingoSurfaceActivity: a FrameLayout whose height never exceeds the cap
 * set by setSurfaceMaxHeight (0 = no cap).
 */
package cn.lanrivio.sdk.view

import android.content.Context
import android.util.AttributeSet
import android.view.View.MeasureSpec
import android.widget.FrameLayout

class MaxHeightFrameLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    /**
     * Height cap in pixels; 0 or less leaves the parent's spec untouched.
     */
    private var surfaceMaxHeight = 0

    fun setSurfaceMaxHeight(maxHeight: Int) {
        if (surfaceMaxHeight == maxHeight) return
        surfaceMaxHeight = maxHeight
        // A new cap takes effect only at the next measure pass, which this schedules.
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var heightSpec = heightMeasureSpec
        if (surfaceMaxHeight > 0) {
            val size = MeasureSpec.getSize(heightMeasureSpec)
            // An UNSPECIFIED spec carries no usable size, so the cap alone bounds it; otherwise
            // the smaller wins, e.g. EXACTLY 900 with cap 600 gives 600.
            val capped = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) surfaceMaxHeight else minOf(size, surfaceMaxHeight)
            // AT_MOST lets shorter content measure below the cap, even when the parent asked for
            // an exact height.
            heightSpec = MeasureSpec.makeMeasureSpec(capped, MeasureSpec.AT_MOST)
        }
        super.onMeasure(widthMeasureSpec, heightSpec)
    }
}
