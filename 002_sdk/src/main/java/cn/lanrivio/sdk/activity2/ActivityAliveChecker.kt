/*
 * Tells whether an Activity, or a Context that wraps one, can still be used; an Activity counts as
 * gone when it is null, finishing or destroyed.
 */
package cn.lanrivio.sdk.activity2

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

object ActivityAliveChecker {

    // Activity 为空、正在结束或已销毁时返回 true
    fun isActivityGone(activity: Activity?): Boolean {
        return activity == null || activity.isFinishing || activity.isDestroyed
    }

    // 检查 Context 是否存活
    fun isContextAlive(context: Context?): Boolean {
        return when (context) {
            null -> true
            is Activity -> !isActivityGone(context)
            is ContextWrapper -> {
                // Only one wrapper level is unwrapped, and any other kind of context counts as
                // alive.
                val base = context.baseContext
                if (base is Activity) !isActivityGone(base) else true
            }

            else -> true
        }
    }
}
