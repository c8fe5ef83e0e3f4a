/*
 * Builds the SDK's dialogs and shows them through the shared DialogLauncher.DialogManager:
 * forced-offline and update notices, loading, generic tips, user center, exit, privacy and
 * payment-query dialogs. Each public show method picks a dialog id and a ScreenRatio. It wraps a
 * private setup function in a DialogRequest and hands that request to the manager with the host
 * activity. The setup function receives a CustomDialog and fills in its layout, window gravity,
 * cancel rules, texts and click handlers. Click handlers run the caller's callback first and then
 * usually dismiss, so the callback runs while the dialog is still open. The forced-offline flow
 * also keeps the session's force-offline flag in step with that dialog.
 */
package cn.lanrivio.sdk.ads

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.lanrivio.sdk.BingoSdkCore
import cn.lanrivio.sdk.R
import cn.lanrivio.sdk.dialog.DialogRequest
import cn.lanrivio.sdk.dialog.ScreenRatio
import cn.lanrivio.sdk.dialog.DialogController
import cn.lanrivio.sdk.dialog2.CustomDialog
import cn.lanrivio.sdk.adapter.FloatWindowAdapter
import cn.lanrivio.sdk.endpoint.dpToPx
import cn.lanrivio.sdk.endpoint.trimOrEmpty
import cn.lanrivio.sdk.model.FloatWindowModel
import cn.lanrivio.sdk.model.PrivacyModel
import cn.lanrivio.sdk.model.UpdateModel
import cn.lanrivio.sdk.model.UserModel
import cn.lanrivio.sdk.session2.ContextProvider
import cn.lanrivio.sdk.util.LogHelper
import cn.lanrivio.sdk.util.ThrottleUtils
import cn.lanrivio.sdk.view.HtmlTextView
import cn.lanrivio.sdk.view.RoundedConstraintLayout

/**
 * 对话框辅助类，用于创建和管理不同类型的对话框实例
 */
object DialogHelper {

    // 辅助函数：安全执行各种回调
    private fun runCallback(callback: () -> Unit) = callback()
    /**
     * This is the update dialog's button action: onUpdate. An optional update's dialog then
     * closes, and its dismiss tells the caller to continue, once. With forceUpdate set to true,
     * the dialog stays and the caller never continues.
     */
    private fun runUpdateAction(onUpdate: () -> Unit, forceUpdate: Boolean, onContinue: () -> Unit) {
        onUpdate()
    }
    /**
     * These four dismiss wrappers invoke the given callback only when it is non-null, so a dialog
     * shown without onDismiss does nothing extra when it closes.
     */
    private fun runOnLoadingDismiss(callback: (() -> Unit)?) = callback?.invoke()
    private fun runOnTipsDismiss(callback: (() -> Unit)?) = callback?.invoke()
    private fun runOnExitDismiss(callback: (() -> Unit)?) = callback?.invoke()
    private fun runOnUserCenterDismiss(callback: (() -> Unit)?) = callback?.invoke()

    /**
     * 显示强制下线对话框
     * @param activity 当前Activity
     * @param msg 下线信息
     */
    fun showForceOfflineDialog(activity: Activity, msg: String) {
        // Any earlier forced-offline dialog is dismissed first, so only one request with this id
        // is made at a time. Failures in that step are only logged.
        dismissForceOfflineDialog()
        // The dialog is not cancelable, so back presses and outside taps do not close it. Because
        // cancelable is false, onTipsButtonClick also skips its automatic dismiss, and closing is
        // left to forceLogoutAndDismiss.
        showCustomDialog(
            message = msg,
            dialogId = "force_offline_dialog",
            cancelable = false,
            activity = activity,
            onDismiss = ::clearForceOfflineState,
            onButton = ::forceLogoutAndDismiss
        )
        // The flag is set after the show request. It returns to false through
        // clearForceOfflineState, which is registered as this dialog's onDismiss.
        ContextProvider.sessionState.forceOffline = true
    }

