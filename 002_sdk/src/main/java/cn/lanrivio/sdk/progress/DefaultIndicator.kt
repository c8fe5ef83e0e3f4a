/*
 * Draws eight dots spaced evenly on a ring and animates each dot's size and opacity with staggered
 * delays, so a pulse travels around the ring. The animators write per-dot values into scales and
 * alphas and call redraw, and drawFrame reads those arrays on the next draw.
 */
package cn.lanrivio.sdk.progress

import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF

class DefaultIndicator : Indicator() {

    private var scales = floatArrayOf(1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f)
    // 每格的Alpha
    private var alphas = intArrayOf(255, 255, 255, 255, 255, 255, 255, 255)

    private fun getCirclePoint(width: Int, height: Int, radius: Float, angle: Double): PointF {
        // Angle 0 lands right of centre; since screen y grows downward, rising angles move
        // clockwise. Integer halving truncates odd sizes, so width 101 gives centre x 50.
        val x = (radius * Math.cos(angle) + width / 2).toFloat()
        val y = (radius * Math.sin(angle) + height / 2).toFloat()
        return PointF(x, y)
    }

    override fun drawFrame(canvas: Canvas, paint: Paint) {
        // The dot radius is a tenth of the bounds width, and the ring radius keeps each dot inside
        // the edge: a 100-pixel canvas and bounds give dot radius 10 and ring radius 40.
        val radius = getBoundsWidth() / 10.0f
        for (i in 0..7) {
            val count = canvas.save()
            try {
                val point = getCirclePoint(
                    canvas.width,
                    canvas.height,
                    canvas.width / 2 - radius,
                    Math.PI / 4 * i
                )
                canvas.translate(point.x, point.y)
                canvas.scale(scales[i], scales[i])
                // 绘制器Alpha会被覆盖
                paint.alpha = alphas[i]
                canvas.drawCircle(0f, 0f, radius, paint)
            } finally {
                // 绘制结束后需要复原，否则下次绘制会在上次的基础上移动
                canvas.restoreToCount(count)
            }
        }
    }

    override fun createAnimators(): ArrayList<ValueAnimator> {
        val animators = ArrayList<ValueAnimator>()
        // 每个圆点动画的启动延迟(ms)
        val delays = intArrayOf(0, 120, 240, 360, 480, 600, 720, 780)
        val duration: Long = 1000L

        for (i in 0..7) {
            // Each dot shrinks to 0.4 and back over 1000 ms, without end.
            val scaleAnim = ValueAnimator.ofFloat(1.0f, 0.4f, 1.0f)
            scaleAnim.duration = duration
            scaleAnim.repeatCount = ValueAnimator.INFINITE
            scaleAnim.startDelay = delays[i].toLong()
            addAnimatorListener(scaleAnim) { animation ->
                // 更新指定格
                scales[i] = animation.animatedValue as Float
                redraw()
            }
            // Opacity dips to 77 in step with the scale animation, since both share the same
            // duration and delay.
            val alphaAnim = ValueAnimator.ofInt(255, 77, 255)
            alphaAnim.duration = duration
            alphaAnim.repeatCount = ValueAnimator.INFINITE
            alphaAnim.startDelay = delays[i].toLong()
            addAnimatorListener(alphaAnim) { animation ->
                // 更新指定格
                alphas[i] = animation.animatedValue as Int
                redraw()
            }
            animators.add(scaleAnim)
            animators.add(alphaAnim)
        }

        return animators
    }
}
