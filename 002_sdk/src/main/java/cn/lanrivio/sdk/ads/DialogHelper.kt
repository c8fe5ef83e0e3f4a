/*
 * Builds and shows the SDK's dialogs: progress, tips, user center, exit, privacy and payment
 * query. Every show method packs a tag, a DialogStyle and a setup lambda into a DialogRequest and
 * hands it to the shared DialogManager.instance. The lambda configures the CustomDialog it
 * receives: content layout, texts, cancel rules and click handlers. Default styles come from the
 * private builders at the end, each returning a new DialogStyle. Every dialog except the progress
 * one rounds all four corners of bingo_layout_main with the same 8dp-based radius.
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
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.lanrivio.sdk.BingoSdkCore
import cn.lanrivio.sdk.R
import cn.lanrivio.sdk.dialog.DialogManager
import cn.lanrivio.sdk.dialog.DialogRequest
import cn.lanrivio.sdk.dialog.DialogStyle
import cn.lanrivio.sdk.widget.CustomDialog
import cn.lanrivio.sdk.adapter.FloatWindowAdapter
import cn.lanrivio.sdk.display.DisplayUtils
import cn.lanrivio.sdk.context.ContextProvider
import cn.lanrivio.sdk.model.FloatWindowModel
import cn.lanrivio.sdk.model.PrivacyModel
import cn.lanrivio.sdk.model.UserModel
import cn.lanrivio.sdk.util.LogHelper
import cn.lanrivio.sdk.util.ThrottleUtils
import cn.lanrivio.sdk.view.HtmlTextView
import cn.lanrivio.sdk.view.RoundedConstraintLayout

object DialogHelper {
    /**
     * Logs the orientation from ContextProvider.current, then asks DialogManager's current dialog
     * to update its orientation. If currentDialog() is null, or updateOrientation yields null, the
     * run block only logs and nothing else happens.
     */
    fun dismissCurrentDialog(){
        LogHelper.i("DialogHelper: updateOrientation: "+ContextProvider.current.orientationInfo())
        DialogManager.instance.currentDialog()?.updateOrientation()?: run{
            LogHelper.i("Current dialog not found")
        }
    }
    fun attachToActivity(activity: Activity) {
        DialogManager.instance.attach(activity)
    }

    fun dismissAll() {
        DialogManager.instance.dismissAll()
    }

    fun showProgressDialog(
        message: String,
        cancelable: Boolean = true,
        activity: Activity? = null,
        onCancel: (() -> Unit)? = null
    ): CustomDialog? {
        // Computed once, outside the setup lambda, so that an empty message hides the text view
        // instead of leaving a blank line in the loader.
        val msgVisibility = if (TextUtils.isEmpty(message)) View.GONE else View.VISIBLE
        val style = DialogStyle.default()
        val request = DialogRequest("progress_dialog", 0, style) { dialog ->
            dialog.setContentLayout(R.layout.layout_bingo_loading)
            dialog.setText(R.id.bingo_tv_msg, message)
            dialog.setVisibility(R.id.bingo_tv_msg, msgVisibility)
            dialog.setCancelable(cancelable)
            dialog.onCancel = { onCancel?.invoke() }
            dialog.setCanceledOnTouchOutside(false)
            // The transparent background and the cleared dim flag mean only the loading layout is
            // drawn, and the screen behind it is not darkened.
            dialog.window?.apply {
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                setGravity(Gravity.CENTER)
                clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            }
        }
        // Returns whatever DialogManager.show yields, so callers can keep a handle to dismiss the
        // loader later. The result is nullable and must be null-checked.
        return DialogManager.instance.show(request, activity = activity)
    }

    fun showTipsDialog(
        message: String,
        title: String? = null,
        button: String? = null,
        cancelable: Boolean = true,
        cancelOnTouchOutside: Boolean = false,
        activity: Activity? = null,
        htmlEnabled: Boolean = false,
        style: DialogStyle? = null,
        gravity: Int = Gravity.CENTER,
        onCancel: (() -> Unit?)? = null,
        onKnown: (() -> Unit)? = null,
    ): CustomDialog? {
        // An empty message shows nothing and returns null, before any style or request is built.
        if (TextUtils.isEmpty(message)) {
            return null
        }
        // A caller-supplied style wins. Otherwise a fresh default tips style is used, so changing
        // one call's style never affects another call.
        val used_style = style?: defaultTipsStyle()
        val radius = DisplayUtils.dp(8f)
        val request = DialogRequest("tips_dialog", 0, used_style) { dialog ->
            dialog.setContentLayout(R.layout.layout_bingo_tips)
            dialog.window?.apply { setGravity(gravity) }
            dialog.setCancelable(cancelable)
            dialog.onCancel = { onCancel?.invoke() }
            dialog.setCanceledOnTouchOutside(cancelOnTouchOutside)
            dialog.setText(R.id.bingo_tv_msg, message)
            // A null title hides the title view. Any non-null title, even an empty one, is set and
            // made visible.
            when (title) {
                null -> {
                    dialog.setVisibility(R.id.bingo_tv_title, View.GONE)
                }
                else -> {
                    dialog.setText(R.id.bingo_tv_title, title)
                    // hide the title again when it could not be made visible
                    dialog.setVisibility(R.id.bingo_tv_title, View.VISIBLE)
                    ?: dialog.setVisibility(R.id.bingo_tv_title, View.GONE)
                }
            }
            dialog.getView<HtmlTextView>(R.id.bingo_tv_msg).setHtmlEnabled(htmlEnabled)
            // With a null button the layout's own text for bingo_btn_known stays unchanged.
            when (button) {
                null -> {}
                else -> {
                    dialog.setText(R.id.bingo_btn_known, button)
                }
            }
            // onKnown runs on every tap, but the dialog closes only when cancelable is true. A
            // non-cancelable tips dialog therefore stays open until the caller dismisses it, for
            // example through dismissAll.
            dialog.setOnClick(R.id.bingo_btn_known) {
                onKnown?.invoke()
                if (cancelable) {
                    dialog.dismiss()
                }
            }
            dialog.getView<RoundedConstraintLayout>(R.id.bingo_layout_main).
            setCornerRadius(radius, radius, radius, radius)
        }
        return DialogManager.instance.show(request, activity = activity)
    }

    fun showUserCenterDialog(
        activity: AppCompatActivity,
        user: UserModel,
        floatWindowList: MutableList<FloatWindowModel>,
        onItemClick: ((position:Int, FloatWindowModel) -> Unit?),
        cancelable: Boolean = true,
        style: DialogStyle? = null,
        gravity: Int = Gravity.CENTER,
        onCancel: (() -> Unit?)? = null,
    ) {
        // Falls back to userCenterStyle when no style is given, the same way showTipsDialog does.
        val used_style = style?: userCenterStyle()
        val radius = DisplayUtils.dp(8f)
        val request = DialogRequest("tips_dialog", 0, used_style) { dialog ->
            dialog.setContentLayout(R.layout.layout_bingo_user_center)
            dialog.window?.apply { setGravity(gravity) }
            dialog.setCancelable(cancelable)
            dialog.onCancel = { onCancel?.invoke() }
            dialog.setCanceledOnTouchOutside(false)
            dialog.getView<RoundedConstraintLayout>(R.id.bingo_layout_main).
            setCornerRadius(radius, radius, radius, radius)
            val recyclerView = dialog.getView<RecyclerView>(R.id.recycler_float_window)
            val nameView = dialog.getView<TextView>(R.id.tv_user_name)
            val changeAccountView = dialog.getView<HtmlTextView>(R.id.tv_change_account)
            changeAccountView.text = activity.getString(R.string.text_bingo_change_account)
            // Switching account calls logout on the SDK core with true and then closes the dialog.
            // The logout call comes first, so it runs even though the dialog goes away.
            changeAccountView.setOnClickListener {
                BingoSdkCore.getInstance().logout(activity, true)
                dialog.dismiss()
            }
            dialog.getView<View>(R.id.bingo_iv_close).setOnClickListener {
                dialog.dismiss()
            }
            nameView.text = user.nickName
            // Three columns laid out vertically. For example, seven floatWindowList entries fill
            // three rows of 3, 3 and 1 items.
            val layoutManager = GridLayoutManager(activity, 3, GridLayoutManager.VERTICAL, false)
            // Each item tap forwards the position and model to onItemClick, ignores its return
            // value, and then closes the dialog, so only one item can be picked per showing.
            val adapter = FloatWindowAdapter(activity, floatWindowList) { position, model ->
                onItemClick(position, model)
                dialog.dismiss()
            }
            recyclerView.layoutManager = layoutManager
            recyclerView.adapter = adapter
        }
        // Unlike the progress and tips dialogs, no handle is returned here; the caller can only
        // close it through the dialog's own buttons or dismissAll.
        DialogManager.instance.show(request, activity = activity)
    }

    fun showExitDialog(
        activity: Activity,
        style: DialogStyle? = null,
        onCancel: (() -> Unit)? = null,
        onConfirm: (() -> Unit)? = null
    ) {
        // Read from the activity's current configuration when the method is called.
        val orientation = activity.resources.configuration.orientation
        val used_style = style?: exitStyle()
        val radius = DisplayUtils.dp(8f)
        val request = DialogRequest("exit_dialog", 0, used_style) { dialog ->
            dialog.setContentLayout(R.layout.layout_bingo_exit)
            dialog.window?.apply { setGravity(Gravity.CENTER) }
            // The back key may cancel this dialog and route to onCancel through dialog.onCancel,
            // but touching outside it does not.
            dialog.setCancelable(true)
            dialog.onCancel = { onCancel?.invoke() }
            dialog.setCanceledOnTouchOutside(false)
            // The confirm button runs onConfirm before dismissing, so the callback sees the dialog
            // still open.
            dialog.setOnClick(R.id.bingo_btn_confirm) {
                onConfirm?.invoke()
                dialog.dismiss()
            }
            // The cancel button calls onCancel directly, the same callback that is wired to
            // dialog.onCancel.
            dialog.setOnClick(R.id.bingo_btn_cancel) {
                onCancel?.invoke()
                dialog.dismiss()
            }
            dialog.getView<RoundedConstraintLayout>(R.id.bingo_layout_main).
            setCornerRadius(radius, radius, radius, radius)
        }
        DialogManager.instance.show(request, activity = activity)
    }

    fun showPrivacyDialog(
        activity: Activity,
        privacy: PrivacyModel,
        onDeny: (() -> Unit)?,
        onAgree: (() -> Unit)?
    ) {
        val style = privacyStyle()
        val radius = DisplayUtils.dp(8f)
        val request = DialogRequest("privacy_dialog", 0, style) { dialog ->
            dialog.setContentLayout(R.layout.layout_bingo_privacy)
            dialog.window?.apply { setGravity(Gravity.CENTER) }
            // Neither back nor an outside touch closes the privacy dialog, so the user must tap
            // agree or disagree.
            dialog.setCancelable(false)
            dialog.setCanceledOnTouchOutside(false)
            dialog.setText(R.id.bingo_btn_agree, privacy.positiveMsg)
            dialog.setText(R.id.bingo_btn_disagree, privacy.negativeMsg)
            dialog.setText(R.id.bingo_tv_title, privacy.title)
            dialog.setText(R.id.bingo_tv_msg, privacy.content)
            dialog.setOnClick(R.id.bingo_btn_disagree) {
                // Deny and agree use separate throttle keys. A throttled tap returns early,
                // skipping both the callback and the dismiss, so rapid repeat taps cannot fire
                // onDeny or onAgree twice.
                if(ThrottleUtils.isThrottled("privacy_deny")) return@setOnClick
                onDeny?.invoke()
                dialog.dismiss()
            }
            dialog.setOnClick(R.id.bingo_btn_agree) {
                if(ThrottleUtils.isThrottled("privacy_agree")) return@setOnClick
                onAgree?.invoke()
                dialog.dismiss()
            }
            dialog.getView<RoundedConstraintLayout>(R.id.bingo_layout_main).
            setCornerRadius(radius, radius, radius, radius)
        }
        DialogManager.instance.show(request, activity = activity)
    }

    fun showPayQueryDialog(
        activity: AppCompatActivity,
        @Suppress("UNUSED_PARAMETER")
        code: Int,
        msg: String,
        orderNumber: String,
        onRetry: (() -> Unit)?,
        onCancelPay: (() -> Unit)?,
        onContact: (() -> Unit)?
    ) {
        val style = payQueryStyle()
        val radius = DisplayUtils.dp(8f)
        val request = DialogRequest("pay_query_dialog", 0, style) { dialog ->
            dialog.setContentLayout(R.layout.layout_bingo_query_pay)
            dialog.window?.apply { setGravity(Gravity.CENTER) }
            dialog.setCancelable(false)
            dialog.setCanceledOnTouchOutside(false)
            // Both lines are formatted string resources: the order number and the failure message
            // are inserted into their templates.
            dialog.setText(R.id.tv_order_number,activity.getString(R.string.text_bingo_pay_order_number,orderNumber))
            dialog.setText(R.id.tv_query_fail_info,activity.getString(R.string.text_bingo_pay_query_failed,msg))
            // Contacting service does not dismiss, so after it the user can still choose retry or
            // cancel pay.
            dialog.setOnClick(R.id.tv_contact_service) {
                if(ThrottleUtils.isThrottled("contact_service")) return@setOnClick
                onContact?.invoke() }
            dialog.setOnClick(R.id.bingo_btn_cancel_pay) {
                if(ThrottleUtils.isThrottled("cancel_pay")) return@setOnClick
                onCancelPay?.invoke()
                dialog.dismiss()
            }
            // Retry closes this dialog before the caller's retry logic can show a new one, because
            // dismiss runs right after onRetry returns.
            dialog.setOnClick(R.id.bingo_btn_retry) {
                if(ThrottleUtils.isThrottled("retry_query_pay")) return@setOnClick
                onRetry?.invoke()
                dialog.dismiss()
            }
            dialog.getView<RoundedConstraintLayout>(R.id.bingo_layout_main).
            setCornerRadius(radius, radius, radius, radius)
        }
        DialogManager.instance.show(request, activity = activity)
    }

    /**
     * Each builder returns a new instance, so a caller that mutates a returned style cannot change
     * later dialogs. Tips and privacy share width and height ratios and differ only in
     * marginRatio.
     */
    private fun defaultTipsStyle(): DialogStyle {
        return DialogStyle().apply {
            widthRatio = 0.66f
            heightRatio = 1.25f
            marginRatio = 0.66f
            textRatio = 0.8f
        }
    }

    private fun userCenterStyle(): DialogStyle {
        return DialogStyle().apply {
            widthRatio = 0.66f
            heightRatio = 1.45f
            marginRatio = 0.8f
            textRatio = 0.65f
        }
    }

    /**
     * The exit style has the smallest widthRatio, 0.5 against 0.66 elsewhere, and the largest
     * heightRatio, 1.5.
     */
    private fun exitStyle(): DialogStyle {
        return DialogStyle().apply {
            widthRatio = 0.5f
            heightRatio = 1.5f
            marginRatio = 0.7f
            textRatio = 0.7f
        }
    }

    private fun privacyStyle(): DialogStyle {
        return DialogStyle().apply {
            widthRatio = 0.66f
            heightRatio = 1.25f
            marginRatio = 0.8f
            textRatio = 0.8f
        }
    }

    /**
     * Identical to privacyStyle except for heightRatio, which is 1.3 instead of 1.25.
     */
    private fun payQueryStyle(): DialogStyle {
        return DialogStyle().apply {
            widthRatio = 0.66f
            heightRatio = 1.3f
            marginRatio = 0.8f
            textRatio = 0.8f
        }
    }

}
