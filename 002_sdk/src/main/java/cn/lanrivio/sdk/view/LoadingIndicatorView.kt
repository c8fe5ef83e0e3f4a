/*
 * Custom view that draws one Indicator drawable, sized by styled min and max limits and fitted to
 * the content area with its aspect ratio kept. Construction reads attributes, then installs an
 * indicator by class name, or a fresh default one if none resolves. Visibility changes and window
 * attach or detach drive the animation. startAnimation only raises a flag, and drawIndicator
 * starts the indicator after the next draw, while stopAnimation stops it at once. The companion's
 * show and hide helpers update the shared show state and change visibility, which then starts or
 * stops the animation.
 */
package cn.lanrivio.sdk.view

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Canvas
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import cn.lanrivio.sdk.R
import cn.lanrivio.sdk.progress.DefaultIndicator
import cn.lanrivio.sdk.progress.Indicator
import cn.lanrivio.sdk.util.LogHelper
import kotlin.math.max
import kotlin.math.min

/**
 * LoadingIndicatorView renders an indicator inside.
 */
class LoadingIndicatorView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = R.style.BingoLoadingView
) : View(context, attrs, defStyleAttr, defStyleRes) {

    /**
     * Set by showNow to the time the view was shown, in milliseconds, and reset to -1 by hideNow.
     */
    private var showStartTime = -1L
    private var hideScheduled = false
    private var showScheduled = false
    private var showCancelled = false
    /**
     * Inside this lambda `this` is the enclosing view, not the Runnable, so the helper receives
     * the view itself.
     */
    private val hideRunnable = Runnable {
        hideNow(this)
    }
    private val showRunnable = Runnable {
        showNow(this)
    }

    /**
     * Fallback limits in raw pixels, replaced by styled dimensions in loadAttributes. onMeasure
     * clamps the indicator's intrinsic size between each min and max pair.
     */
    private var minWidth = 24
    private var maxWidth = 48
    private var minHeight = 24
    private var maxHeight = 48

    private var indicator: Indicator? = null

    private var indicatorColor = 0

    /**
     * Set by startAnimation and consumed by drawIndicator, which starts the indicator and clears
     * it. It stays false for indicators that are not Animatable.
     */
    private var animating = false

    private fun loadAttributes(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
    ) {
        // Resource colour used only as the default when the style sets no indicatorColor.
        val indicatorColor: Int =
            ContextCompat.getColor(context, R.color.color_bingo_common_text_red)
        var a: TypedArray? = null
        try {
            a = context.obtainStyledAttributes(
                attrs, R.styleable.LoadingIndicatorView,
                defStyleAttr, defStyleRes
            )
            minWidth = a.getDimensionPixelSize(
                R.styleable.LoadingIndicatorView_minWidth,
                minWidth
            )
            maxWidth = a.getDimensionPixelSize(
                R.styleable.LoadingIndicatorView_maxWidth,
                maxWidth
            )
            minHeight = a.getDimensionPixelSize(
                R.styleable.LoadingIndicatorView_minHeight,
                minHeight
            )
            maxHeight = a.getDimensionPixelSize(
                R.styleable.LoadingIndicatorView_maxHeight,
                maxHeight
            )
            val indicatorName =
                a.getString(R.styleable.LoadingIndicatorView_indicatorName)
            // The colour is stored before any setIndicator call because setIndicator(Indicator)
            // applies the stored colour to the new indicator.
            this.indicatorColor =
                a.getColor(R.styleable.LoadingIndicatorView_indicatorColor, indicatorColor)
            // An empty or unresolvable name leaves indicator null, so a default indicator of its
            // own is installed instead.
            setIndicator(indicatorName)
            if (indicator == null) {
                setIndicator(defaultIndicator)
            }
        } catch (e: Exception) {
            // Any failure falls back to the resource colour and, if none is installed yet, a
            // default indicator. Dimensions read before the failure keep their values.
            LogHelper.e("LoadingIndicatorView init error:$e")
            initDefaults(context)
        } finally {
            a?.recycle()
        }
    }

    /**
     * This init runs after the property initializers above, so loaded values replace the 24/48
     * defaults. Placed above them, the initializers would overwrite what was loaded.
     */
    init {
        this.loadAttributes(
            context,
            attrs,
            defStyleAttr,
            defStyleRes
        )
        requestFocus()
    }

    private fun initDefaults(context: Context) {
        indicatorColor =
            ContextCompat.getColor(context, R.color.color_bingo_common_text_red)
        if (indicator == null) {
            setIndicator(defaultIndicator)
        }
    }

    private fun startAnimation() {
        // Hidden views never raise the flag, so the indicator starts only when it can be drawn.
        if (visibility != VISIBLE) {
            return
        }
        if (indicator is Animatable) {
            animating = true
        }
        postInvalidate()
    }

    private fun stopAnimation() {
        val d: Indicator? = indicator
        if (d is Animatable) {
            d.stop()
            animating = false
        }
        postInvalidate()
    }

    private fun layoutIndicator(w: Int, h: Int) {
        // Bounds are in content coordinates starting at 0,0, because drawIndicator translates the
        // canvas by the left and top padding.
        val sWidth: Int = w - paddingRight - paddingLeft
        val sHeight: Int = h - paddingTop - paddingBottom
        var left = 0
        var right = sWidth
        var top = 0
        var bottom = sHeight

        val d: Indicator? = indicator
        if (d != null) {
            val intrinsicWidth: Float = d.intrinsicWidth.toFloat()
            val intrinsicHeight: Float = d.intrinsicHeight.toFloat()
            val intrinsicAspect: Float = intrinsicWidth / intrinsicHeight
            val boundAspect = sWidth.toFloat() / sHeight
            // Aspect-fit centring. For example, a 100x50 content area and a 48x48 indicator give
            // boundAspect 2 > 1, so width = 50, left = 25, right = 75, and the indicator fills the
            // full height.
            if (intrinsicAspect != boundAspect) {
                if (boundAspect > intrinsicAspect) {
                    val width: Int = (sHeight * intrinsicAspect).toInt()
                    left = (sWidth - width) / 2
                    right = left + width
                } else {
                    // Content that is taller than the indicator's ratio gets full width, with the
                    // height scaled by the inverse aspect and centred vertically.
                    val height: Int = (sWidth * (1 / intrinsicAspect)).toInt()
                    top = (sHeight - height) / 2
                    bottom = top + height
                }
            }
            d.setBounds(left, top, right, bottom)
        }
    }

    private fun drawIndicator(canvas: Canvas) {
        val d: Indicator? = indicator
        if (d != null) {
            val dx: Float = paddingLeft.toFloat()
            val dy: Float = paddingTop.toFloat()
            // Restoring in finally keeps the padding translation from leaking into later drawing,
            // even if the indicator throws.
            val saveCount: Int = canvas.save()
            canvas.translate(dx, dy)
            try {
                d.draw(canvas)
            } finally {
                canvas.restoreToCount(saveCount)
            }
            // The indicator starts only after being drawn once with its current bounds. Clearing
            // the flag stops later draws from starting it again.
            if (animating) {
                d.start()
                animating = false
            }
        }
    }

    private fun updateDrawableState() {
        val state: IntArray = getDrawableState()
        val d: Indicator? = indicator
        // Only stateful indicators receive the view's drawable state; others are left untouched.
        val stateful: Indicator? = if (d != null && d.isStateful) d else null
        stateful?.setState(state)
    }

    fun getIndicator(): Indicator? = indicator

    fun setIndicatorColor(color: Int) {
        // Stored so an indicator installed later gets the same colour through setIndicator.
        indicatorColor = color
        indicator?.setColor(color)
    }

    fun setIndicator(indicatorName: String?) {
        if (indicatorName.isNullOrEmpty()) return
        val drawableClassName = StringBuilder()
        // A name without a dot is resolved under the runtime class's package plus ".indicators",
        // so "Foo" becomes cn.lanrivio.sdk.view.indicators.Foo for this class. A dotted name is
        // used as a full class name.
        if (!indicatorName.contains(".")) {
            val defaultPackageName: String? = javaClass.getPackage()?.getName()
            drawableClassName.append(defaultPackageName)
                .append(".indicators")
                .append(".")
        }
        drawableClassName.append(indicatorName)
        try {
            // The class needs a no-argument constructor and must be an Indicator. A wrong type
            // throws ClassCastException, caught by the second branch. Any failure leaves the
            // current indicator unchanged.
            val drawableClass: Class<*> = Class.forName(drawableClassName.toString())
            val indicator: Indicator =
                drawableClass.getDeclaredConstructor().newInstance() as Indicator
            setIndicator(indicator)
        } catch (e: ClassNotFoundException) {
            LogHelper.e(
                "LoadingView",
                "Didn't find your class, check the name again!"
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun setIndicator(d: Indicator?) {
        if (indicator != d) {
            if (indicator != null) {
                // Clearing the old indicator's callback and unscheduling it stops its
                // invalidations and scheduled frames from reaching this view.
                indicator?.setCallback(null)
                unscheduleDrawable(indicator)
            }
            indicator = d
            setIndicatorColor(indicatorColor)
            // With this view as its callback, the indicator's invalidations arrive in
            // invalidateDrawable, and verifyDrawable accepts them.
            d?.setCallback(this)
            postInvalidate()
        }
    }

    override fun verifyDrawable(dr: Drawable): Boolean {
        // Accepting the indicator lets the framework schedule its animation frames on this view.
        return dr == indicator || super.verifyDrawable(dr)
    }

    override fun setVisibility(v: Int) {
        // Only a real change starts or stops the animation, so repeating the same value does not
        // restart it.
        if (visibility != v) {
            super.setVisibility(v)
            if (v == GONE || v == INVISIBLE) {
                stopAnimation()
            } else {
                startAnimation()
            }
        }
    }

    /**
     * Also called when an ancestor's visibility changes. In that case changedView is the ancestor
     * and visibility is its new value.
     */
    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (visibility == GONE || visibility == INVISIBLE) {
            stopAnimation()
        } else {
            startAnimation()
        }
    }

    override fun invalidateDrawable(dr: Drawable) {
        if (verifyDrawable(dr)) {
            invalidate()
        } else {
            super.invalidateDrawable(dr)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // Bounds follow every size change, so the next draw uses the new content area.
        layoutIndicator(w, h)
    }

    @Synchronized
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        drawIndicator(canvas)
    }

    @Synchronized
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var dw = 0
        var dh = 0

        val d: Indicator? = indicator
        if (d != null) {
            // The intrinsic size is clamped to [min, max], so a width of 100 with limits 24 and 48
            // gives 48. If min exceeds max, min wins. With no indicator, only padding remains.
            dw = max(
                minWidth.toDouble(),
                min(maxWidth.toDouble(), d.intrinsicWidth.toDouble())
            ).toInt()
            dh = max(
                minHeight.toDouble(),
                min(maxHeight.toDouble(), d.intrinsicHeight.toDouble())
            ).toInt()
        }
        updateDrawableState()
        // Padding is added after clamping, so 48 plus 8 on each side asks for 64, which
        // resolveSizeAndState fits to the parent's spec.
        dw += paddingLeft + paddingRight
        dh += paddingTop + paddingBottom

        setMeasuredDimension(
            resolveSizeAndState(
                dw,
                widthMeasureSpec, 0
            ),
            resolveSizeAndState(
                dh,
                heightMeasureSpec, 0
            )
        )
    }

    override fun drawableStateChanged() {
        super.drawableStateChanged()
        updateDrawableState()
    }

    override fun drawableHotspotChanged(x: Float, y: Float) {
        super.drawableHotspotChanged(x, y)
        if (indicator != null) {
            indicator?.setHotspot(x, y)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Attaching restarts a visible view's animation and drops any show or hide runnable still
        // pending on this view.
        startAnimation()
        cancelCallbacks()
    }

    override fun onDetachedFromWindow() {
        // The indicator is stopped before the superclass detaches the view, then pending show and
        // hide runnables are removed.
        stopAnimation()
        super.onDetachedFromWindow()
        cancelCallbacks()
    }

    private fun cancelCallbacks() {
        removeCallbacks(hideRunnable)
        removeCallbacks(showRunnable)
    }

    companion object {

        /**
         * A new instance for every view that falls back to the default, so each view keeps its own
         * callback, bounds and colour.
         */
        private val defaultIndicator: Indicator get() = DefaultIndicator()

        /**
         * Resets the show state and hides the view; setVisibility(GONE) then stops the animation.
         */
        private fun hideNow(viewRef: LoadingIndicatorView) {
            viewRef.hideScheduled = false
            viewRef.showStartTime = -1L
            viewRef.visibility = GONE
        }

        /**
         * Shows nothing once showCancelled is set. Otherwise the start time is recorded first, and
         * VISIBLE starts the animation through setVisibility.
         */
        private fun showNow(viewRef: LoadingIndicatorView) {
            viewRef.showScheduled = false
            if (!viewRef.showCancelled) {
                viewRef.showStartTime = System.currentTimeMillis()
                viewRef.visibility = VISIBLE
            }
        }
    }
}
