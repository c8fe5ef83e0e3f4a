/*
 * Shows the signed-in user's name and third-party binding status, and lets the user bind a Google
 * or Facebook account. A tap on either row passes a throttle check, starts that provider's
 * sign-in, disables the row and opens a progress dialog that is stored in loadingDialog. The
 * provider callback re-enables the row and, on success, hands the token to LoginViewModel. The
 * view model's two LiveData streams then route to onBindSuccess or onBindError, which close the
 * shared dialog and either refresh the status text or show a tips dialog. onViewCreated must bind
 * views before anything writes to them, and onDestroyView releases both sign-in helpers.
 */
package cn.lanrivio.sdk.lifecycle

import android.os.Bundle
import android.text.TextUtils
import android.view.Surface
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.graphics.Insets
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope

import cn.lanrivio.sdk.R
import cn.lanrivio.sdk.ads.CredentialListener
import cn.lanrivio.sdk.ads.DialogHelper
import cn.lanrivio.sdk.ads.FacebookLoginHelper
import cn.lanrivio.sdk.ads.GoogleSignInManager
import cn.lanrivio.sdk.ads.LoginOutcome
import cn.lanrivio.sdk.ads.UserSessionManager
import cn.lanrivio.sdk.ads.LoginResultHandler
import cn.lanrivio.sdk.bind.BaseFragment
import cn.lanrivio.sdk.dialog2.CustomDialog
import cn.lanrivio.sdk.login_viewmodel.LoginViewModel
import cn.lanrivio.sdk.crypto.DeviceCodeBuilder
import cn.lanrivio.sdk.model.BindThirdModel
import cn.lanrivio.sdk.model.ErrorModel
import cn.lanrivio.sdk.session2.ContextProvider
import cn.lanrivio.sdk.util.DeviceUtil
import cn.lanrivio.sdk.util.LogHelper
import cn.lanrivio.sdk.util.ThrottleUtils
import cn.lanrivio.sdk.util2.disable
import cn.lanrivio.sdk.util2.dpToPx
import cn.lanrivio.sdk.util2.enable
import cn.lanrivio.sdk.util2.trimOrEmpty
import cn.lanrivio.sdk.view.RoundedConstraintLayout

import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential

import java.util.UUID

import kotlinx.coroutines.launch

/**
 * 绑定第三方账号Fragment
 */
