package cn.lanrivio.sdk.dialog

import android.view.MotionEvent
import cn.lanrivio.sdk.util2.dpToPx
import kotlin.math.abs

/**
 * 处理悬浮按钮的触摸拖动事件
 *
 * 此类负责管理用户对悬浮视图的拖动交互，包括：
 * - 区分点击和拖动操作
 * - 计算拖动后的新位置
 * - 判断悬浮按钮是否位于屏幕右半边
 *
 * @property onDown 当手指按下时的回调，参数为按下点的屏幕坐标 (x, y)
 * @property onMove 当拖动时的回调，参数为更新后的左上角坐标 (x, y) 以及是否位于屏幕右半边 (atRightHalf)
 * @property onUp 当拖动后手指松开时的回调
 */
class TouchDragHandler(
    private val onDown: (downX: Int, downY: Int) -> Unit,
    private val onMove: (newX: Int, newY: Int, atRightHalf: Boolean) -> Unit,
    private val onUp: () -> Unit
) {

    private var downRawX = 0f  // 记录按下时的原始 rawX
    private var downRawY = 0f  // 记录按下时的原始 rawY
    private var dragging = false // 标识当前是否处于拖动状态
    /**
     * Moves smaller than 4 dp on both axes still count as a tap.
     */
    private val touchSlop = 4f.dpToPx()
    private var downX = 0  // 按下时视图左上角 x
    private var downY = 0  // 按下时视图左上角 y

    fun isDragging(): Boolean {
        return dragging
    }

    /**
     * 处理触摸事件
     *
     * 需在悬浮视图的 onTouchEvent 中调用
     *
     * @param event MotionEvent 触摸事件
     * @param parentWidth 全屏幕宽度（像素）
     * @param parentHeight 全屏幕高度（像素）
     * @param viewSize 悬浮按钮的宽/高（像素）
     * @param currentX 当前悬浮视图左上角 x 坐标（px）
     * @param currentY 当前悬浮视图左上角 y 坐标（px）
     * @return 是否已消费事件 false 表示事件未被消费需向上传递，true 表示事件已被消费
     */
    fun onTouchEvent(
        event: MotionEvent,
        parentWidth: Int,
        parentHeight: Int,
        viewSize: Int,
        currentX: Int,
        currentY: Int
    ): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                dragging = false
                downRawX = event.rawX
                downRawY = event.rawY
                downX = currentX
                downY = currentY
                // 通知回调：手指按下
                onDown(downRawX.toInt(), downRawY.toInt())
                return true // 首次接收事件返回 true
            }

            MotionEvent.ACTION_MOVE -> {
                val xDiff = event.rawX - downRawX
                val yDiff = event.rawY - downRawY
                // 若未超过滑动阈值，则不触发拖动（区分点击和滑动）
                if (abs(xDiff) < touchSlop && abs(yDiff) < touchSlop) return true
                dragging = true
                // 计算新的视图左上角坐标
                val newX = (downX + xDiff).toInt()
                val newY = (downY + yDiff).toInt()
                // 限制悬浮视图不超出屏幕边界
                val boundedX = newX.coerceIn(0, parentWidth - viewSize)
                val boundedY = newY.coerceIn(0, parentHeight - viewSize)
                // 视图中心是否位于屏幕右半边
                val atRightHalf = (boundedX + viewSize / 2) > (parentWidth / 2)
                // 通知外部更新悬浮窗位置
                onMove(boundedX, boundedY, atRightHalf)
                return true
            }

            MotionEvent.ACTION_UP -> {
                // 若已拖动，触发拖动结束回调
                return if (dragging) {
                    onUp()
                    true
                } else {
                    // 若未拖动，则继续向上传递点击事件
                    false
                }
            }
        }
        // ACTION_CANCEL falls through here without resetting dragging. The next ACTION_DOWN resets
        // it.
        return false
    }
}
