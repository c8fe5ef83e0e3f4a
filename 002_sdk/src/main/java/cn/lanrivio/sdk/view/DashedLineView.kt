/*
 * Draws one dashed line through the middle of the view, running either top to bottom or left to
 * right. Attributes read in init set the direction, dash length, gap, colour and stroke width.
 * configurePaint turns these into a stroked, round-capped paint with a dash pattern. onDraw
 * rebuilds the path from the current size on each draw, then paints it.
 */
package cn.lanrivio.sdk.view

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View

import cn.lanrivio.sdk.R
import cn.lanrivio.sdk.util.LogHelper

/**
 * 虚线，可控制虚线大小和虚线间距，抗锯齿，支持自定义属性
 */
class DashedLineView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = R.style.DashedLineViewDefault) :
    View(context, attrs, defStyleAttr) {
    /**
     * Shared by every draw. Its dash effect is built once in init, so later changes to dashGap or
     * dashWidth do not reach it unless configurePaint runs again.
     */
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val mDashPath = Path()
    /**
     * Compared against the Orientation constants. Any other value leaves the path empty, so
     * nothing is drawn.
     */
    private var orientation = 0
    private var dashGap = 6f // 虚线间距
    private var dashWidth = 8f // 虚线大小
    private var dashColor = Color.GRAY // 虚线颜色
    private var strokeWidth = 1f // 虚线宽度

    /**
     * 设置虚线颜色
     */
    var color: Int
        get() = dashColor
        set(color) {
            dashColor = color
            strokePaint.color = dashColor
            invalidate()
        }

    /**
     * 设置虚线方向
     */
    fun setOrientation(orientation: Int) {
        this.orientation = orientation
        buildDashPath()
        invalidate()
    }

    init {
        var typedArray: TypedArray? = null
        try {
            typedArray = context.obtainStyledAttributes(
                attrs,
                R.styleable.DashedLineView, defStyleAttr, defStyleRes
            )
            typedArray?.apply { // 方向
                // Defaults to VERTICAL when the attribute is absent.
                orientation = getInt(
                    R.styleable.DashedLineView_orientation, Orientation.VERTICAL
                )
                // 虚线颜色
                dashColor = getColor(
                    R.styleable.DashedLineView_dividerDashColor, dashColor
                )
                // 虚线间距
                dashGap = getDimension(
                    R.styleable.DashedLineView_dividerDashGap, dashGap
                )
                // 虚线大小
                dashWidth = getDimension(
                    R.styleable.DashedLineView_dividerDashWidth, dashWidth
                )
                // 虚线宽度
                strokeWidth = getDimension(
                    R.styleable.DashedLineView_strokeWidth, strokeWidth
                )
            }
        } catch (e: Exception) {
            LogHelper.e("DashedLineView init error :  $e")
        } finally {
            typedArray?.recycle()
        }

        configurePaint()

    }

    /**
     * 配置画笔
     */
    private fun configurePaint() {
        strokePaint.style = Paint.Style.STROKE
        strokePaint.strokeCap = Paint.Cap.ROUND
        strokePaint.strokeWidth = strokeWidth
        strokePaint.color = dashColor
        // The pattern is dashWidth on and dashGap off, and the dashGap phase shifts where the
        // pattern starts along the path. With the defaults this gives an 8px dash and a 6px gap.
        strokePaint.pathEffect = DashPathEffect(floatArrayOf(dashWidth, dashGap), dashGap)
    }

    /**
     * 构建绘制路径
     */
    private fun buildDashPath() {
        // Uses the current width and height, so the path only has length after layout. The control
        // point lies on the line itself, so the curve is straight. For a 4x100 view, the vertical
        // path runs from (2,0) to (2,100).
        if (orientation == Orientation.VERTICAL) {
            mDashPath.moveTo(width / 2f, 0F)
            mDashPath.quadTo(width / 2f, height / 2f, width / 2f, height.toFloat())
        } else if (orientation == Orientation.HORIZONTAL) {
            mDashPath.moveTo(0F, height / 2f)
            mDashPath.quadTo(width / 2f, height / 2f, width.toFloat(), height / 2f)
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Reset first because buildDashPath appends to the path. Without the reset, segments from
        // earlier sizes would pile up.
        mDashPath.reset()
        buildDashPath()
        canvas.drawPath(mDashPath, strokePaint)
    }

    /**
     * 虚线方向
     */
    companion object Orientation {
        // 水平
        const val HORIZONTAL = 0

        // 垂直
        const val VERTICAL = 1
    }
}