    /**
     * 清除强制下线状态标记
     */
    private fun clearForceOfflineState() {
        // This runs as the forced-offline dialog's dismiss callback, so whichever way that dialog
        // closes, the session flag is reset.
        ContextProvider.sessionState.forceOffline = false
    }

    /**
     * 强制登出并关闭对话框
     */
    private fun forceLogoutAndDismiss() {
        // The forced logout is requested before the dialog is dismissed, so the SDK has already
        // logged out when the dialog closes.
        BingoSdkCore.getInstance().forceLogout()
        dismissForceOfflineDialog()
    }

    /**
     * 关闭强制下线对话框
     */
    private fun dismissForceOfflineDialog() {
        // The dialog is dismissed by id through the manager singleton. Any exception is caught and
        // logged, so callers such as showForceOfflineDialog keep going.
        try {
            DialogController.instance.dismiss("force_offline_dialog")
        } catch (e: Exception) {
            LogHelper.e("Failed to dismiss forceOfflineDialog: ${e.message}")
        }
    }

    /**
     * 如果指定Activity当前显示强制下线对话框，则关闭该对话框
     * @param activity 目标Activity
     */
    fun dismissForceOfflineDialogIfShown(activity: Activity) {
        // Because of the null-safe call, a missing current dialog makes the comparison false, and
        // nothing is dismissed.
        val current = DialogController.instance.getShowingDialog()
        // Both checks must hold: the dialog must be the forced-offline one, and it must be hosted
        // by this activity. A call from a different activity leaves the dialog open.
        if (current?.dialogId() == "force_offline_dialog" &&
            current.hostActivity() == activity) {
            dismissForceOfflineDialog()
        }
    }

    /**
     * 显示更新提示对话框
     * @param activity FragmentActivity
     * @param update 更新信息模型
     * @param onUpdate 点击更新按钮回调
     * @param onContinue 对话框消失或非强制更新后的继续回调
     */
    fun showUpdateDialog(
        activity: FragmentActivity,
        update: UpdateModel,
        onUpdate: () -> Unit,
        onContinue: () -> Unit
    ) {
        val title = activity.getString(R.string.text_bingo_game_update_title)
        val openPlayStore = activity.getString(R.string.text_bingo_open_play_store)
        // A null forceUpdate counts as optional. Example: forceUpdate = true gives cancelable =
        // false and cancelOnOutside = false, and a button tap calls only onUpdate while the dialog
        // stays up. With null or false, the user can close the dialog, which runs onContinue
        // through onDismiss.
        val isForceUpdate = update.forceUpdate?.let { it } ?: false
        // versionDesc goes through trimOrEmpty. If the result is empty, showCustomDialog returns
        // null and no update dialog appears, so neither callback ever fires.
        val message = update.versionDesc.trimOrEmpty()
        // HTML is enabled so that markup in the description is rendered by the message's
        // HtmlTextView. The dialog keeps the default id "tips_dialog" and the message ratios.
        showCustomDialog(
            message = message,
            title = title,
            button = openPlayStore,
            cancelable = !isForceUpdate,
            cancelOnOutside = !isForceUpdate,
            htmlEnabled = true,
            activity = activity,
            onDismiss = { runCallback(onContinue) },
            onButton = { runUpdateAction(onUpdate, isForceUpdate, onContinue) }
        )
    }

    /**
     * 更新当前对话框的方向
     */
    fun updateDialogOrientation() {
        // Only the manager's current dialog is asked to update its orientation. Any other dialogs
        // the manager holds are not touched here.
        LogHelper.i("DialogHelper: updateOrientation: ${ContextProvider.sessionState.screenOrientation}")
        val dialog = DialogController.instance.getShowingDialog()
        if (dialog != null) {
            dialog.refreshOrientation()
        } else {
            LogHelper.i("Current dialog not found")
        }
    }

    /**
     * 释放指定Activity关联的对话框实例
     * @param activity 目标Activity
     */
    fun releaseDialogsForActivity(activity: Activity) {
        // The manager is asked to release every dialog it holds for this activity.
        DialogController.instance.releaseDialogs(activity)
    }

