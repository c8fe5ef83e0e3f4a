/*
 * Slides a floating button to the nearer screen edge after a drag, fades it, saves its position,
 * and separately loops a shake of its icon. Movement goes out through updatePosition, and
 * completion goes through onStickyEnd. One main-thread handler holds both the delayed slide and
 * the delayed shake restart. release must be called to stop the loop and drop both animators.
 */
package cn.lanrivio.sdk.dialog

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.animation.AccelerateDecelerateInterpolator
import androidx.core.content.edit
import androidx.core.os.HandlerCompat
import cn.lanrivio.sdk.floating.FloatingView
import cn.lanrivio.sdk.util.LogHelper

/**
 * 悬浮按钮靠边动画控制器
 *
 * 负责处理悬浮按钮的靠边动画、旋转动画、延迟控制等动画逻辑
 *
 * @param view 悬浮按钮视图实例
 * @param context 上下文
 * @param updatePosition 更新悬浮按钮位置的回调(参数为x坐标)
 * @param onStickyEnd 靠边动画结束后的回调
 */
class StickyEdgeAnimator(
    private val view: FloatingView,
    private val context: Context,
    private val updatePosition: (newX: Int) -> Unit,
    private val onStickyEnd: () -> Unit
) {
    private val handler = Handler(Looper.getMainLooper()) // 主线程 Handler，用于定时任务
    private var stickyAnimSet: AnimatorSet? = null // 靠边动画
    private var rotateAnimator: ObjectAnimator? = null // 旋转动画
    /**
     * Restarts the shake only while rotateAnimator exists and is idle; after release nulls it, a
     * late run does nothing.
     */
    private val rotateRunnable = Runnable {
        val animator = rotateAnimator
        if ((animator == null || !animator.isRunning) && rotateAnimator != null) {
            rotateAnimator!!.start()
        }
    }

    /**
     * 执行靠边动画
     * @param atRightHalf 为 true 时靠右边缘，否则靠左边缘
     * @param screenWidth 屏幕总宽度
     */
    private fun animateToEdge(atRightHalf: Boolean, screenWidth: Int) {
        // The start x comes from the view's on-screen location rather than its layout params.
        val viewSize = view.measuredWidth
        LogHelper.i("执行靠边动画, screenWidth=$screenWidth, viewSize=$viewSize")
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        val x = location[0].toFloat()
        // atRightHalf true means the view centre is on the right half, so the
        // target is the right edge at screenWidth - viewSize. For example, with a width of 1080
        // and a view of 120, the target is 960.
        var targetX = if (atRightHalf) (screenWidth - viewSize).toFloat() else 0f
        // Both clamps only matter when the view is wider than the screen: with a width of 100 and
        // a view of 120, the right target is -20 and becomes 0.
        if (targetX > screenWidth - viewSize) targetX = (screenWidth - viewSize).toFloat()
        if (targetX < 0) targetX = 0f
        // Within 5 px, for example x 958 against target 960, no animation runs, but onStickyEnd is
        // still called, so callers always get a completion.
        if (Math.abs(x - targetX) < 5f) {
            LogHelper.i("已贴近边缘，无需动画")
            onStickyEnd()
            return
        }
        val stickyAnim = ValueAnimator.ofFloat(x, targetX).apply {
            duration = 1000
            addUpdateListener {
                // Each frame truncates the float to whole pixels before handing it to
                // updatePosition.
                val newX = (it.animatedValue as Float).toInt()
                updatePosition(newX)
            }
        }
        stickyAnim.addListener(object : Animator.AnimatorListener {
            // cancel() also ends the animation; this keeps a cancelled slide from counting as done.
            private var cancelled = false

            override fun onAnimationStart(animation: Animator) {}

            // Runs when the slide part ends, before the fade starts, and stores the final
            // position.
            override fun onAnimationEnd(animation: Animator) {
                if (cancelled) return
                onStickyEnd()
                val settingData = listOf(
                    "floating_view_x" to view.wlp.x,
                    "floating_view_Y" to view.wlp.y
                )
                // Both saved values are Int, so only the putInt branch is taken here.
                context.getSharedPreferences("bingoSdkSetting", Context.MODE_PRIVATE)
                    .edit {
                        settingData.forEach { (key, value) ->
                            when (value) {
                                is String -> putString(key, value)
                                is Int -> putInt(key, value)
                                is Boolean -> putBoolean(key, value)
                                is Float -> putFloat(key, value)
                                is Long -> putLong(key, value)
                                else -> throw IllegalArgumentException("不支持的类型")
                            }
                        }
                    }
            }

            override fun onAnimationCancel(animation: Animator) {
                cancelled = true
                LogHelper.i("stickyEdgeAnimSet onAnimationCancel")
            }

            override fun onAnimationRepeat(animation: Animator) {}
        })
        // Played after the slide, so the button dims from 1 to 0.6 only once it has reached the
        // edge.
        val alpha = ObjectAnimator.ofFloat(view, "alpha", 1f, 0.6f)
        alpha.startDelay = 0
        stickyAnimSet = AnimatorSet()
        stickyAnimSet!!.apply {
            // The set's interpolator is applied to both the slide and the fade.
            interpolator = AccelerateDecelerateInterpolator()
            startDelay = 0
            playSequentially(stickyAnim, alpha)
            start()
        }
    }

    /**
     * 延迟贴边（用于拖动结束后延迟自动靠边）
     * @param atRightHalf 为 true 时靠右边缘，否则靠左边缘
     * @param screenWidth 屏幕宽度
     */
    fun stickToEdgeDelayed(atRightHalf: Boolean, screenWidth: Int) {
        // Clears every pending task on this handler, so repeated calls keep only the latest 1500
        // ms wait.
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed({
            animateToEdge(atRightHalf, screenWidth)
        }, 1500)
    }

    /**
     * 取消正在进行的贴边动画
     */
    fun cancelStickyAnimation() {
        handler.removeCallbacksAndMessages(null)
        stickyAnimSet?.let { animSet ->
            if (animSet.isRunning) {
                // Cancelling sets the listener's flag, so a cut-short slide neither calls
                // onStickyEnd nor saves a position.
                animSet.cancel()
            }
        }
    }

    /**
     * 开启旋转动画（循环）
     */
    fun startRotation() {
        // 已经存在动画直接退出
        if ((rotateAnimator != null && rotateAnimator!!.isRunning)
            || HandlerCompat.hasCallbacks(handler, rotateRunnable)
        ) {
            LogHelper.i("已经存在旋转动画")
            return
        }
        // The icon tilts to 20 degrees, back, to -20 degrees, back, and to 20 degrees again within
        // one 800 ms run.
        rotateAnimator = ObjectAnimator.ofFloat(
            view.ivIcon, "rotation", 0f, 20f, 0f, -20f, 0f, 20f, 0f
        ).apply {
            duration = 800 // 一次摇晃的动画时长
            interpolator = AccelerateDecelerateInterpolator() // 动画时间函数
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}

                // Each finished shake schedules the next one 5000 ms later, giving a loop of about
                // 5.8 s.
                override fun onAnimationEnd(animation: Animator) {
                    handler.postDelayed(rotateRunnable, 5000)
                }

                override fun onAnimationCancel(animation: Animator) {
                    handler.removeCallbacksAndMessages(null)
                }

                override fun onAnimationRepeat(animation: Animator) {}
            })
            start()
        }
        LogHelper.i("开启旋转动画")
    }

    /**
     * 取消定时启动旋转任务
     */
    fun cancelDelayedRotation() {
        handler.removeCallbacks(rotateRunnable)
    }

    /**
     * 取消所有动画和任务
     */
    fun release() {
        // Pending tasks are removed first, so a queued slide or shake cannot start while the
        // animators are being torn down.
        cancelStickyAnimation()
        cancelDelayedRotation()
        rotateAnimator?.let { animator ->
            if (animator.isRunning) {
                // Listeners are removed before cancel, because cancel also ends the animator, and
                // onAnimationEnd would post the next shake again.
                animator.removeAllListeners()
                animator.cancel()
                LogHelper.i("停止旋转动画")
            }
        }
        // With both fields null, a later rotateRunnable finds no animator, and startRotation
        // builds a new one.
        stickyAnimSet = null
        rotateAnimator = null
    }
}
