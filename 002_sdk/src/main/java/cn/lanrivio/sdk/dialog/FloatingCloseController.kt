/*
 * Shows a drop-to-close target while the floating view is dragged and, on release, decides whether
 * to hide it. The first onDrag only shows the popup. Later calls measure the popup once and
 * compare its screen rectangle with the floating view's, switching the label and opacity as they
 * overlap. onDismiss closes the popup, resets the flags, records the last overlap in session state
 * and hides the floating view if it was dropped on the target.
 */
package cn.lanrivio.sdk.dialog

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.PopupWindow
import android.widget.TextView
import cn.lanrivio.sdk.R
import cn.lanrivio.sdk.session2.ContextProvider
import cn.lanrivio.sdk.util.DeviceUtil
import cn.lanrivio.sdk.floating.FloatingView
import cn.lanrivio.sdk.util2.dpToPx

class FloatingCloseController(
    private val activity: Activity,
    private val floatingView: FloatingView
) : CloseListener {
    private var popupWindow: PopupWindow? = null
    private lateinit var closeText: TextView
    /**
     * Set when the popup is shown and cleared on dismiss. closeText is initialised only in
     * showClosePopup, so onDrag touches it only while this is true.
     */
    private var visible = false

    private var popupWidth = 0
    private var popupHeight = 0
    private val popupLocation = IntArray(2)
    private var sizeCaptured = false
    private val touchLocation = IntArray(2)
    private var inCloseArea: Boolean = false

    /**
     * Called from the first drag after the popup is shown rather than from showClosePopup, because
     * the content view's size and screen position come from layout.
     */
    private fun capturePopupSize() {
        popupWindow?.contentView?.apply {
            popupWidth = width
            popupHeight = height
            getLocationOnScreen(popupLocation)
            sizeCaptured = true
        }
    }

    /** 显示关闭提示悬浮窗 */
    private fun showClosePopup() {
        visible = true

        val popupView = LayoutInflater.from(activity)
            .inflate(R.layout.layout_bingo_floatview_close, null, false)

        closeText = popupView.findViewById(R.id.tv_close)
        closeText.text = activity.getString(R.string.text_bingo_drag_to_close_floating_window)

        // The width is 80% of the real screen width in pixels and the height a fixed 200 pixels.
        // The popup is created non-focusable, so it does not take input focus.
        val widthPx = DeviceUtil.getRealScreenSize(activity).first * 0.8
        val heightPx = 200

        popupWindow = PopupWindow(
            popupView, widthPx.toInt(), heightPx, false
        ).apply {
            isTouchable = true
            setBackgroundDrawable(ColorDrawable())
        }

        popupWindow!!.showAtLocation(
            activity.window.decorView,
            Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL,
            0,
            48f.dpToPx().toInt()
        )
    }

    override fun onDrag() {
        if (visible) {
            //第一次调整位置时拿到popupwindow的宽高和位置
            if (!sizeCaptured) capturePopupSize()


            floatingView.getLocationOnScreen(touchLocation)
            // 判断悬浮球是否与关闭区域重叠
            val overlapsPopup =
                touchLocation[0] + floatingView.width > popupLocation[0] && touchLocation[1] + floatingView.height > popupLocation[1] && touchLocation[0] < popupLocation[0] + popupWidth && touchLocation[1] < popupLocation[1] + popupHeight
            // The comparisons are strict, so edges that only touch do not count. E.g. a ball at
            // (100,1500) sized 150×150 and a popup at (108,1600) sized 864×200 give 250>108,
            // 1650>1600, 100<972 and 1500<1800, so they overlap.
            if (overlapsPopup) {
                closeText.text = activity.getString(R.string.text_bingo_release_to_close_floating_window)
                popupWindow?.contentView?.alpha = 1f
                inCloseArea = true
            } else {
                closeText.text = activity.getString(R.string.text_bingo_drag_to_close_floating_window)
                popupWindow?.contentView?.alpha = 0.7f
                inCloseArea = false
            }
        } else {
            showClosePopup()
        }
    }

    override fun onDismiss() {
        popupWindow?.run {
            dismiss()
            visible = false
            sizeCaptured = false
        }
        // The drop's overlap state is kept in the session, then cleared for the next drag.
        ContextProvider.sessionState.floatingState.isRequireClose = inCloseArea
        if (inCloseArea) {
            floatingView.hide()
        }
        inCloseArea = false
    }


}