    /**
     * 清除所有已创建的对话框实例
     */
    fun clearAllDialogs() {
        // Every dialog the manager tracks is dismissed, whatever activity hosts it.
        DialogController.instance.clearAll()
    }

    /**
     * 显示加载进度对话框
     * @param message 加载提示信息
     * @param cancelable 是否可取消
     * @param activity 关联Activity
     * @param onDismiss 对话框消失回调
     * @return 创建的LoadingDialog实例
     */
    fun showProgressDialog(
        message: String,
        cancelable: Boolean = true,
        activity: Activity? = null,
        onDismiss: (() -> Unit)? = null
    ): CustomDialog? {
        // Unlike showCustomDialog, an empty message still shows a dialog. Only the text view is
        // hidden, which leaves the bare loading layout.
        val showText = if (TextUtils.isEmpty(message)) View.GONE else View.VISIBLE
        val params = ScreenRatio.createInvalid()
        // All loading dialogs share this single id.
        val handlerId = "progress_dialog"
        // The request carries the id, the default ratios and a lambda. The lambda captures this
        // call's arguments and configures the CustomDialog it is given.
        val request = DialogRequest(handlerId, 0, params) { dlg ->
            setupLoadingDialog(message, showText, cancelable, onDismiss, dlg)
        }
        // activity may be null. In that case, the manager decides where the dialog is shown.
        return DialogController.instance.show(request, activity = activity)
    }

    /**
     * 配置加载对话框的样式和行为
     */
    private fun setupLoadingDialog(
        message: String,
        showText: Int,
        cancelable: Boolean,
        onDismiss: (() -> Unit)?,
        dlg: CustomDialog
    ) {
        // The content layout is set before the text and visibility calls, because bingo_tv_msg
        // lives in that layout.
        dlg.setContentLayout(R.layout.layout_bingo_loading)
        dlg.setText(R.id.bingo_tv_msg, message)
        dlg.setVisibility(R.id.bingo_tv_msg, showText)
        // A back press may close the dialog when cancelable is true, but outside taps never do.
        dlg.setCancelable(cancelable)
        dlg.addDismissListener { runOnLoadingDismiss(onDismiss) }
        dlg.setCanceledOnTouchOutside(false)
        // getWindow can return null, and then window styling is skipped. Otherwise, the
        // transparent background and the cleared FLAG_DIM_BEHIND leave only the loading layout
        // drawn over an undimmed screen.
        val window = dlg.getWindow()
        if (window != null) {
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window.setGravity(Gravity.CENTER)
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }
    }

    /**
     * 显示自定义消息对话框
     * @param message 提示信息内容
     * @param dialogId 对话框ID
     * @param title 标题
     * @param button 按钮文本
     * @param cancelable 是否可取消
     * @param cancelOnOutside 是否可点击外部取消
     * @param activity 关联Activity
     * @param htmlEnabled 是否支持HTML格式
     * @param params 对话框样式参数
     * @param gravity 对齐方式
     * @param onDismiss 对话框消失回调
     * @param onButton 按钮点击回调
     * @return 创建的LoadingDialog实例
     */
    fun showCustomDialog(
        message: String,
        dialogId: String = "tips_dialog",
        title: String? = null,
        button: String? = null,
        cancelable: Boolean = true,
        cancelOnOutside: Boolean = false,
        activity: Activity? = null,
        htmlEnabled: Boolean = false,
        params: ScreenRatio? = null,
        gravity: Int = Gravity.CENTER,
        onDismiss: (() -> Unit)? = null,
        onButton: (() -> Unit)? = null
    ): CustomDialog? {
        // An empty message returns null before anything reaches the manager, so callers must allow
        // for a null result.
        if (TextUtils.isEmpty(message)) {
            return null
        }
        // Without params, the message ratios apply: 0.66 and 1.25 in landscape, and 0.66 and 0.8
        // in portrait.
        val screenRatio = params ?: createMessageDialogParams()
        // This one radius is later applied to all four corners of bingo_layout_main.
        val cornerRadius = dpToPx(8.0f)
        val request = DialogRequest(dialogId, 0, screenRatio) { dlg ->
            setupTipsDialog(cancelable, cancelOnOutside, message, title, htmlEnabled, button, cornerRadius, gravity, onDismiss, onButton, dlg)
        }
        return DialogController.instance.show(request, activity = activity)
    }

