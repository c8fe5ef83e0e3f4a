/*
 * Runs a screen for resetting an account password by email, in two steps: first request a
 * verification code, then submit the code with a new password. onViewCreated wires the views and
 * starts a countdown that reads the shared cooldown service. sendCode arms that cooldown under
 * sendCodeKey and restarts the countdown. submitResetPassword validates the fields, calls
 * AccountApi off the main thread, clears the stored password for the returned user and pops back.
 * Because the cooldown lives in ContextProvider rather than in this fragment, a recreated screen
 * resumes the remaining wait.
 */
package cn.lanrivio.sdk.bind

import android.os.Bundle
import android.text.InputType
import android.text.TextUtils
import android.view.Surface
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import androidx.core.graphics.Insets
import androidx.lifecycle.lifecycleScope
import cn.lanrivio.sdk.R
import cn.lanrivio.sdk.account.AccountApi
import cn.lanrivio.sdk.ads.DialogHelper
import cn.lanrivio.sdk.ads.UserSessionManager
import cn.lanrivio.sdk.session2.ContextProvider
import cn.lanrivio.sdk.endpoint.disable
import cn.lanrivio.sdk.endpoint.dpToPx
import cn.lanrivio.sdk.endpoint.enable
import cn.lanrivio.sdk.network.ApiResult
import cn.lanrivio.sdk.util.DeviceUtil
import cn.lanrivio.sdk.util.LogHelper
import cn.lanrivio.sdk.util.ThrottleUtils
import cn.lanrivio.sdk.view.RoundedConstraintLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * create forwards the optional arguments bundle to BaseFragment; the no-argument constructor is
 * the one the fragment manager uses when it restores the screen.
 */
