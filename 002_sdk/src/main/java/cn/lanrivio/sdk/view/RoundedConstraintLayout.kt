/*
 * ConstraintLayout that clips its own drawing and its children to a rounded rectangle with a
 * separate radius for each corner. Radii are clamped to zero or more. Every setter and every size
 * change rebuilds the one shared Path, which both draw passes use as the clip. With all radii
 * zero, or before the view has a size, drawing is left unclipped.
 */
package cn.lanrivio.sdk.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout

class RoundedConstraintLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    private var topLeft = 0f
    private var topRight = 0f
    private var bottomLeft = 0f
    private var bottomRight = 0f
    private val path = Path()

    init {
        // Lets the overridden draw run for this layout, so its own drawing and background are
        // clipped as well.
        setWillNotDraw(false)
    }

    private fun updatePath(width: Int, height: Int) {
        path.reset()
        // A zero size leaves the path empty, and both draw methods then skip clipping. A radius
        // set before layout takes effect once onSizeChanged supplies a size.
        if (width <= 0 || height <= 0) return
        // Path.addRoundRect takes x/y pairs in top-left, top-right, bottom-right, bottom-left
        // order, so bottomRight comes before bottomLeft.
        val radii = floatArrayOf(
            topLeft, topLeft,
            topRight, topRight,
            bottomRight, bottomRight,
            bottomLeft, bottomLeft
        )
        path.addRoundRect(
            0f,
            0f,
            width.toFloat(),
            height.toFloat(),
            radii,
            Path.Direction.CW
        )
    }

    private fun hasRadius(): Boolean {
        return topLeft > 0f || topRight > 0f || bottomLeft > 0f || bottomRight > 0f
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updatePath(w, h)
    }

    override fun dispatchDraw(canvas: Canvas) {
        if (hasRadius() && !path.isEmpty) {
            val save = canvas.save()
            // Clips the children drawn by dispatchDraw. Restoring in finally keeps the clip from
            // affecting later drawing, even if a child throws.
            canvas.clipPath(path)
            try {
                super.dispatchDraw(canvas)
            } finally {
                canvas.restoreToCount(save)
            }
        } else {
            super.dispatchDraw(canvas)
        }
    }

    override fun draw(canvas: Canvas) {
        if (hasRadius() && !path.isEmpty) {
            val save = canvas.save()
            // Clips the layout's own drawing, background included, to the same path.
            canvas.clipPath(path)
            try {
                super.draw(canvas)
            } finally {
                canvas.restoreToCount(save)
            }
        } else {
            super.draw(canvas)
        }
    }

    fun setCornerRadius(radius: Float) {
        val value = radius.coerceAtLeast(0f)
        topLeft = value
        topRight = value
        bottomLeft = value
        bottomRight = value
        // Uses the current size, which is 0 before layout, so the path may stay empty until
        // onSizeChanged.
        updatePath(width, height)
        invalidate()
    }

    fun setCornerRadii(topLeft: Float, topRight: Float, bottomLeft: Float, bottomRight: Float) {
        this.topLeft = topLeft.coerceAtLeast(0f)
        this.topRight = topRight.coerceAtLeast(0f)
        this.bottomLeft = bottomLeft.coerceAtLeast(0f)
        this.bottomRight = bottomRight.coerceAtLeast(0f)
        updatePath(width, height)
        invalidate()
    }

    fun getTopLeftRadius(): Float = topLeft
    fun getTopRightRadius(): Float = topRight
    fun getBottomLeftRadius(): Float = bottomLeft
    fun getBottomRightRadius(): Float = bottomRight
}