    /**
     * 配置提示类对话框（通用版本）
     */
    private fun setupTipsDialog(
        cancelable: Boolean,
        cancelOnOutside: Boolean,
        message: String,
        title: String?,
        htmlEnabled: Boolean,
        button: String?,
        cornerRadius: Float,
        gravity: Int,
        onDismiss: (() -> Unit)?,
        onButton: (() -> Unit)?,
        dlg: CustomDialog
    ) {
        // The layout must be set before the text, findView and click calls below, since they all
        // address views inside it.
        dlg.setContentLayout(R.layout.layout_bingo_tips)
        val window = dlg.getWindow()
        if (window != null) {
            window.setGravity(gravity)
        }
        dlg.setCancelable(cancelable)
        dlg.addDismissListener { runOnTipsDismiss(onDismiss) }
        dlg.setCanceledOnTouchOutside(cancelOnOutside)
        // The cast throws ClassCastException if the layout's message view is not an HtmlTextView.
        // htmlEnabled controls whether the message is rendered as HTML; it is set before
        // the message, which the view reads once, as HTML or as it stands.
        val msgView = dlg.getView(R.id.bingo_tv_msg) as HtmlTextView
        msgView.setHtmlEnabled(htmlEnabled)
        dlg.setText(R.id.bingo_tv_msg, message)
        // A non-null title is written and made visible. A null title hides the title view, so the
        // message stands alone.
        if (title != null) {
            dlg.setText(R.id.bingo_tv_title, title)
            if (dlg.setVisibility(R.id.bingo_tv_title, View.VISIBLE) == null) {
                dlg.setVisibility(R.id.bingo_tv_title, View.GONE)
            }
        } else {
            dlg.setVisibility(R.id.bingo_tv_title, View.GONE)
        }
        // When button is null, the layout's own button label stays.
        if (button != null) {
            dlg.setText(R.id.bingo_btn_known, button)
        }
        // cancelable is passed to the handler so that non-cancelable dialogs stay open after their
        // button callback runs.
        dlg.setClickListener(R.id.bingo_btn_known) { v ->
            onTipsButtonClick(onButton, cancelable, dlg, v)
        }
        // This cast requires bingo_layout_main to be a RoundedConstraintLayout.
        val mainLayout = dlg.getView(R.id.bingo_layout_main) as RoundedConstraintLayout
        mainLayout.setCornerRadii(cornerRadius, cornerRadius, cornerRadius, cornerRadius)
    }

    /**
     * 显示用户中心对话框
     * @param activity FragmentActivity
     * @param user 用户信息模型
     * @param floatWindowList 浮动窗口项列表
     * @param onDismiss 对话框消失回调
     * @param onItemClick 列表项点击回调
     * @param cancelable 是否可取消
     * @param params 对话框样式参数
     * @param gravity 对齐方式
     */
    fun showUserCenterDialog(
        activity: FragmentActivity,
        user: UserModel,
        floatWindowList: List<FloatWindowModel>,
        onItemClick: (Int, FloatWindowModel) -> Unit,
        cancelable: Boolean = true,
        params: ScreenRatio? = null,
        gravity: Int = Gravity.CENTER,
        onDismiss: (() -> Unit)? = null
    ) {
        // The fallback here is the tips ratios (0.66 and 1.45 in landscape, 0.8 and 0.65 in
        // portrait), not the message ratios that showCustomDialog uses.
        val screenRatio = params ?: createTipsDialogParams()
        val cornerRadius = dpToPx(8.0f)
        // This reuses the id "tips_dialog", which showCustomDialog also uses by default.
        val request = DialogRequest("tips_dialog", 0, screenRatio) { dlg ->
            setupUserCenterDialog(cancelable, cornerRadius, activity, user, gravity, onDismiss, floatWindowList, onItemClick, dlg)
        }
        DialogController.instance.show(request, activity = activity)
    }

