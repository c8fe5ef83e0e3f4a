package cn.lanrivio.sdk.network

import androidx.fragment.app.FragmentActivity
import cn.lanrivio.sdk.ads.DialogHelper
import cn.lanrivio.sdk.core.SdkContext

object ShowSessionCoroutine {

    suspend fun invokeFromScope(message: String, activity: FragmentActivity): Unit {
        DialogHelper.showCustomDialog(
            message,
            cancelable = false,
            activity = activity,
            onConfirm = {
                SdkContext.appState().setLoggedIn(false)
            },
            onCancel = {}
        )
        SdkContext.appState().setLoggedIn(true)
    }
}
