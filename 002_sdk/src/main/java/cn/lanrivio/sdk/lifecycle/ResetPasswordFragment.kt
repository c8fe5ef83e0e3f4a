/*
 * A screen that resets an account password by email in two steps: sending a verification code,
 * then submitting the code with a new password. Button listeners set up in initViews call sendCode
 * or resetPassword, which each run an AccountApi call on the IO dispatcher inside lifecycleScope
 * and handle the ApiResult back on the main thread. A successful code send records an expiry for
 * the send_email_code scene in the shared countdown manager and restarts startCountdown. A
 * successful reset clears the stored password for that user and pops back. Closing the screen, or
 * pressing back with an empty back stack, finishes the activity and reports a cancel to the host
 * app's login callback.
 */
package cn.lanrivio.sdk.lifecycle

import android.os.Bundle
import android.text.InputType
import android.text.TextUtils
import android.view.Surface
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.graphics.Insets
import androidx.lifecycle.lifecycleScope
import cn.lanrivio.sdk.R
import cn.lanrivio.sdk.ads.DialogHelper
import cn.lanrivio.sdk.ads.ExpiryTracker
import cn.lanrivio.sdk.ads.UserSessionManager
import cn.lanrivio.sdk.account.AccountApi
import cn.lanrivio.sdk.bind.BaseFragment
import cn.lanrivio.sdk.network.ApiResult
import cn.lanrivio.sdk.session2.ContextProvider
import cn.lanrivio.sdk.util.DeviceUtil
import cn.lanrivio.sdk.util.LogHelper
import cn.lanrivio.sdk.util.ThrottleUtils
import cn.lanrivio.sdk.util2.disable
import cn.lanrivio.sdk.util2.dpToPx
import cn.lanrivio.sdk.util2.enable
import cn.lanrivio.sdk.view.RoundedConstraintLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Runs the shared countdown in the fragment's lifecycleScope, handing it this fragment. It is
 * called once when the view is created and again after every successful code send, so the expiry
 * state lives in the manager rather than in the fragment.
 */
private fun ResetPasswordFragment.startCountdown() {
    LogHelper.i("ResetPasswordFragment startCountdown")
    val countDown = ContextProvider.sessionState.expiryTracker
    lifecycleScope.launch {
        countDown.runCountdown(this@startCountdown)
    }
}

/**
 * Once a second shows the seconds left on the send-code button and keeps it disabled; when none
 * remain, restores the label, enables the button and returns.
 */
internal suspend fun ExpiryTracker.runCountdown(fragment: ResetPasswordFragment) {
    while (currentCoroutineContext().isActive) {
        // Truncating division: 60300 ms reads as 60, anything under 1000 ms as 0.
        val remainingSec = getRemaining(fragment.sendCodeScene) / 1000
        if (remainingSec > 0) {
            fragment.btnSendCode.text =
                fragment.requireContext().getString(R.string.text_bingo_resend_code_interval, remainingSec)
            fragment.btnSendCode.disable()
            delay(1000)
        } else {
            fragment.btnSendCode.text = fragment.requireContext().getString(R.string.text_bingo_get_mobile_code)
            fragment.btnSendCode.enable()
            break
        }
    }
}
/**
 * Created by Factory.newInstance; the no-argument constructor is the one the fragment manager
 * uses when it restores the screen.
 */
class ResetPasswordFragment(args: Bundle? = null) : BaseFragment(args) {

        /**
         * These lateinit views are assigned in initViews, so touching them before onViewCreated
         * throws UninitializedPropertyAccessException.
         */
        private lateinit var etEmail: EditText
        private lateinit var etVerificationCode: EditText
        private lateinit var etPassword: EditText
        private lateinit var etConfirmPassword: EditText
        internal lateinit var btnSendCode: Button
        /**
         * Nullable so that onDestroyView can release it; applyInsets uses safe calls and does
         * nothing once it is null.
         */
        private var layoutMain: RoundedConstraintLayout? = null
        /**
         * Scene key under which the code-send expiry is stored in the countdown manager.
         */
        internal val sendCodeScene = "send_email_code"
        /**
         * AccountApi is built lazily, on the first send or reset request.
         */
        private val repository: AccountApi by lazy { createRepository() }

        private fun createRepository(): AccountApi {
            return AccountApi()
        }

