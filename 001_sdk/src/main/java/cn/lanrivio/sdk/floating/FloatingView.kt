/*
 * The floating ball over the game: the SDK's icon with an unread dot, added to the activity's
 * window. It is dragged with TouchDragHandler, sticks to the nearest edge and fades a little with
 * StickyEdgeAnimator, and tells its close handler about the drag so that a drop on the close area
 * hides it. A tap runs the click listener (the user center). Its place is kept in
 * ContextProvider.sessionState.floatingState.
 */
package cn.lanrivio.sdk.floating

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.content.ContextCompat
import cn.lanrivio.sdk.R
import cn.lanrivio.sdk.dialog.CloseListener
import cn.lanrivio.sdk.dialog.StickyEdgeAnimator
import cn.lanrivio.sdk.dialog.TouchDragHandler
import cn.lanrivio.sdk.session2.ContextProvider
import cn.lanrivio.sdk.util.DeviceUtil
import cn.lanrivio.sdk.util2.dpToPx

class FloatingView(private val activity: Activity) : FrameLayout(activity) {
    val ivIcon = ImageView(activity)
    private val redDot = View(activity)
    val wlp = WindowManager.LayoutParams().apply {
        type = WindowManager.LayoutParams.TYPE_APPLICATION
        flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        format = PixelFormat.TRANSLUCENT
        gravity = Gravity.TOP or Gravity.START
        width = WindowManager.LayoutParams.WRAP_CONTENT
        height = WindowManager.LayoutParams.WRAP_CONTENT
    }
    private var closeListener: CloseListener? = null
    private var attached = false
    private var atRightHalf = false
    private val state get() = ContextProvider.sessionState.floatingState

    private val edgeAnimator = StickyEdgeAnimator(this, activity, { newX ->
        state.x = newX
        updatePosition()
    }, { state.alpha = alpha })

    private val dragHandler = TouchDragHandler(
        onDown = { _, _ ->
            edgeAnimator.cancelStickyAnimation()
            alpha = 1f
        },
        onMove = { newX, newY, rightHalf ->
            atRightHalf = rightHalf
            state.x = newX
            state.y = newY
            updatePosition()
            closeListener?.onDrag()
        },
        onUp = {
            closeListener?.onDismiss()
            stickToEdge()
        }
    )

    init {
        val size = 48f.dpToPx().toInt()
        ivIcon.setImageResource(R.drawable.bingo_ic_floatview_logo)
        addView(ivIcon, LayoutParams(size, size))
        val dot = 10f.dpToPx().toInt()
        redDot.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(ContextCompat.getColor(activity, R.color.color_bingo_common_text_red))
        }
        redDot.visibility = GONE
        addView(redDot, LayoutParams(dot, dot, Gravity.TOP or Gravity.END))
    }

    fun setCloseActionHandler(listener: CloseListener) {
        closeListener = listener
    }

    fun show(activity: Activity) {
        if (!attached) {
            wlp.x = state.x
            wlp.y = state.y
            activity.windowManager.addView(this, wlp)
            attached = true
        }
        visibility = VISIBLE
        syncMsg()
        atRightHalf = state.x + ivIcon.layoutParams.width / 2 > DeviceUtil.getRealScreenSize(activity).first / 2
        stickToEdge()
    }

    /** On the UI thread: a forced logout hides the ball from the thread of the request that was refused. */
    fun hide() = activity.runOnUiThread {
        edgeAnimator.cancelStickyAnimation()
        edgeAnimator.cancelDelayedRotation()
        if (attached) {
            activity.windowManager.removeViewImmediate(this)
            attached = false
        }
    }

    /** Moves the ball to the place kept in the session's floating state. */
    fun updatePosition() {
        wlp.x = state.x
        wlp.y = state.y
        if (attached) activity.windowManager.updateViewLayout(this, wlp)
    }

    /** Shows the unread dot, and shakes the icon, while messages wait to be read. */
    fun syncMsg() {
        val session = ContextProvider.sessionState
        val unread = session.floatingUnreadCount + session.customerServiceUnreadCount > 0
        state.isRedDotShowing = unread
        redDot.visibility = if (unread) VISIBLE else GONE
        if (unread) edgeAnimator.startRotation() else edgeAnimator.cancelDelayedRotation()
    }

    private fun stickToEdge() {
        edgeAnimator.stickToEdgeDelayed(atRightHalf, DeviceUtil.getRealScreenSize(activity).first)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val (screenWidth, screenHeight) = DeviceUtil.getRealScreenSize(activity)
        val handled = dragHandler.onTouchEvent(event, screenWidth, screenHeight, width, wlp.x, wlp.y)
        if (!handled && event.action == MotionEvent.ACTION_UP) return performClick()
        return handled
    }
}
