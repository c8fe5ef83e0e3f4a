package cn.lanrivio.sdk.progress

import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable

/**
 * This is the base Indicator class which all other Indicators are sub-classes of.
 *
 */
abstract class Indicator : Drawable(), Animatable {

    private var paint: Paint = Paint()
    /**
     * Width is 0 until the first onBoundsChange, so subclasses sized from bounds draw nothing
     * before then.
     */
    private var bounds: Rect = EMPTY_RECT

    private var animators: ArrayList<ValueAnimator>? = null
    // 存储动画与updateListener监听器的映射
    private val listenerMap = HashMap<ValueAnimator, ValueAnimator.AnimatorUpdateListener>()

    private var alpha = 255
    private var initialized = false

    init {
        paint.color = Color.WHITE
        paint.style = Paint.Style.FILL
        paint.isAntiAlias = true
    }

    /**
     * Call this when the Indicator needs to be re-drawn.
     * Calls invalidateSelf().
     */
    fun redraw() {
        invalidateSelf()
    }

    /**
     * Convenience method to get bounds width.
     */
    fun getBoundsWidth(): Int {
        return bounds.width()
    }

    /**
     * Set a color for the indicator.
     */
    fun setColor(color: Int) {
        paint.color = color
    }

    override fun setAlpha(alpha: Int) {
        this.alpha = alpha
    }

    override fun getAlpha(): Int {
        return this.alpha
    }

    override fun getOpacity(): Int {
        return PixelFormat.OPAQUE
    }

    override fun setColorFilter(cf: ColorFilter?) {}

    /**
     * You would implement this method in your sub-class. Here you will set the paint attributes
     * to get your shape, and then, since we are inside the Canvas context,
     * provide your animation steps.
     */
    abstract fun drawFrame(canvas: Canvas, paint: Paint)

    /**
     * Create the animators for the sub-class. Update listeners are registered
     * through addAnimatorListener and attached when the animators are started.
     */
    abstract fun createAnimators(): ArrayList<ValueAnimator>

    override fun draw(canvas: Canvas) {
        drawFrame(canvas, paint)
    }

    /**
     * Creates the animators once, on the first start.
     */
    private fun ensureAnimators() {
        // createAnimators runs at most once, so the update listeners it registers are never
        // duplicated.
        if (!initialized) {
            animators = createAnimators()
            initialized = true
        }
    }

    override fun start() {
        ensureAnimators()
        animators?.also { animators ->
            // If the animators have been started, don't start again.
            if (hasStartedAnimators()) {
                return
            }

            startAnimators(animators)
            invalidateSelf()
        }
    }

    /**
     * Animators are created on the first start only; calling stop before that does nothing.
     */
    override fun stop() {
        stopAnimators()
    }

    override fun isRunning(): Boolean {
        animators?.forEach {
            if (it.isRunning) {
                return true
            }
        }
        return false
    }

    private fun startAnimators(animations: ArrayList<ValueAnimator>) {
        // Listeners are attached again on every start because stopAnimators strips them all.
        for (animator in animations) {
            // 如果在构建时设置了监听器，也会运行
            listenerMap[animator]?.let {
                animator.addUpdateListener(it)
            }
            animator.start()
        }
    }

    private fun stopAnimators() {
        animators?.forEach {
            if (it.isStarted) {
                // Listeners are removed before end(), so the jump to the final value does not
                // write into the frame state or trigger a redraw.
                it.removeAllUpdateListeners()
                it.end()
            }
        }
    }

    /**
     * 登记动画的监听器，在动画启动时添加
     */
    fun addAnimatorListener(anim: ValueAnimator, updateListener: ValueAnimator.AnimatorUpdateListener) {
        // A second call for the same animator replaces the earlier listener; it is attached on the
        // next start.
        listenerMap[anim] = updateListener
    }

    private fun hasStartedAnimators(): Boolean {
        animators?.forEach {
            if (it.isStarted) {
                return true
            }
        }
        return false
    }

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        setBoundsRect(bounds.left, bounds.top, bounds.right, bounds.bottom)
    }

    fun setBoundsRect(left: Int, top: Int, right: Int, bottom: Int) {
        // The rect is copied, so later changes to the caller's Rect do not move the indicator.
        bounds = Rect(left, top, right, bottom)
    }

    companion object {
        private val EMPTY_RECT = Rect()
    }
}
