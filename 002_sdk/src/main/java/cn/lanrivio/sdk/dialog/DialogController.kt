package cn.lanrivio.sdk.dialog

import android.app.Activity
import androidx.activity.ComponentActivity
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import cn.lanrivio.sdk.dialog2.CustomDialog
import cn.lanrivio.sdk.util.LogHelper
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.WeakHashMap

/**
 * Singleton that owns one directly shown dialog, one dialog taken from the queue, and the queue
 * itself. All shared state is read and written under the instance lock, except the ON_DESTROY
 * observer, which resets state without taking it.
 */
class DialogController private constructor() {
    //等待显示的对话框队列
    private val pendingOptions = mutableListOf<DialogRequest>()
    //从队列中取出并显示的对话框
    private var queuedDialog: Pair<DialogRequest, CustomDialog>? = null
    //直接显示的对话框
    private var currentDialog: Pair<DialogRequest, CustomDialog>? = null
    //标记是否已有对话框进入显示流程，用于阻止队列连续弹出
    private var isDialogShowing = false
    //弱引用的Activity对象，用于无需传入Activity对象时的自动注入，使用弱引用避免内存泄漏
    private var activityRef: WeakReference<Activity>? = null
    //记录已注册生命周期观察者的Activity实例（弱引用）
    private val attachedActivities: MutableSet<Activity> = Collections.newSetFromMap(WeakHashMap<Activity, Boolean>())

    companion object {
        //懒加载单例，第一次访问时创建
        private val lazyInstance = lazy(LazyThreadSafetyMode.SYNCHRONIZED) { DialogController() }
        // Created on first access under SYNCHRONIZED mode, so concurrent first callers receive the
        // same instance.
        val instance by lazyInstance
    }

    /**
     * 立即显示自定义弹窗
     * @param options 弹窗配置参数
     * [isForceClearAll] 是否先关闭当前直接显示的弹窗
     * [activity] 用于显示弹窗的Activity对象，不设置则使用全局维护的最新的Activity
     * @return 弹窗对象，没有可用的Activity时返回 null
     */
    fun show(
        options: DialogRequest,
        isForceClearAll: Boolean = true,
        activity: Activity? = null
    ): CustomDialog? {
        // With isForceClearAll false and a dialog already in currentDialog, the old pair is
        // overwritten without being dismissed. Its later dismiss callback then finds it untracked
        // and changes nothing.
        synchronized(this) {
            val current = currentDialog
            if (isForceClearAll && current != null) {
                val (_, dialog) = current
                dialog.dismiss()
                currentDialog = null
            }
            @Suppress("NAME_SHADOWING")
            val activity = activity ?: activityRef?.get()
            // The old direct dialog is already closed before this check, so a call with no usable
            // Activity still clears it and returns null.
            if (activity == null || activity.isFinishing || activity.isDestroyed) return null
            val dialog = createDialog(options, activity)
            currentDialog = options to dialog
            showDialog(dialog)
            return dialog
        }
    }

    /**
     * 如果没有弹窗在显示 & 队列不是空 & 当前Activity不为空则显示下一个弹窗
     */
    private fun showNextQueued() {
        synchronized(this) {
            val activity = activityRef?.get()
            // The queue advances only when neither a direct dialog nor any dialog marked showing
            // is present. This keeps at most one queued dialog on screen.
            if (pendingOptions.isNotEmpty() && !isDialogShowing && currentDialog == null && activity != null) {
                if (activity.isFinishing || activity.isDestroyed) {
                    // A finishing Activity is dropped so later calls wait for onActivityAttached
                    // to supply a live one. The request stays at the head of the queue.
                    activityRef = null
                    return
                }
                val options = pendingOptions.removeAt(0)
                val dialog = createDialog(options, activity)
                queuedDialog = options to dialog
                showDialog(dialog)
            }
        }
    }

    private fun createDialog(options: DialogRequest, activity: Activity): CustomDialog {
        val dialog = CustomDialog(activity, options.screenRatio)
            .apply {
                //设置弹窗的唯一标识符
                this.setTag(options.id)
                //在此回调函数中具体操作自定义弹窗
                options.contentBuilder(this)
                //设置弹窗关闭事件回调函数
                this.addDismissListener { onDismissed(options, this) }
                //设置弹窗取消事件回调函数
                this.setOnCancelListener { onCancelled(options, this) }
            }
        return dialog
    }

    private fun showDialog(dialog: CustomDialog) {
        // The flag is set for direct dialogs too, so a direct dialog also blocks the queue. Only
        // the queued-dismiss path and clearAll reset it.
        isDialogShowing = true
        dialog.show()
        dialog.updateLayout()
    }