    override val layoutId: Int
        get() = R.layout.fragment_bingo_reset_password

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews(view)
        startCountdown()
    }

    private fun initViews(view: View) {
            layoutMain = view.findViewById(R.id.bingo_layout_main)
            val radius = 8F.dpToPx();
            layoutMain?.setCornerRadii(radius, radius, radius, radius)

            etEmail = view.findViewById(R.id.bingo_et_account)
            etVerificationCode = view.findViewById(R.id.bingo_et__code)
            etPassword = view.findViewById(R.id.bingo_et_password)
            etConfirmPassword = view.findViewById(R.id.bingo_et_confirm_password)
            view.findViewById<ImageView>(R.id.bingo_iv_show_pwd).setOnClickListener {
                togglePasswordVisibility(etPassword)
            }
            view.findViewById<ImageView>(R.id.bingo_iv_confirm_show_pwd).setOnClickListener {
                togglePasswordVisibility(etConfirmPassword)
            }
            view.findViewById<Button>(R.id.bingo_btn_reset).setOnClickListener {
                // The reset and send buttons use separate throttle keys, so a tap on one does not
                // block the other.
                if (ThrottleUtils.isThrottled("reset_password")) return@setOnClickListener
                resetPassword()
            }
            btnSendCode = view.findViewById<Button>(R.id.bingo_btn_send_code)
            btnSendCode.setOnClickListener {
                if (ThrottleUtils.isThrottled("send_code")) return@setOnClickListener
                sendCode()
            }
            view.findViewById<AppCompatImageView>(R.id.bingo_iv_back).setOnClickListener {
                // With at least one back-stack entry, the listener pops back; with none, there is
                // nowhere to return to, so the whole login flow is cancelled.
                if (requireActivity().supportFragmentManager.backStackEntryCount > 0) {
                    listener?.popBackStack()
                } else {
                    onCancelLogin()
                }
            }

            view.findViewById<AppCompatImageView>(R.id.bingo_iv_close).setOnClickListener {
                onCancelLogin()
            }
        }

        private fun togglePasswordVisibility(editText: EditText) {
            // The check is exact equality, so any other input type, including the starting one,
            // turns visibility on with the first tap; the next tap restores class text with the
            // password variation.
            if (editText.inputType == (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)) {
                editText.inputType = (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
            } else {
                editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            }
            // 将光标移动到文本末尾
            editText.setSelection(editText.text.length)
        }

        private fun sendCode() {
            val email = etEmail.text.toString()
            if (TextUtils.isEmpty(email)) {
                Toast.makeText(requireActivity(), getString(R.string.text_bingo_email_empty), Toast.LENGTH_SHORT).show()
                etEmail.requestFocus()
                return
            }
            // requireActivity is called inside the IO block as well, so the fragment must still be
            // attached when the request starts.
            lifecycleScope.launch { // 使用基类的协程作用域，生命周期安全
                val result = withContext(Dispatchers.IO) { repository.sendResetPasswordCode(requireActivity(),email) }
                when (result) {
                    is ApiResult.Success -> {
                        Toast.makeText(requireActivity(), getString(R.string.text_bingo_code_sent), Toast.LENGTH_SHORT).show()
                        // 60300L is passed as the expiry for the send_email_code scene, and
                        // startCountdown then runs the countdown against it.
                        ContextProvider.sessionState.expiryTracker.setExpiry(sendCodeScene, 60300L)
                        startCountdown()
                    }
                    is ApiResult.Failure -> {
                        // On failure the server message result.msg is formatted into the string
                        // resource and shown in a dialog instead of a toast.
                        DialogHelper.showCustomDialog(message = getString(R.string.text_bingo_send_code_failed, result.msg), activity = requireActivity())
                    }
                    is ApiResult.Special -> LogHelper.i("Send code special result: ${result.code}, ${result.msg}")
                }
            }
        }

        /**
         * Checks run in a fixed order: code, password, password length, confirmation, then match.
         * The first failure shows a toast, moves focus to the field at fault and stops. For
         * example, a code with password "12345" fails the length check and never reaches the
         * network.
         */
        private fun resetPassword() {
            val code = etVerificationCode.text.toString()
            if (TextUtils.isEmpty(code)) {
                Toast.makeText(
                    requireActivity(),
                    getString(R.string.text_bingo_code_empty),
                    Toast.LENGTH_SHORT
                ).show()
                etVerificationCode.requestFocus()
                return
            }
            val password = etPassword.text.toString()
            if (TextUtils.isEmpty(password)) {
                Toast.makeText(
                    requireActivity(),
                    getString(R.string.text_bingo_password_empty),
                    Toast.LENGTH_SHORT
                ).show()
                etPassword.requestFocus()
                return
            }
            // The rule is a length of at least 6; for example "abcdef" passes, and the
            // confirmation must then equal it exactly.
            if (password.length < 6) {
                Toast.makeText(
                    requireActivity(),
                    getString(R.string.text_bingo_password_too_short),
                    Toast.LENGTH_SHORT
                ).show()
                etPassword.requestFocus()
                return
            }
            val confirmPassword = etConfirmPassword.text.toString()
            if (TextUtils.isEmpty(confirmPassword)) {
                Toast.makeText(
                    requireActivity(),
                    getString(R.string.text_bingo_confirm_password_empty),
                    Toast.LENGTH_SHORT
                ).show()
                etConfirmPassword.requestFocus()
                return
            }
            if (password != confirmPassword) {
                Toast.makeText(
                    requireActivity(),
                    getString(R.string.text_bingo_password_difference),
                    Toast.LENGTH_SHORT
                ).show()
                etConfirmPassword.requestFocus()
                return
            }
            lifecycleScope.launch { // 使用基类的协程作用域，生命周期安全
                // The email is read from its field at the moment the request is built, together
                // with the already validated code and password.
                val result = withContext(Dispatchers.IO) { repository.resetPasswordByEmail(requireActivity(),etEmail.text.toString(), code, password) }
                when (result) {
                    is ApiResult.Success -> {
                        Toast.makeText(requireActivity(), getString(R.string.text_bingo_password_reset_success), Toast.LENGTH_SHORT).show()
                        //更新账号列表
                        UserSessionManager().clearUserPassword(result.data.userName)
                        // 延迟 500ms 后在主线程返回上一级
                        delay(500L)
                        // 回到上一个fragment
                        listener?.popBackStack()
                    }
                    is ApiResult.Failure -> {
                        // A failed reset keeps the user on this screen with all fields intact, so
                        // they can correct the input and retry.
                        Toast.makeText(requireActivity(), getString(R.string.text_bingo_password_reset_failed, result.msg), Toast.LENGTH_SHORT).show()
                    }
                    is ApiResult.Special -> LogHelper.i("Reset password special result: ${result.code}, ${result.msg}")
                }
            }

        }

        /**
         * The activity is finished first, and then the host app's login callback, if one is
         * registered, receives code 1 with the localized cancel message.
         */
        private fun onCancelLogin() {
            requireActivity().finish()
            val msg = requireContext().getString(R.string.text_bingo_login_cancel)
            //返回给调用APP
            ContextProvider.callback?.onLoginFinished(1, msg)
        }

        /**
         * Landscape at ROTATION_90 on a device with a notch gets a special layout. The top inset
         * is used as both the left and top padding, and insets.left is used as the right padding.
         * For example, insets top=80, left=0, bottom=0 give padding (80, 80, 0, 0). Every other
         * case applies the insets unchanged.
         */
        override fun applyWindowInsets(insets: Insets, isLandscape: Boolean, rotation: Int) {
            val hasNotch = DeviceUtil.hasNotch(requireActivity())
            if (isLandscape && rotation == Surface.ROTATION_90 && hasNotch) {
                val topInset = insets.top
                layoutMain?.setPadding(
                    topInset,
                    topInset,
                    insets.left,
                    insets.bottom
                )
            } else {
                layoutMain?.setPadding(insets.left, insets.top, insets.right, insets.bottom)
            }
        }

        override fun onDestroyView() {
            // 清理视图引用，防止内存泄漏
            layoutMain = null
            super.onDestroyView()
        }

        companion object Factory {
            /**
             * 创建新实例的静态方法
             */
            fun newInstance(args: Bundle? = null): ResetPasswordFragment {
                // args is passed straight to BaseFragment; when it is omitted, null is passed.
                return ResetPasswordFragment(args)
            }
        }
    }
