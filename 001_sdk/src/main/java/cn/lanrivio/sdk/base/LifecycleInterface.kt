/*
 * Declares the creation hook that internal components implement to receive the hosting
 * FragmentActivity.
 */
package cn.lanrivio.sdk.base

import androidx.fragment.app.FragmentActivity

internal interface LifecycleInterface {
    fun onCreate(activity: FragmentActivity)
}