class ResetPasswordFragment(
    arguments: Bundle? = null,
) : BaseFragment(arguments) {
    companion object {
        fun create(arguments: Bundle? = null): ResetPasswordFragment = ResetPasswordFragment(arguments)
    }

    private var mainLayout: RoundedConstraintLayout? = null
    /**
     * The AccountApi is built lazily on first use by sendCode or submitResetPassword, not when the
     * fragment is constructed.
     */
    private val repository by lazy { createRepository() }

    private lateinit var etEmail: EditText
    private lateinit var etCode: EditText
    private lateinit var etPassword: EditText
    private lateinit var etConfirmPassword: EditText
    private lateinit var btnSendCode: Button

    /**
     * This key must match between setCooldown in sendCode and getRemaining in startCountdown, or
     * the button would never see the wait.
     */
    private val sendCodeKey = "send_email_code"

    private fun createRepository(): AccountApi = AccountApi()

    private fun bindViews(view: View) {
        // Rounds all four corners by 8 dp; the layout stays nullable because it is looked up with
        // a safe call and cleared in onDestroyView.
        mainLayout = view.findViewById<RoundedConstraintLayout>(R.id.bingo_layout_main)?.also {
            val radius = dpToPx(8f)
            it.setCornerRadii(radius, radius, radius, radius)
        }
        etEmail = view.findViewById(R.id.bingo_et_account)
        etCode = view.findViewById(R.id.bingo_et__code)
        etPassword = view.findViewById(R.id.bingo_et_password)
        etConfirmPassword = view.findViewById(R.id.bingo_et_confirm_password)

        view.findViewById<ImageView>(R.id.bingo_iv_show_pwd).setOnClickListener {
            togglePasswordVisibility(etPassword)
        }
        view.findViewById<ImageView>(R.id.bingo_iv_confirm_show_pwd).setOnClickListener {
            togglePasswordVisibility(etConfirmPassword)
        }

        view.findViewById<Button>(R.id.bingo_btn_reset).setOnClickListener {
            // Each click returns early whenever ThrottleUtils reports the "reset_password" key as
            // throttled.
            if (ThrottleUtils.isThrottled("reset_password")) return@setOnClickListener
            submitResetPassword()
        }

        btnSendCode = view.findViewById(R.id.bingo_btn_send_code)
        btnSendCode.setOnClickListener {
            if (ThrottleUtils.isThrottled("send_code")) return@setOnClickListener
            sendCode()
        }

        view.findViewById<androidx.appcompat.widget.AppCompatImageView>(R.id.bingo_iv_back).setOnClickListener {
            // With back-stack entries there is an earlier screen to return to; with none, the back
            // arrow acts like close and cancels the login.
            if (requireActivity().supportFragmentManager.backStackEntryCount > 0) {
                listener?.popBackStack()
            } else {
                cancelLogin()
            }
        }
        view.findViewById<androidx.appcompat.widget.AppCompatImageView>(R.id.bingo_iv_close).setOnClickListener {
            cancelLogin()
        }
    }

    /**
     * Launches a lifecycle-bound loop that rechecks the cooldown once per second, showing the
     * seconds left and keeping the button disabled until none remain. It then restores the label,
     * enables the button and stops.
     */
    private fun startCountdown() {
        LogHelper.i("ResetPasswordFragment startCountdown")
        val cooldown = ContextProvider.sessionState.expiryTracker
        lifecycleScope.launch {
            while (isActive) {
                // Milliseconds are divided by 1000 with truncation. 60300 reads as 60, and
                // anything under 1000 reads as 0, which ends the loop at once.
                val remainingSec = cooldown.getRemaining(sendCodeKey) / 1000
                if (remainingSec > 0) {
                    btnSendCode.text = requireContext().getString(
                        R.string.text_bingo_resend_code_interval,
                        remainingSec,
                    )
                    btnSendCode.disable()
                    delay(1000)
                } else {
                    btnSendCode.text = requireContext().getString(
                        R.string.text_bingo_get_mobile_code,
                    )
                    btnSendCode.enable()
                    break
                }
            }
        }
    }

    /**
     * The whole inputType is compared against the visible-password text type. That value is
     * exactly what the else branch sets, so the equality check alternates reliably between hidden
     * and visible.
     */
    private fun togglePasswordVisibility(text: EditText) {
        if (text.inputType == (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)) {
            text.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        } else {
            text.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        }
        // Changing inputType can move the caret, so it is put back after the last character.
        text.setSelection(text.text.length)
    }

    /**
     * An empty email shows a toast, focuses the field and sends nothing. Otherwise the request
     * runs on the IO dispatcher and the result is handled back on the lifecycle scope. Only
     * ApiSuccess and ApiFailure are acted on; any other result is ignored.
     */
    private fun sendCode() {
        val email = etEmail.text.toString()
        if (TextUtils.isEmpty(email)) {
            val msg = requireContext().getString(R.string.text_bingo_email_empty)
            Toast.makeText(requireActivity(), msg, Toast.LENGTH_SHORT).show()
            etEmail.requestFocus()
            return
        }

        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                repository.sendResetPasswordCode(requireActivity(), email)
            }

            if (result is ApiResult.Success) {
                Toast.makeText(
                    requireActivity(),
                    requireContext().getString(R.string.text_bingo_code_sent),
                    Toast.LENGTH_SHORT,
                ).show()
                // Arms a 60300 ms wait, which startCountdown first shows as 60 seconds.
                ContextProvider.sessionState.expiryTracker.setExpiry(sendCodeKey, 60300L)
                startCountdown()
            }

            if (result is ApiResult.Failure) {
                val desc = result.msg
                val msg = requireContext().getString(R.string.text_bingo_send_code_failed, desc)
                DialogHelper.showCustomDialog(
                    msg,
                    activity = requireActivity(),
                )
            }
        }
    }

    /**
     * The checks run in a fixed order: code present, password present, password at least 6
     * characters, confirmation present, confirmation equal. The first failure shows a toast,
     * focuses that field and returns. For example, "12345" passes the empty check but stops at the
     * length check.
     */
    private fun submitResetPassword() {
        val code = etCode.text.toString()
        if (TextUtils.isEmpty(code)) {
            Toast.makeText(
                requireActivity(),
                requireContext().getString(R.string.text_bingo_code_empty),
                Toast.LENGTH_SHORT,
            ).show()
            etCode.requestFocus()
            return
        }

        val password = etPassword.text.toString()
        if (TextUtils.isEmpty(password)) {
            Toast.makeText(
                requireActivity(),
                requireContext().getString(R.string.text_bingo_password_empty),
                Toast.LENGTH_SHORT,
            ).show()
            etPassword.requestFocus()
            return
        }

        if (password.length < 6) {
            Toast.makeText(
                requireActivity(),
                requireContext().getString(R.string.text_bingo_password_too_short),
                Toast.LENGTH_SHORT,
            ).show()
            etPassword.requestFocus()
            return
        }

        val confirmPassword = etConfirmPassword.text.toString()
        if (TextUtils.isEmpty(confirmPassword)) {
            Toast.makeText(
                requireActivity(),
                requireContext().getString(R.string.text_bingo_confirm_password_empty),
                Toast.LENGTH_SHORT,
            ).show()
            etConfirmPassword.requestFocus()
            return
        }

        if (password != confirmPassword) {
            Toast.makeText(
                requireActivity(),
                requireContext().getString(R.string.text_bingo_password_difference),
                Toast.LENGTH_SHORT,
            ).show()
            etConfirmPassword.requestFocus()
            return
        }

        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                // The email is read again from its field at submit time, so it is whatever the
                // field holds now.
                repository.resetPasswordByEmail(
                    requireActivity(),
                    etEmail.text.toString(),
                    code,
                    password,
                )
            }

            if (result is ApiResult.Success) {
                val model = result.data
                Toast.makeText(
                    requireActivity(),
                    requireContext().getString(R.string.text_bingo_password_reset_success),
                    Toast.LENGTH_SHORT,
                ).show()
                // Removes the saved password for the user name returned by the server. The screen
                // then waits 500 ms before popping back.
                UserSessionManager().clearUserPassword(model.userName)
                delay(500)
                listener?.popBackStack()
            }

            if (result is ApiResult.Failure) {
                val error = result.msg
                val msg = requireContext().getString(R.string.text_bingo_password_reset_failed, error)
                Toast.makeText(requireActivity(), msg, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Finishes the hosting activity, then reports code 1 with the cancellation message to the
     * current login callback, if one is registered.
     */
    private fun cancelLogin() {
        requireActivity().finish()
        val msg = requireContext().getString(R.string.text_bingo_login_cancel)
        ContextProvider.callback?.onLoginFinished(1, msg)
    }

    override val layoutId: Int
        get() = R.layout.fragment_bingo_reset_password

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindViews(view)
        startCountdown()
    }

    /**
     * In landscape rotated to ROTATION_90 on a notched device, left padding uses insets.top and
     * right padding uses insets.left. In every other case the insets are applied unchanged.
     */
    override fun applyWindowInsets(
        insets: Insets,
        isLandscape: Boolean,
        rotation: Int,
    ) {
        val hasNotch = DeviceUtil.hasNotch(requireActivity())
        val shouldShiftHorizontally = isLandscape && rotation == Surface.ROTATION_90 && hasNotch
        if (shouldShiftHorizontally) {
            mainLayout?.setPadding(insets.top, insets.top, insets.left, insets.bottom)
        } else {
            mainLayout?.setPadding(insets.left, insets.top, insets.right, insets.bottom)
        }
    }

    override fun onDestroyView() {
        // Drops the layout reference before the base teardown, so the destroyed view is not kept
        // alive by this fragment.
        mainLayout = null
        super.onDestroyView()
    }
}
