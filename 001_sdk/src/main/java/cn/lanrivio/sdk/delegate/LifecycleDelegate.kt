package cn.lanrivio.sdk.delegate

import android.content.res.Configuration
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import cn.lanrivio.sdk.BingoSdkCore
import cn.lanrivio.sdk.R
import cn.lanrivio.sdk.dialog.DialogController
import cn.lanrivio.sdk.dialog.FloatingCloseController
import cn.lanrivio.sdk.floating.FloatingView
import cn.lanrivio.sdk.ads.LogRepository
import cn.lanrivio.sdk.ads.LiveDataHub
import cn.lanrivio.sdk.ads.DialogHelper
import cn.lanrivio.sdk.ads.DialogLauncher
import cn.lanrivio.sdk.ads.UserSessionManager
import cn.lanrivio.sdk.base.LifecycleInterface
import cn.lanrivio.sdk.click.ThrottledClickListener
import cn.lanrivio.sdk.util2.trimOrEmpty
import cn.lanrivio.sdk.model.CustomerServiceModel
import cn.lanrivio.sdk.model.FloatWindowModel
import cn.lanrivio.sdk.model.LogEventModel
import cn.lanrivio.sdk.model.UserHeartbeatModel
import cn.lanrivio.sdk.model.UserModel
import cn.lanrivio.sdk.model.UserMsgModel
import cn.lanrivio.sdk.network.RequestHelper
import cn.lanrivio.sdk.session2.ContextProvider
import cn.lanrivio.sdk.dialog2.CustomDialog
import cn.lanrivio.sdk.util.DeviceUtil
import cn.lanrivio.sdk.util.LogHelper
import java.util.Collections
import java.util.WeakHashMap
import android.content.ComponentCallbacks
import androidx.lifecycle.asFlow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

class LifecycleDelegate : LifecycleInterface {
    private val floatViews = WeakHashMap<FragmentActivity, FloatingView>()
    private var heartbeatDialog: CustomDialog? = null

    lateinit var compositeDelegate: SdkFacade
    
    private var keepHeartbeatDialog = false
    private val boundActivities: MutableSet<FragmentActivity> =
        Collections.newSetFromMap(WeakHashMap<FragmentActivity, Boolean>())

    override fun onCreate(activity: FragmentActivity) {
        if (boundActivities.contains(activity)) {
            LogHelper.i("DelegateLifecycle onCreate: already bound to $activity, skipping")
            return
        }
        boundActivities.add(activity)
        LogHelper.i("DelegateLifecycle onCreate (Monitor Started): $activity")

        registerLifecycleObserver(activity)
        observeBackgroundWork(activity)
        DialogController.instance.onActivityAttached(activity)
        activity.registerComponentCallbacks(object : ComponentCallbacks {
            override fun onConfigurationChanged(newConfig: Configuration) = handleConfigurationChanged(activity, newConfig)
            override fun onLowMemory() {}
        })
    }

