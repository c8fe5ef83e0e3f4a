/*
 * Two singleton states marking a view as expanded or collapsed.
 */
package cn.lanrivio.sdk.dialog

/**
 * 展示模式
 */
sealed class ShowingMode {
    object Expanded : ShowingMode()
    object Collapsed : ShowingMode()
}
