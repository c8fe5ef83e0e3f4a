package cn.lanrivio.sdk.surface

import android.view.Gravity
import androidx.annotation.AnimRes

/**
 * 表面配置数据类。
 * @property mode 对话框显示模式：居中对话框、底部抽屉或全屏（默认：居中对话框）
 * @property widthRatio 宽度占屏幕比例 (0f-1f, 默认 0.9f)
 * @property maxHeightRatio 最大高度占屏幕比例 (0f-1f, 默认 0.95f)
 * @property dimAmount 背景遮罩透明度 (0f-1f, 默认 0.5f)
 * @property backgroundDimEnabled 是否变暗窗口背景 (默认 true)
 * @property cancelOnTouchOutside 点击外部是否取消 (默认 false)
 * @property cornerRadiusDp 圆角半径 (dp, 默认 8)
 * @property gravity 窗口位置 (Gravity.CENTER, BOTTOM 等, 默认 CENTER)
 * @property startEnterAnimResId 启动进入动画资源ID (默认 0)
 * @property startExitAnimResId 启动退出动画资源ID (默认 0)
 * @property finishEnterAnimResId 结束进入动画资源ID (默认 0)
 * @property finishExitAnimResId 结束退出动画资源ID (默认 0)
 */
data class SurfaceConfiguration(
    var mode: DialogPosition = DialogPosition.CENTER_DIALOG,
    var widthRatio: Float = 0.9f,
    var maxHeightRatio: Float = 0.95f,
    val minHeightDp: Int = 0,
    var dimAmount: Float = 0.5f,
    var backgroundDimEnabled: Boolean = true,
    var cancelOnTouchOutside: Boolean = false,
    var cornerRadiusDp: Float = 8f,
    val gravity: Int = Gravity.CENTER,
    @AnimRes val startEnterAnimResId: Int = 0,
    @AnimRes val startExitAnimResId: Int = 0,
    @AnimRes val finishEnterAnimResId: Int = 0,
    @AnimRes val finishExitAnimResId: Int = 0
)