class BindThirdPartyFragment(
    bundle: Bundle? = null
) : BaseFragment(bundle) {

    /**
     * Nullable, unlike the other views, because onDestroyView clears it; applyInsets uses safe
     * calls, so padding is skipped while it is null.
     */
    private var layoutMain: RoundedConstraintLayout? = null
    private lateinit var tvUserName: TextView
    private lateinit var tvBindStatus: TextView
    /**
     * Both helpers stay null if initSignIn returns early, and the click paths reach them only
     * through safe calls.
     */
    private var googleSignIn: GoogleSignInManager? = null
    private var facebookSignIn: FacebookLoginHelper? = null
    private lateinit var layoutGoogleSignIn: ConstraintLayout
    private lateinit var layoutFacebookSignIn: ConstraintLayout
    /**
     * Shared by both flows: only the most recent progress dialog is held, and every provider
     * callback and bind result dismisses whatever is stored here.
     */
    private var loadingDialog: CustomDialog? = null
    private val viewModel by viewModels<LoginViewModel>()

    companion object {
        // The bundle goes straight to BaseFragment.
        fun newInstance(
            bundle: Bundle?
        ): BindThirdPartyFragment {
            return BindThirdPartyFragment(bundle)
        }
    }

    override val layoutId: Int
        get() = R.layout.fragment_bingo_bind_third_party

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Order matters: bindViews assigns the lateinit text views and rows that updateUserInfo
        // writes to and that the sign-in callbacks re-enable, so it must run first.
        bindViews(view)
        updateUserInfo()
        observeBindResult()
        initSignIn()
    }

    override fun applyWindowInsets(insets: Insets, isLandscape: Boolean, rotation: Int) {
        // 横屏、rotation 为 ROTATION_90 且设备存在屏幕缺口时：左侧与顶部使用状态栏高度，右侧使用左侧 inset
        // 否则，按系统返回的四个边各自设置 padding
        val hasCutout = DeviceUtil.hasNotch(requireActivity())
        // Example: landscape, rotation ROTATION_90 and a cutout, with insets top 80, left 0,
        // right 0 and bottom 24, give padding 80, 80, 0, 24; if any condition is false, the same
        // insets give 0, 80, 0, 24.
        val useFullInset = isLandscape && rotation == Surface.ROTATION_90 && hasCutout
        if (useFullInset) {
            val statusBarHeightPx = insets.top
            layoutMain?.setPadding(statusBarHeightPx, statusBarHeightPx, insets.left, insets.bottom)
        } else {
            layoutMain?.setPadding(insets.left, insets.top, insets.right, insets.bottom)
        }
    }

    /** 绑定视图组件 */
    private fun bindViews(view: View) {
        layoutMain = view.findViewById(R.id.bingo_layout_main)
        val closeView = view.findViewById<AppCompatImageView>(R.id.bingo_iv_close)
        // All four corners are rounded by 8 dp, converted to pixels before being applied.
        val dp8 = 8f.dpToPx()
        layoutMain?.setCornerRadii(dp8, dp8, dp8, dp8)
        tvUserName = view.findViewById(R.id.tv_current_user_name)
        tvBindStatus = view.findViewById(R.id.tv_current_user_status)
        layoutGoogleSignIn = view.findViewById(R.id.bingo_layout_google_sign_in)
        layoutFacebookSignIn = view.findViewById(R.id.bingo_layout_facebook_sign_in)
        layoutGoogleSignIn.setOnClickListener {
            onGoogleClick(it)
        }
        layoutFacebookSignIn.setOnClickListener {
            onFacebookClick(it)
        }
        closeView.setOnClickListener {
            onCloseClick(it)
        }
    }

    /** 更新用户信息显示 */
    private fun updateUserInfo() {
        // Without a current user nothing is written, so the text views keep whatever the layout
        // set.
        val user = ContextProvider.sessionState.user ?: return
        tvBindStatus.text = if (user.isBindThird) {
            getString(R.string.text_bingo_bind_status_bound)
        } else {
            getString(R.string.text_bingo_bind_status_not_bound)
        }
        tvUserName.text = user.nickName
    }

    /** 初始化 Google 与 Facebook 登录 */
    private fun initSignIn() {
        // 初始化 Google 登录
        val game = ContextProvider.sessionState.game ?: run {
            LogHelper.e("Game is null, cannot initialize Google SignInManager")
            return
        }
        val googleIdWebClient =
            game.thirdPartyParams?.googleServerClientId.trimOrEmpty()
        // Returning here, like the null-game return above, happens before the Facebook helper is
        // created, so facebookSignIn also stays null in both cases.
        if (TextUtils.isEmpty(googleIdWebClient)) {
            LogHelper.e("Google client ID is empty, cannot initialize Google SignInManager")
            return
        }
        googleSignIn = GoogleSignInManager(requireActivity(), googleIdWebClient).also {
            it.setCallback(object : CredentialListener {
                // The progress dialog is left open here; onBindSuccess or onBindError dismisses it
                // once the view model reports back.
                override fun onCredentialReceived(credential: GoogleIdTokenCredential, nonce: String) {
                    LogHelper.i("Google登录成功,token: ${credential.idToken.take(20)}...")
                    layoutGoogleSignIn.enable()
                    val idToken = credential.idToken
                    lifecycleScope.launch {
                        // The nonce supplied by the manager is forwarded unchanged, together with
                        // the ID token, to the bind request.
                        viewModel.bindWithIdToken(requireActivity(), idToken, nonce)
                    }
                }

                override fun onError(errorMessage: String) {
                    LogHelper.e("Google 登录错误: $errorMessage")
                    loadingDialog?.dismiss()
                    layoutGoogleSignIn.enable()
                    // The toast is posted through runOnUiThread, so it is shown on the main thread
                    // whichever thread invokes this callback.
                    requireActivity().runOnUiThread {
                        Toast.makeText(requireContext(), errorMessage, Toast.LENGTH_SHORT).show()
                    }
                }

                override fun onCancel() {
                    loadingDialog?.dismiss()
                    LogHelper.i("Google 登录取消")
                    layoutGoogleSignIn.enable()
                }
            })
        }

        // 初始化 Facebook 登录
        facebookSignIn = FacebookLoginHelper(this).apply {
            setCallback(object : LoginResultHandler {
                override fun onResult(result: LoginOutcome) {
                    LogHelper.i("Facebook 登录结果: $result")
                    // The row is re-enabled before branching, so success, failure and cancel all
                    // leave it tappable again.
                    layoutFacebookSignIn.enable()
                    when (result) {
                        is LoginOutcome.Success -> {
                            // As with Google, the dialog stays open until the bind result arrives
                            // through the observers.
                            lifecycleScope.launch {
                                viewModel.bindThirdAccount(
                                    requireActivity(),
                                    result.userId,
                                    result.token
                                )
                            }
                        }

                        is LoginOutcome.Error -> {
                            LogHelper.e("Facebook 登录错误: ${result.message}")
                            loadingDialog?.dismiss()
                            requireActivity().runOnUiThread {
                                Toast.makeText(requireContext(), result.message, Toast.LENGTH_SHORT)
                                    .show()
                            }
                        }

                        LoginOutcome.Cancelled -> {
                            loadingDialog?.dismiss()
                            LogHelper.i("Facebook 登录取消")
                        }
                    }
                }
            })
        }
    }

    // ================ UI 方法 ================

    private fun onBindSuccess(data: BindThirdModel) {
        LogHelper.i("User bind success: $data")
        loadingDialog?.dismiss()
        val oldUser = ContextProvider.sessionState.user ?: run {
            LogHelper.e("Current user is null after bind, cannot update UI")
            return
        }
        // Only a bound result changes the local user; otherwise the dialog is closed and the
        // status text is left as it was.
        if (data.isBound) {
            val newUser = oldUser.copy(isBindThird = true)
            // updateUserInfo below re-reads currentUser from the session, so the new status
            // appears only if saveUser changes what the session returns.
            UserSessionManager().saveUser(newUser)
            lifecycleScope.launch {
                updateUserInfo()
            }
        }
    }

    /**
     * Receives values from errorEventView; the server message is inserted into the failure string
     * before the tips dialog is shown.
     */
    private fun onBindError(error: ErrorModel) {
        loadingDialog?.dismiss()
        LogHelper.i("User bind fail, ${error.msg}")
        val msg = getString(R.string.text_bingo_bind_failed, error.msg)
        DialogHelper.showCustomDialog(msg, activity = requireActivity())
    }

    private fun restoreGoogleButton() {
        layoutGoogleSignIn.enable()
    }

    private fun restoreFacebookButton() {
        layoutFacebookSignIn.enable()
    }

    private fun startFacebookSignIn() {
        // Sign-in starts before the row is disabled and the dialog opens; the lambda handed to the
        // dialog helper re-enables the row.
        facebookSignIn?.signIn()
        layoutFacebookSignIn.disable()
        val message = requireContext().getString(R.string.text_bingo_bind_processing)
        loadingDialog = DialogHelper.showProgressDialog(message, true, requireActivity()) {
            restoreFacebookButton()
        }
    }

    /** 执行 Google 登录 */
    private fun startGoogleSignIn() {
        // A fresh random UUID is made for each attempt; only its hashed form is logged and passed
        // to the manager, and the raw value is not kept.
        val rawNonce = UUID.randomUUID().toString()
        val toSendNonce = DeviceCodeBuilder.hashNonce(rawNonce)
        LogHelper.i("Google SignIn nonce: $toSendNonce")
        // If the manager was never created, nothing else happens: the row stays enabled and no
        // dialog opens.
        googleSignIn?.let {
            it.startSignIn(toSendNonce)
            layoutGoogleSignIn.disable()
            val message = requireContext().getString(R.string.text_bingo_bind_processing)
            loadingDialog =
                DialogHelper.showProgressDialog(message, false, requireActivity()) {
                    restoreGoogleButton()
                }
        }
    }

    private fun onGoogleClick(v: View) {
        // Each provider uses its own throttle key string, so a Google tap checks only the Google
        // key and a Facebook tap only the Facebook key.
        if (ThrottleUtils.isThrottled("google_bind")) {
            LogHelper.i("Google SignIn is throttled")
            return
        }
        startGoogleSignIn()
    }

    private fun onFacebookClick(v: View) {
        if (ThrottleUtils.isThrottled("facebook_bind")) {
            LogHelper.i("Facebook SignIn is throttled")
            return
        }
        startFacebookSignIn()
    }

    private fun onCloseClick(v: View) {
        // Finishes the whole host activity rather than removing only this fragment.
        requireActivity().finish()
    }

    /** 观察绑定结果 */
    private fun observeBindResult() {
        // The observers are tied to viewLifecycleOwner, so they are dropped when the view is
        // destroyed and added again on the next onViewCreated.
        lifecycleScope.launch {
            viewModel.bindThirdLiveDataView.observe(viewLifecycleOwner) {
                onBindSuccess(it)
            }
            // This stream delivers ErrorModel values, and each one goes to onBindError.
            viewModel.errorEventView.observe(viewLifecycleOwner) {
                onBindError(it as ErrorModel)
            }
        }
    }

    override fun onDestroyView() {
        // 清空视图引用并释放登录组件
        layoutMain = null
        // The helpers are released before super.onDestroyView, and the fields are nulled so that
        // the next onViewCreated builds fresh helpers through initSignIn.
        googleSignIn?.dispose()
        facebookSignIn?.release()
        googleSignIn = null
        facebookSignIn = null
        super.onDestroyView()
    }
}