    /**
     * 配置用户中心对话框
     */
    private fun setupUserCenterDialog(
        cancelable: Boolean,
        cornerRadius: Float,
        activity: FragmentActivity,
        userModel: UserModel,
        gravity: Int,
        onDismiss: (() -> Unit)?,
        list: List<FloatWindowModel>,
        onItemClick: (Int, FloatWindowModel) -> Unit,
        dlg: CustomDialog
    ) {
        dlg.setContentLayout(R.layout.layout_bingo_user_center)
        val window = dlg.getWindow()
        if (window != null) {
            window.setGravity(gravity)
        }
        dlg.setCancelable(cancelable)
        dlg.addDismissListener { runOnUserCenterDismiss(onDismiss) }
        // Outside taps never close the user center, and back presses follow cancelable. The close
        // icon, the change-account text and item taps each dismiss it explicitly.
        dlg.setCanceledOnTouchOutside(false)
        val mainLayout = dlg.getView(R.id.bingo_layout_main) as RoundedConstraintLayout
        mainLayout.setCornerRadii(cornerRadius, cornerRadius, cornerRadius, cornerRadius)
        val list2 = dlg.getView(R.id.recycler_float_window) as RecyclerView
        val textView = dlg.getView(R.id.tv_user_name) as TextView
        val changeAccountTextView = dlg.getView(R.id.tv_change_account) as HtmlTextView
        // The change-account label is taken from string resources, not from the layout.
        changeAccountTextView.text = activity.getString(R.string.text_bingo_change_account)
        changeAccountTextView.setOnClickListener({ v -> onLogoutClick(activity, dlg, v) })
        dlg.getView(R.id.bingo_iv_close).setOnClickListener { v -> onDismissClick(dlg, v) }
        textView.text = userModel.nickName
        // The grid has three columns laid out top to bottom, not reversed. For example, seven
        // items give rows of 3, 3 and 1.
        val layoutManager = GridLayoutManager(activity, 3, RecyclerView.VERTICAL, false)
        // The adapter reports a position and an item. The wrapper forwards both to onItemClick and
        // then dismisses the dialog.
        val adapter = FloatWindowAdapter(activity, list) { pos, item -> onFloatWindowItemClick(onItemClick, dlg, pos, item) }
        list2.layoutManager = layoutManager
        list2.adapter = adapter
    }

    /**
     * 显示退出确认对话框
     * @param activity 关联Activity
     * @param params 对话框样式参数
     * @param onDismiss 取消按钮点击或对话框消失回调
     * @param onButton 确认按钮点击回调
     */
    fun showExitDialog(
        activity: Activity,
        params: ScreenRatio? = null,
        onDismiss: (() -> Unit)? = null,
        onButton: (() -> Unit)? = null
    ) {
        // The default exit ratios are 0.5 and 1.5 in landscape, and 0.7 and 0.7 in portrait.
        val screenRatio = params ?: createExitDialogParams()
        val orientation = activity.resources.configuration.orientation
        val cornerRadius = dpToPx(8.0f)
        // The exit dialog always uses the fixed id "exit_dialog".
        val request = DialogRequest("exit_dialog", 0, screenRatio) { dlg ->
            setupExitDialog(cornerRadius, onDismiss, onButton, dlg)
        }
        DialogController.instance.show(request, activity = activity)
    }

