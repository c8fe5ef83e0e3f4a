/*
 * Tells whether an Activity, or a Context that is or directly wraps one, can still be used.
 */
package cn.lanrivio.sdk.helper

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

/**
 * Context生命周期检查工具
 *
 * 判断给定的 Context 是否已经因 Activity 销毁而处于不可用状态。
 */
object ContextChecker {

    /**
     * 检查 Activity 是否已结束或销毁
     * @param activity 要检查的 Activity
     * @return true = 已完全销毁/不可用
     */
    fun isActivityGone(activity: Activity?): Boolean {
        // Returns true when the activity is null, finishing or destroyed, so true means unusable.
        return activity == null || activity.isFinishing || activity.isDestroyed
    }

    /**
     * 统一检查任意 Context 是否仍可安全使用
     * 支持拆解一层 ContextWrapper，拿到真正的 Activity
     * @return true = 可以安全操作 UI / 显示弹窗等
     */
    fun isContextAlive(context: Context?): Boolean {
        val act = when {
            context is Activity -> context
            // Only one wrapper layer is unwrapped; null, application contexts and deeper wrappers
            // all return true.
            context is ContextWrapper && context.baseContext is Activity -> context.baseContext as Activity
            else -> return true
        }
        return !isActivityGone(act)
    }
}
