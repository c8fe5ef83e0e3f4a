/*
 * Suspending entry point that shows the force-offline dialog with the given message on an
 * activity.
 */
package cn.lanrivio.sdk.network

import androidx.fragment.app.FragmentActivity
import cn.lanrivio.sdk.ads.DialogHelper

object ShowActivityCoroutine {

    suspend fun invokeFromScope(activity: FragmentActivity, message: String): Unit {
        DialogHelper.showForceOfflineDialog(activity, message)
    }
}