    /**
     * 配置退出对话框
     */
    private fun setupExitDialog(
        cornerRadius: Float,
        onDismiss: (() -> Unit)?,
        onButton: (() -> Unit)?,
        dlg: CustomDialog
    ) {
        dlg.setContentLayout(R.layout.layout_bingo_exit)
        val window = dlg.getWindow()
        if (window != null) {
            window.setGravity(Gravity.CENTER)
        }
        // A back press can close this dialog, and closing runs onDismiss through setOnDismiss.
        // Outside taps cannot close it.
        dlg.setCancelable(true)
        // Closing without confirming runs onDismiss, once; a confirm runs only onButton.
        var confirmed = false
        dlg.addDismissListener { if (!confirmed) runOnExitDismiss(onDismiss) }
        dlg.setCanceledOnTouchOutside(false)
        // The confirm button runs onButton before dismissing.
        dlg.setClickListener(R.id.bingo_btn_confirm) { v ->
            confirmed = true
            onExitConfirmClick(onButton, dlg, v)
        }
        // The cancel button dismisses the dialog, which runs onDismiss.
        dlg.setClickListener(R.id.bingo_btn_cancel) { v ->
            onExitCancelClick(onDismiss, dlg, v)
        }
        val mainLayout = dlg.getView(R.id.bingo_layout_main) as RoundedConstraintLayout
        mainLayout.setCornerRadii(cornerRadius, cornerRadius, cornerRadius, cornerRadius)
    }

    /**
     * 显示隐私政策对话框
     * @param activity 关联Activity
     * @param privacy 隐私政策模型
     * @param onCancel 不同意按钮点击回调
     * @param onConfirm 同意按钮点击回调
     */
    fun showPrivacyDialog(
        activity: Activity,
        privacy: PrivacyModel,
        onCancel: (() -> Unit)?,
        onConfirm: (() -> Unit)?
    ) {
        // The privacy dialog always uses its own ratios, and callers cannot pass others.
        val params = createPrivacyDialogParams()
        val cornerRadius = dpToPx(8.0f)
        val request = DialogRequest("privacy_dialog", 0, params) { dlg ->
            setupPrivacyDialog(privacy, cornerRadius, onCancel, onConfirm, dlg)
        }
        DialogController.instance.show(request, activity = activity)
    }

    /**
     * 配置隐私政策对话框
     */
    private fun setupPrivacyDialog(
        privacyModel: PrivacyModel,
        cornerRadius: Float,
        onCancel: (() -> Unit)?,
        onConfirm: (() -> Unit)?,
        dlg: CustomDialog
    ) {
        dlg.setContentLayout(R.layout.layout_bingo_privacy)
        val window = dlg.getWindow()
        if (window != null) {
            window.setGravity(Gravity.CENTER)
        }
        // Neither back presses nor outside taps close this dialog, and no dismiss callback is
        // registered. The agree and disagree buttons are the only ways out.
        dlg.setCancelable(false)
        dlg.setCanceledOnTouchOutside(false)
        // All four texts come from the model, including both button labels.
        dlg.setText(R.id.bingo_btn_agree, privacyModel.positiveMsg)
        dlg.setText(R.id.bingo_btn_disagree, privacyModel.negativeMsg)
        dlg.setText(R.id.bingo_tv_title, privacyModel.title)
        dlg.setText(R.id.bingo_tv_msg, privacyModel.content)
        // Each privacy button has its own throttle key. Throttling one button does not block the
        // other.
        dlg.setClickListener(R.id.bingo_btn_disagree) { v ->
            onPrivacyDisagreeClick(onCancel, dlg, v)
        }
        dlg.setClickListener(R.id.bingo_btn_agree) { v ->
            onPrivacyAgreeClick(onConfirm, dlg, v)
        }
        val mainLayout = dlg.getView(R.id.bingo_layout_main) as RoundedConstraintLayout
        mainLayout.setCornerRadii(cornerRadius, cornerRadius, cornerRadius, cornerRadius)
    }

    /**
     * 显示支付查询对话框
     * @param activity FragmentActivity
     * @param msg 查询失败信息
     * @param orderNumber 订单号
     * @param onPositive 重试按钮点击回调
     * @param onNeutral 取消支付按钮点击回调
     * @param onNegative 联系客服按钮点击回调
     */
    fun showPayQueryDialog(
        activity: FragmentActivity,
        errCode: Int,
        msg: String,
        orderNumber: String,
        onPositive: (() -> Unit)?,
        onNeutral: (() -> Unit)?,
        onNegative: (() -> Unit)?
    ) {
        // The payment-query dialog always uses the fixed pay-query ratios.
        val params = createPayQueryDialogParams()
        val cornerRadius = dpToPx(8.0f)
        val request = DialogRequest("pay_query_dialog", 0, params) { dlg ->
            setupPayQueryDialog(activity, orderNumber, msg, cornerRadius, onNegative, onNeutral, onPositive, dlg)
        }
        DialogController.instance.show(request, activity = activity)
    }

