package cn.lanrivio.sdk.dialog

/**
 * 悬浮窗保存的状态信息
 *
 * @property x x坐标
 * @property y y坐标
 * @property alpha 透明度
 * @property isRedDotShowing 是否展示小红点
 * @property showingMode 展开模式
 * @property isRequireClose 是否需要关闭
 */
data class FloatingViewState(
    var x: Int = 0,
    var y: Int = 200,
    var alpha: Float = 1.0f,
    var isRedDotShowing: Boolean = false,
    var showingMode: ShowingMode = ShowingMode.Expanded,
    var isRequireClose: Boolean = false
) {
    // 生成与当前状态相同的新实例
    fun duplicate(): FloatingViewState =
        FloatingViewState(x, y, alpha, isRedDotShowing, showingMode, isRequireClose)
}
