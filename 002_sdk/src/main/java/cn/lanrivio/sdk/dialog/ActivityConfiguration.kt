/*
 * Holds mutable settings for how an activity is shown: full screen with a size ratio, or as a
 * dialog with optional dim and gravity. It also holds the start and finish transition animations
 * and the status and navigation bar colors with their light modes. Animation ids and colors
 * default to 0.
 */
package cn.lanrivio.sdk.dialog

import android.view.Gravity
import androidx.annotation.AnimRes
import androidx.annotation.ColorInt

data class ActivityConfiguration(
    var isFullscreen: Boolean = false,//启动activity时是否全屏显示
    var screenRatio: ScreenRatio = ScreenRatio(),//启动activity时全屏的占比
    var isDialog: Boolean = false,//是否弹窗显示
    var backgroundDimEnabled: Boolean = true,//是否需要背景遮罩
    var dimAmount: Float = 0.6f,//背景透明度
    var layoutGravity: Int = Gravity.CENTER,//弹窗的位置
    @AnimRes var startEnterAnimResId: Int = 0,//启动动画
    @AnimRes var startExitAnimResId: Int = 0,//启动退出动画
    @AnimRes var finishEnterAnimResId: Int = 0,//关闭动画
    @AnimRes var finishExitAnimResId: Int = 0,//关闭退出动画
    @ColorInt var statusBarColor: Int = 0,//状态栏的背景色
    @ColorInt var navigationBar: Int = 0,//导航栏的背景色
    var isLightStatusBar: Boolean = true,//状态栏是否为浅色模式
    var isLightNavigationBar: Boolean = true,//导航栏是否为浅色模式
) {
    /**
     * createDefault builds a new instance with every default, so callers can change their copy
     * without touching others.
     */
    companion object Factory {
        fun createDefault(): ActivityConfiguration {
            return ActivityConfiguration()
        }
    }
}