    /**
     * 配置支付查询对话框
     */
    private fun setupPayQueryDialog(
        activity: FragmentActivity,
        orderNo: String,
        errMsg: String,
        cornerRadius: Float,
        onNegative: (() -> Unit)?,
        onNeutral: (() -> Unit)?,
        onPositive: (() -> Unit)?,
        dlg: CustomDialog
    ) {
        dlg.setContentLayout(R.layout.layout_bingo_query_pay)
        val window = dlg.getWindow()
        if (window != null) {
            window.setGravity(Gravity.CENTER)
        }
        // This dialog is not cancelable. Only the cancel-pay and retry buttons close it.
        dlg.setCancelable(false)
        dlg.setCanceledOnTouchOutside(false)
        // The order number and the error message are inserted into format strings from resources
        // before being shown.
        val orderNumber = activity.getString(R.string.text_bingo_pay_order_number, orderNo)
        val failInfo = activity.getString(R.string.text_bingo_pay_query_failed, errMsg)
        dlg.setText(R.id.tv_order_number, orderNumber)
        dlg.setText(R.id.tv_query_fail_info, failInfo)
        // The contact-service button never dismisses, so the user can return to retry or cancel
        // afterwards.
        dlg.setClickListener(R.id.tv_contact_service) { v ->
            onContactServiceClick(onNegative, v)
        }
        dlg.setClickListener(R.id.bingo_btn_cancel_pay) { v ->
            onCancelPayClick(onNeutral, dlg, v)
        }
        dlg.setClickListener(R.id.bingo_btn_retry) { v ->
            onRetryPayClick(onPositive, dlg, v)
        }
        val mainLayout = dlg.getView(R.id.bingo_layout_main) as RoundedConstraintLayout
        mainLayout.setCornerRadii(cornerRadius, cornerRadius, cornerRadius, cornerRadius)
    }

    // 创建消息对话框参数
    private fun createMessageDialogParams(): ScreenRatio {
        // showCustomDialog falls back to this set when it gets no params. The privacy set has the
        // same landscape pair but uses 0.8 for both portrait values.
        return ScreenRatio().apply {
            landscapePrimaryRatio = 0.66f
            landscapeSecondaryRatio = 1.25f
            portraitPrimaryRatio = 0.66f
            portraitSecondaryRatio = 0.8f
        }
    }

    // 创建提示对话框参数
    private fun createTipsDialogParams(): ScreenRatio {
        // Only showUserCenterDialog falls back to this set. showCustomDialog uses
        // createMessageDialogParams instead.
        return ScreenRatio().apply {
            landscapePrimaryRatio = 0.66f
            landscapeSecondaryRatio = 1.45f
            portraitPrimaryRatio = 0.8f
            portraitSecondaryRatio = 0.65f
        }
    }

    // 创建退出对话框参数
    private fun createExitDialogParams(): ScreenRatio {
        // This is the fallback for showExitDialog. It has the smallest landscape first value, 0.5,
        // and equal portrait values.
        return ScreenRatio().apply {
            landscapePrimaryRatio = 0.5f
            landscapeSecondaryRatio = 1.5f
            portraitPrimaryRatio = 0.7f
            portraitSecondaryRatio = 0.7f
        }
    }

    // 创建隐私对话框参数
    private fun createPrivacyDialogParams(): ScreenRatio {
        // showPrivacyDialog always uses this set.
        return ScreenRatio().apply {
            landscapePrimaryRatio = 0.66f
            landscapeSecondaryRatio = 1.25f
            portraitPrimaryRatio = 0.8f
            portraitSecondaryRatio = 0.8f
        }
    }