    /**
     * 弹窗关闭后清空对话框并顺延队列中的下一个弹窗
     */
    private fun onDismissed(options: DialogRequest, dialog: CustomDialog) {
        // The dismiss and cancel callbacks re-enter dismiss(id) only while this dialog is still the
        // tracked one, so a late callback of a replaced dialog leaves a newer one with its id open.
        synchronized(this) {
            if (currentDialog?.second === dialog || queuedDialog?.second === dialog) dismiss(options.id)
        }
    }

    /**
     * 弹窗取消后清空对话框并顺延队列中的下一个弹窗
     */
    private fun onCancelled(options: DialogRequest, dialog: CustomDialog) {
        onDismissed(options, dialog)
    }

    /**
     * 配置后默认获取该页的Activity作为弹窗的Context
     * Activity生命周期注入，显示并维护页面状态的对应页面的Activity对象
     */
    fun onActivityAttached(activity: Activity) {
        synchronized(this) {
            activityRef = WeakReference(activity)
            //如果没有在显示对话框且有在队列中
            if (!isDialogShowing && pendingOptions.isNotEmpty() && currentDialog == null) {
                // showNextQueued repeats these checks and also drops a dead Activity.
                showNextQueued()
            }
            //监听Activity生命周期销毁事件，销毁时关闭当前弹窗
            if (activity !is AppCompatActivity && activity !is ComponentActivity) return
            // Every AppCompatActivity is a ComponentActivity, so this cast cannot fail after the
            // check above.
            val lifecycleOwner = activity as ComponentActivity
            val lifecycle = lifecycleOwner.lifecycle
            // Each Activity instance gets its own observer, so two live instances of the same class
            // are both observed.
            if (!attachedActivities.add(activity)) return
            //为当前 LifecycleOwner 添加生命周期观察者
            //通过匿名内部类实现回调方法
            lifecycle.addObserver(object : LifecycleEventObserver {
                //LifecycleEventObserver 接口的唯一回调方法，当生命周期事件发生时被调用
                //source 是触发该事件的生命周期持有者，event 是类型枚举表示当前生命周期事件(非唯一，根据触发点会有多种事件)
                override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                    if (event == Lifecycle.Event.ON_DESTROY) {
                        LogHelper.i("DialogManager: Activity ${source::class.java.simpleName} destroyed, dismiss current dialog")
                        // Only the dialogs this Activity hosts are closed; another Activity's stay.
                        val direct = currentDialog?.takeIf { it.second.hostActivity() === activity }
                        if (direct != null && direct.second.isShowing) {
                            direct.second.dismiss()
                        }
                        val queued = queuedDialog?.takeIf { it.second.hostActivity() === activity }
                        if (queued != null && queued.second.isShowing) {
                            queued.second.dismiss()
                        }
                        if (direct != null) currentDialog = null
                        if (queued != null) queuedDialog = null
                        // Pending requests stay queued until the next attached Activity.
                        isDialogShowing = queuedDialog != null
                        lifecycle.removeObserver(this)
                        attachedActivities.remove(activity)
                    }
                }
            })
        }
    }

    /**
     * Releases to this (resumed) activity the dialogs held back for it, the queue, as onActivityAttached does;
     * a dialog shown over it stays until the player answers it.
     */
    fun releaseDialogs(activity: Activity) = onActivityAttached(activity)

    fun getShowingDialog(): CustomDialog? {
        synchronized(this) {
            // A direct dialog takes precedence over a queued one when both exist.
            return currentDialog?.second ?: queuedDialog?.second
        }
    }

    /**
     * @param id 指定关闭的对话框的唯一标识符
     * 如果不传递则关闭当前显示的对话框，并判断队列中是否有下一个弹窗需要显示
     * 如果传递则关闭对应对话框，并判断队列中是否有下一个弹窗需要显示
     */
    fun dismiss(id: String?) {
        synchronized(this) {
            val current = currentDialog
            if (current != null) {
                val (request, dialog) = current
                // 关闭直接显示的弹窗
                if (id == null || request.id == id) {
                    if (dialog.isShowing) {
                        dialog.dismiss()
                    }
                    currentDialog = null
                    // 没有队列弹窗在显示时，继续显示队列中的下一个弹窗
                    if (queuedDialog == null && !isDialogShowing) showNextQueued()
                    return
                }
            }
            // 关闭从队列中取出的弹窗
            val (request, queued) = queuedDialog ?: return
            if (id == null || request.id == id) {
                if (queued.isShowing) {
                    queued.dismiss()
                }
                isDialogShowing = false
                queuedDialog = null
                showNextQueued()
            }
        }
    }

    /**
     * 清空所有弹窗
     */
    fun clearAll() {
        synchronized(this) {
            pendingOptions.clear()
            currentDialog?.second?.dismiss()
            queuedDialog?.second?.dismiss()
            currentDialog = null
            queuedDialog = null
            isDialogShowing = false
        }
    }
}