    private fun registerLifecycleObserver(activity: FragmentActivity) {
        activity.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onResume(owner: LifecycleOwner) {
                super.onResume(owner)
                handleResume(activity)
            }

            override fun onPause(owner: LifecycleOwner) {
                hideFloatView(activity)
                super.onPause(owner)
            }

            override fun onDestroy(owner: LifecycleOwner) {
                handleDestroy(activity)

                floatViews.remove(activity)
                boundActivities.remove(activity)

                try {
                    heartbeatDialog?.dismiss()
                } catch (ignored: Exception) {
                }

                heartbeatDialog = null
                DialogHelper.dismissForceOfflineDialogIfShown(activity)
                activity.lifecycle.removeObserver(this)
                super.onDestroy(owner)
            }
        })
    }

    private fun handleResume(activity: FragmentActivity) {
        LogHelper.i("DelegateLifecycle onResume: $activity")
        DialogHelper.releaseDialogsForActivity(activity)
        ContextProvider.sessionState.setActivity(activity)
        showFloatView(activity)
    }

    private fun handleDestroy(activity: FragmentActivity) {
        LogHelper.i("DelegateLifecycle onDestroy: $activity")
    }

    private fun handleConfigurationChanged(activity: FragmentActivity, newConfig: Configuration) {
        if (ContextProvider.sessionState.isOrientationDefined) {
            LogHelper.i("DelegateLifecycle onConfigurationChanged: Screen orientation is set, skipping")
            return
        }

        LogHelper.i("DelegateLifecycle onConfigurationChanged: $activity, newConfig: ${newConfig.orientation}")

        if (ContextProvider.sessionState.screenOrientation != newConfig.orientation) {
            ContextProvider.sessionState.screenOrientation = newConfig.orientation
            DialogHelper.updateDialogOrientation()
            updateFloatViewPosition(activity)
        }
    }

    private fun updateFloatViewPosition(activity: FragmentActivity) {
        val realScreenSize = DeviceUtil.getRealScreenSize(activity)

        // Rescale the stored position from the old screen width to the new screen height
        val floatingState = ContextProvider.sessionState.floatingState
        floatingState.y = ((floatingState.y.toFloat() / realScreenSize.first) * realScreenSize.second.toFloat()).toInt()

        val floatingView = floatViews[activity]
        LogHelper.i("DelegateLifecycle update floating view position")
        if (floatingView == null) {
            LogHelper.i("FloatingView does not exist, skipping")
            return
        }
        
        floatingView.updatePosition()
    }

    fun hideFloatView(activity: FragmentActivity) {
        val floatingView = floatViews[activity]
        if (floatingView == null) {
            LogHelper.i("DelegateLifecycle hideFloatView: FloatingView does not exist, skipping")
            return
        }
        floatingView.hide()
        floatViews.remove(activity)
    }

    fun destroyFloatView() {
        LogHelper.i("DelegateLifecycle destroyFloatView")
        
        for (entry in floatViews.entries) {
            entry.value.hide()
        }
        floatViews.clear()
    }

    fun syncFloatingViewMsg() {
        LogHelper.i("DelegateLifecycle syncFloatingViewMsg", tag = "Network")
        for (floatingView in floatViews.values) {
            floatingView.syncMsg()
        }
    }

    fun showFloatView(activity: FragmentActivity) {
        val user = ContextProvider.sessionState.user
        if (user == null) {
            LogHelper.i("DelegateLifecycle showFloatView: user not logged in, skipping")
            return
        }

        val game = ContextProvider.sessionState.game
        if (game == null) {
            LogHelper.i("DelegateLifecycle showFloatView: game is null, skipping")
            return
        }

        val floatWindows = game.floatWindowsList
        if (game.floatWindowsStatus != 1 || floatWindows == null || floatWindows.isEmpty()) {
            LogHelper.i("DelegateLifecycle showFloatView: float window is not enabled, skipping")
            return
        }

        val combined: MutableList<FloatWindowModel> = floatWindows.toMutableList()
        if (!user.isBindThird) {
            val text = activity.getString(R.string.text_bingo_bind_third_party)
            combined.add(0, FloatWindowModel(text, -100))
        }

        if (floatViews[activity] != null) {
            LogHelper.i("DelegateLifecycle showFloatView: FloatingView already exists, showing it")
            return
        }

        val floatingView = FloatingView(activity)
        floatingView.setOnClickListener(FloatWindowClickListener(combined, activity, user))
        floatingView.setCloseActionHandler(FloatingCloseController(activity, floatingView))
        floatingView.show(activity)
        floatViews[activity] = floatingView
    }

    private fun observeBackgroundWork(activity: FragmentActivity) {
        activity.lifecycleScope.launch {
            activity.repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch {
                    LiveDataHub.heartbeat.asFlow()
                        .collect(HeartbeatCollector(activity))
                }
                launch {
                    LiveDataHub.messages.asFlow().map { list -> list.filterIsInstance<UserMsgModel>() }
                        .collect(FloatMsgCollector)
                }
                launch {
                    LiveDataHub.customerServiceMessages.asFlow()
                        .collect(CustomerMsgCollector)
                }
                launch {
                    LiveDataHub.serviceList.asFlow()
                        .collect(LogReportCollector)
                }
            }
        }
    }

    private inner class HeartbeatCollector(
        private val activity: FragmentActivity
    ) : FlowCollector<UserHeartbeatModel?> {
        override suspend fun emit(value: UserHeartbeatModel?) {
            LogHelper.i(
                "DelegateLifecycle observeBackgroundWork syncHeartbeat result: $value",
                tag = "Network"
            )
            if (value == null) {
                return
            }

            BingoSdkCore.getLifecycleDelegate().syncFloatingViewMsg()

            val currentActivity = ContextProvider.sessionState.activityRef.get()
            var targetActivity: FragmentActivity = activity

            if (activity.isFinishing || activity.isDestroyed) {
                if (currentActivity != null) {
                    if (currentActivity.isFinishing ||
                        currentActivity.isDestroyed
                    ) {
                        LogHelper.i(
                            "DelegateLifecycle observeBackgroundWork: current activity is finishing or destroyed, skipping dialog",
                            tag = "Network"
                        )
                        return
                    }
                    targetActivity = currentActivity
                } else {
                    LogHelper.i(
                        "DelegateLifecycle observeBackgroundWork: current activity is finishing or destroyed, skipping dialog",
                        tag = "Network"
                    )
                    return
                }
            }

            if (heartbeatDialog != null && heartbeatDialog!!.isShowing) {
                if (keepHeartbeatDialog) {
                    LogHelper.i("HeartBeat dialog is already showing, keeping it")
                    return
                } else {
                    heartbeatDialog!!.dismiss()
                }
            }

            val reason = value.reason
            if (reason.isNullOrEmpty()) {
                return
            }

            if (!keepHeartbeatDialog) {
                LogHelper.i("Show heartBeat dialog")
                heartbeatDialog = DialogHelper.showCustomDialog(
                    message = value.reason.trimOrEmpty(),
                    cancelable = value.continueGame ?: true,
                    activity = targetActivity,
                    onButton = { dismissHeartbeatDialog() }
                )
            }

            // A heartbeat that does not allow continuing the game forces a logout
            keepHeartbeatDialog = !(value.continueGame ?: true)
            if (keepHeartbeatDialog) {
                compositeDelegate.userDelegate.logout(targetActivity, false)
                keepHeartbeatDialog = false
            }
        }

        private fun dismissHeartbeatDialog() {
            heartbeatDialog?.dismiss()
        }
    }

    private object FloatMsgCollector : FlowCollector<List<UserMsgModel>> {
        override suspend fun emit(value: List<UserMsgModel>) {
            LogHelper.i(
                "DelegateLifecycle observeBackgroundWork sync floating view msg result: " + value.size,
                tag = "Network"
            )

            if (value.isEmpty()) {
                return
            }

            val floatWindows = ContextProvider.sessionState.floatWindows
            if (floatWindows.isEmpty()) {
                return
            }

            LogHelper.i("Update float window msg count", tag = "Network")

            var totalCount = 0
            for (updatedMsg in value) {
                for (floatWindow in floatWindows) {
                    if (floatWindow.type.toString() == updatedMsg.name) {
                        totalCount += updatedMsg.count
                        floatWindow.unreadMsgCount = updatedMsg.count
                    }
                }
            }

            LogHelper.i("Floating view unread msg count: $totalCount", tag = "Network")
            ContextProvider.sessionState.floatingUnreadCount = totalCount
            BingoSdkCore.getLifecycleDelegate().syncFloatingViewMsg()
        }
    }

    private object CustomerMsgCollector : FlowCollector<CustomerServiceModel?> {
        override suspend fun emit(value: CustomerServiceModel?) {
            LogHelper.i(
                "DelegateLifecycle observeBackgroundWork sync customer msg result: " + value,
                tag = "Network"
            )
            if (value!!.isSessionClosed) {
                LogHelper.i("Session closed, stopping customer service work")
                UserSessionManager().stopCustomerServiceSync()
                ContextProvider.sessionState.customerServiceUnreadCount = 0
                BingoSdkCore.getLifecycleDelegate().syncFloatingViewMsg()
            } else {
                val unreadMessageCount = value.count
                ContextProvider.sessionState.customerServiceUnreadCount = unreadMessageCount
                LogHelper.i("Customer service count updated: $unreadMessageCount")
                BingoSdkCore.getLifecycleDelegate().syncFloatingViewMsg()
            }
        }
    }

    private object LogReportCollector : FlowCollector<List<*>> {
        override suspend fun emit(value: List<*>) {
            LogHelper.i("Log report success, delete logs: " + value.size, tag = "Network")
            LogRepository.deleteLogs(value.filterIsInstance<LogEventModel>())
        }
    }

    class FloatWindowClickListener(
        private val floatWindows: List<FloatWindowModel>,
        private val activity: FragmentActivity,
        private val user: UserModel
    ) : ThrottledClickListener() {
        override fun onClicked(v: View) {
            DialogHelper.showUserCenterDialog(
                activity,
                user,
                floatWindows.toList(),
                { itemIndex, item -> onFloatItemClicked(activity, itemIndex, item) }
            ) { onUserCenterDismissed() }
        }

        private fun onFloatItemClicked(activity: FragmentActivity, itemIndex: Int, item: FloatWindowModel) {
            LogHelper.i("FloatingView item clicked: $itemIndex, ${item.name}")

            when (item.type) {
                -100 -> {
                    DialogLauncher.showAccountBindDialog(activity)
                }
                else -> {
                    val rawUrl = item.h5Url
                    if (rawUrl == null || rawUrl.isEmpty()) {
                        LogHelper.i("FloatingView item clicked: URL is empty, skipping")
                        return
                    }

                    val token = ContextProvider.sessionState.accessToken
                    val customParams = RequestHelper.buildCommonParams(activity, true, true)
                    customParams.put("token", token)

                    DialogLauncher.openFullScreenWeb(activity, rawUrl, customParams.toString(), 1)
                }
            }
        }

        private fun onUserCenterDismissed() {
            LogHelper.i("User center dialog dismissed")
        }

    }
}