    // 创建支付查询对话框参数
    private fun createPayQueryDialogParams(): ScreenRatio {
        // showPayQueryDialog always uses this set. It differs from the privacy set only in the
        // landscape second value, 1.3 instead of 1.25.
        return ScreenRatio().apply {
            landscapePrimaryRatio = 0.66f
            landscapeSecondaryRatio = 1.3f
            portraitPrimaryRatio = 0.8f
            portraitSecondaryRatio = 0.8f
        }
    }

    // 退出确认按钮点击处理
    private fun onExitConfirmClick(onButton: (() -> Unit)?, dlg: CustomDialog, v: View) {
        // The callback runs first, so it executes while the exit dialog is still showing.
        onButton?.invoke()
        dlg.dismiss()
    }

    // 退出取消按钮点击处理
    private fun onExitCancelClick(onDismiss: (() -> Unit)?, dlg: CustomDialog, v: View) {
        dlg.dismiss()
    }

    // 隐私不同意按钮点击处理
    private fun onPrivacyDisagreeClick(onCancel: (() -> Unit)?, dlg: CustomDialog, v: View) {
        // A throttled tap returns before the callback and leaves the dialog open.
        if (ThrottleUtils.isThrottled("privacy_deny")) return
        onCancel?.invoke()
        dlg.dismiss()
    }

    // 隐私同意按钮点击处理
    private fun onPrivacyAgreeClick(onConfirm: (() -> Unit)?, dlg: CustomDialog, v: View) {
        // This uses the key "privacy_agree", so a quick agree right after a disagree is not
        // blocked by the other button's key.
        if (ThrottleUtils.isThrottled("privacy_agree")) return
        onConfirm?.invoke()
        dlg.dismiss()
    }

    // 联系客服按钮点击处理
    private fun onContactServiceClick(onNegative: (() -> Unit)?, v: View) {
        // This tap is throttled like the others, but it only forwards the callback and never
        // closes the dialog.
        if (ThrottleUtils.isThrottled("contact_service")) return
        onNegative?.invoke()
    }

    // 取消支付按钮点击处理
    private fun onCancelPayClick(onNeutral: (() -> Unit)?, dlg: CustomDialog, v: View) {
        // A throttled tap leaves the payment dialog open and skips onNeutral.
        if (ThrottleUtils.isThrottled("cancel_pay")) return
        onNeutral?.invoke()
        dlg.dismiss()
    }

    // 重试支付按钮点击处理
    private fun onRetryPayClick(onPositive: (() -> Unit)?, dlg: CustomDialog, v: View) {
        // The retry callback runs before the dialog closes, so a new query starts while this
        // dialog is still up.
        if (ThrottleUtils.isThrottled("retry_query_pay")) return
        onPositive?.invoke()
        dlg.dismiss()
    }

    // 用户中心退出登录点击处理
    private fun onLogoutClick(activity: FragmentActivity, dlg: CustomDialog, v: View) {
        // The user center closes only after logout has been requested with the activity and true.
        BingoSdkCore.getInstance().logout(activity, true)
        dlg.dismiss()
    }

    // 用户中心关闭按钮点击处理
    private fun onDismissClick(dlg: CustomDialog, v: View) {
        dlg.dismiss()
    }

    // 浮动窗口项点击处理
    private fun onFloatWindowItemClick(onItemClick: (Int, FloatWindowModel) -> Unit, dlg: CustomDialog, pos: Int, item: FloatWindowModel) {
        // The caller receives the tapped position and item before the user center closes.
        onItemClick(pos, item)
        dlg.dismiss()
    }

    // 提示对话框按钮点击处理
    private fun onTipsButtonClick(onButton: (() -> Unit)?, cancelable: Boolean, dlg: CustomDialog, v: View) {
        onButton?.invoke()
        // Non-cancelable tips dialogs, such as the forced-offline and forced-update ones, stay
        // open after their button is pressed. Closing them is left to the callback.
        if (cancelable) dlg.dismiss()
    }
}
