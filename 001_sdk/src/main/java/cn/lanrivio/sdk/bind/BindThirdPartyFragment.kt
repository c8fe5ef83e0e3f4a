/*
 * Lets the signed-in user link a Google or Facebook account to their current account. A click
 * passes a per-provider throttle, starts that provider's sign-in, disables its button and shows a
 * loading dialog. The sign-in callback hands the token to LoginViewModel, and the bind result
 * or error then comes back through LiveData to onBindSuccess or onBindError. A successful bind
 * saves the user as bound and closes the activity. loadingDialog and the two managers are shared
 * by all of these steps: the managers are created in initSignIn and released in onDestroyView.
 */
package cn.lanrivio.sdk.bind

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
import cn.lanrivio.sdk.crypto.DeviceCodeBuilder
import cn.lanrivio.sdk.dialog2.CustomDialog
import cn.lanrivio.sdk.login_viewmodel.LoginViewModel
import cn.lanrivio.sdk.ads.DialogHelper
import cn.lanrivio.sdk.ads.LoginResultHandler
import cn.lanrivio.sdk.ads.FacebookLoginHelper
import cn.lanrivio.sdk.ads.LoginOutcome
import cn.lanrivio.sdk.ads.CredentialListener
import cn.lanrivio.sdk.ads.GoogleSignInManager
import cn.lanrivio.sdk.ads.UserSessionManager
import cn.lanrivio.sdk.endpoint.disable
import cn.lanrivio.sdk.endpoint.dpToPx
import cn.lanrivio.sdk.endpoint.enable
import cn.lanrivio.sdk.endpoint.trimOrEmpty
import cn.lanrivio.sdk.model.BindThirdModel
import cn.lanrivio.sdk.model.ErrorModel
import cn.lanrivio.sdk.session2.ContextProvider
import cn.lanrivio.sdk.util.DeviceUtil
import cn.lanrivio.sdk.util.LogHelper
import cn.lanrivio.sdk.util.ThrottleUtils
import cn.lanrivio.sdk.view.RoundedConstraintLayout

import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential

import java.util.UUID

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Bind third party fragment
 */
internal class BindThirdPartyFragment(bundle: Bundle? = null) : BaseFragment(bundle) {

    /**
     * newInstance passes the bundle straight to BaseFragment; the no-argument constructor is the
     * one the fragment manager uses when it restores the screen.
     */
    internal companion object Factory {
        fun newInstance(bundle: Bundle?) = BindThirdPartyFragment(bundle)
    }

    /**
     * Nullable so onDestroyView can drop it; applyWindowInsets reaches it only through safe calls.
     */
    private var rootLayout: RoundedConstraintLayout? = null
    private lateinit var userNameView: TextView
    private lateinit var bindStatusView: TextView
    private lateinit var googleSignInLayout: ConstraintLayout
    private lateinit var facebookSignInLayout: ConstraintLayout
    /**
     * Both managers stay null when initSignIn returns early, because a missing game or an empty
     * Google client id returns before either one is built.
     */
    private var googleSignInManager: GoogleSignInManager? = null
    private var facebookSignInManager: FacebookLoginHelper? = null
    /**
     * Holds only the most recent dialog; each sign-in start replaces it, and the callbacks and
     * bind results dismiss it.
     */
    private var loadingDialog: CustomDialog? = null

    /**
     * Scoped to this fragment, so bind LiveData lives as long as the fragment, not the activity.
     */
    private val viewModel: LoginViewModel by viewModels()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must run first: updateUserInfo and the sign-in callbacks touch lateinit views that would
        // throw if unassigned.
        bindViews(view)
        updateUserInfo()

        observeBindResult()
        initSignIn()
    }

    /**
     * Observe bind result
     */
    private fun observeBindResult() {
        lifecycleScope.launch {
            // Tied to viewLifecycleOwner, so the observers are removed when the view is destroyed
            // and re-added on the next onViewCreated.
            viewModel.bindThirdLiveDataView.observe(viewLifecycleOwner) { data -> onBindSuccess(data) }
            viewModel.errorEventView.observe(viewLifecycleOwner) { error -> onBindError(error as ErrorModel) }
        }
    }

    /**
     * Update user info
     */
    private fun updateUserInfo() {
        // With no current user the name and status views keep their layout defaults.
        val currentUser = ContextProvider.sessionState.user
        if (currentUser != null) {
            val bindStatus =
                if (currentUser.isBindThird) getString(R.string.text_bingo_bind_status_bound)
                else getString(R.string.text_bingo_bind_status_not_bound)
            bindStatusView.text = bindStatus
            userNameView.text = currentUser.nickName
        }
    }

    /**
     * Bind views
     */
    private fun bindViews(view: View) {
        rootLayout = view.findViewById(R.id.bingo_layout_main)
        val closeBtn = view.findViewById<AppCompatImageView>(R.id.bingo_iv_close)
        // 8dp is converted to pixels once and applied to all four corners.
        val cornerRadius = dpToPx(8f)
        rootLayout?.setCornerRadii(cornerRadius, cornerRadius, cornerRadius, cornerRadius)
        userNameView = view.findViewById(R.id.tv_current_user_name)
        bindStatusView = view.findViewById(R.id.tv_current_user_status)
        googleSignInLayout = view.findViewById(R.id.bingo_layout_google_sign_in)
        facebookSignInLayout = view.findViewById(R.id.bingo_layout_facebook_sign_in)

        googleSignInLayout.setOnClickListener { v -> onGoogleClick(v) }
        facebookSignInLayout.setOnClickListener { v -> onFacebookClick(v) }
        closeBtn.setOnClickListener { v -> onCloseClick(v) }
    }

    /**
     * Init sign in managers
     */
    private fun initSignIn() {
        val game = ContextProvider.sessionState.game
        if (game == null) {
            LogHelper.e("Game is null, cannot initialize Google SignInManager")
            return
        }

        // If thirdPartyParams or the client id is missing, this gives the value checked below;
        // when it is empty, Facebook sign-in is never set up either.
        val clientId = game.thirdPartyParams?.googleServerClientId.trimOrEmpty()
        if (TextUtils.isEmpty(clientId)) {
            LogHelper.e("Google client ID is empty, cannot initialize Google SignInManager")
            return
        }

        googleSignInManager = GoogleSignInManager(requireActivity(), clientId)
        googleSignInManager?.setCallback(object : CredentialListener {
            override fun onCredentialReceived(credential: GoogleIdTokenCredential, nonce: String) {
                // Logs only the first 20 characters of the ID token.
                LogHelper.i("Google登录成功,token: ${credential.idToken.take(20)}...")
                // The button comes back once a credential arrives, but the loading dialog stays
                // open until the bind result or error is observed.
                googleSignInLayout.enable()
                lifecycleScope.launch {
                    // The same nonce that startGoogleSignIn generated goes along with the token,
                    // so the bind request can tie the token to this attempt.
                    viewModel.bindWithIdToken(requireActivity(), credential.idToken, nonce)
                }
            }

            override fun onError(errorMessage: String) {
                LogHelper.e("Google 登录错误: $errorMessage")
                loadingDialog?.dismiss()
                googleSignInLayout.enable()
                // The toast is posted through runOnUiThread so this callback may arrive on any
                // thread.
                requireActivity().runOnUiThread {
                    Toast.makeText(requireContext(), errorMessage, Toast.LENGTH_SHORT).show()
                }
            }

            override fun onCancel() {
                loadingDialog?.dismiss()
                LogHelper.i("Google 登录取消")
                googleSignInLayout.enable()
            }
        })

        facebookSignInManager = FacebookLoginHelper(this)
        facebookSignInManager?.setCallback(object : LoginResultHandler {
            override fun onResult(result: LoginOutcome) {
                LogHelper.i("Facebook 登录结果: $result")
                // Re-enabled for every result type before branching.
                facebookSignInLayout.enable()
                when (result) {
                    is LoginOutcome.Success -> {
                        // Success goes to the view model; the dialog stays open until
                        // onBindSuccess or onBindError dismisses it.
                        lifecycleScope.launch {
                            viewModel.bindThirdAccount(requireActivity(), result.userId, result.token)
                        }
                    }

                    is LoginOutcome.Error -> {
                        LogHelper.e("Facebook 登录错误: ${result.message}")
                        loadingDialog?.dismiss()
                        requireActivity().runOnUiThread {
                            Toast.makeText(requireContext(), result.message, Toast.LENGTH_SHORT).show()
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

    private fun startFacebookSignIn() {
        // This dialog is cancelable; the trailing lambda passed to showProgressDialog re-enables
        // the Facebook button.
        facebookSignInManager?.signIn()
        facebookSignInLayout.disable()

        val processingText = requireContext().getString(R.string.text_bingo_bind_processing)
        loadingDialog = DialogHelper.showProgressDialog(
            message = processingText,
            cancelable = true,
            activity = requireActivity()
        ) { hideFacebookProgress() }
    }

    private fun startGoogleSignIn() {
        // A fresh random UUID per attempt is hashed by DeviceCodeBuilder.hashNonce, so each Google sign-in gets
        // its own nonce.
        val nonce = DeviceCodeBuilder.hashNonce(UUID.randomUUID().toString())
        LogHelper.i("Google SignIn nonce: $nonce")
        val manager = googleSignInManager
        // With no manager, nothing happens: the button is not disabled and no dialog is shown.
        if (manager != null) {
            manager.startSignIn(nonce)
            googleSignInLayout.disable()

            val processingText = requireContext().getString(R.string.text_bingo_bind_processing)
            // This dialog is not cancelable, so only the sign-in callbacks or the bind outcome
            // close it.
            loadingDialog = DialogHelper.showProgressDialog(
                message = processingText,
                cancelable = false,
                activity = requireActivity()
            ) { hideGoogleProgress() }
        }
    }

    private fun onGoogleClick(@Suppress("UNUSED_PARAMETER") v: View) {
        // Each provider has its own throttle key, so a Google click does not block a Facebook
        // click.
        if (ThrottleUtils.isThrottled("google_bind")) {
            LogHelper.i("Google SignIn is throttled")
            return
        }
        startGoogleSignIn()
    }

    private fun onFacebookClick(@Suppress("UNUSED_PARAMETER") v: View) {
        if (ThrottleUtils.isThrottled("facebook_bind")) {
            LogHelper.i("Facebook SignIn is throttled")
            return
        }
        startFacebookSignIn()
    }

    private fun onCloseClick(@Suppress("UNUSED_PARAMETER") v: View) {
        // Finishes the hosting activity rather than popping the fragment.
        requireActivity().finish()
    }

    private fun hideFacebookProgress() {
        facebookSignInLayout.enable()
    }

    private fun hideGoogleProgress() {
        googleSignInLayout.enable()
    }

    private fun onBindSuccess(bindThirdModel: BindThirdModel) {
        LogHelper.i("User bind success: $bindThirdModel")
        // The dialog is dismissed before the user check, so it closes even when that check fails.
        loadingDialog?.dismiss()

        val currentUser = ContextProvider.sessionState.user
        if (currentUser == null) {
            LogHelper.e("Current user is null after bind, cannot update UI")
            return
        }
        // If the model reports not bound, nothing more happens: the dialog is already gone and no
        // message is shown.
        if (bindThirdModel.isBound) {
            // copy keeps every other user field and flips only isBindThird before saving.
            val userNew = currentUser.copy(isBindThird = true)
            UserSessionManager().saveUser(userNew)
            lifecycleScope.launch {
                Toast.makeText(
                    requireContext(),
                    R.string.text_bingo_bind_success,
                    Toast.LENGTH_SHORT
                ).show()
                // The 500 ms pause lets the toast show before finish; because it runs in
                // lifecycleScope, it is cancelled if the fragment is destroyed first.
                delay(500)
                requireActivity().finish()
            }
        }
    }

    private fun onBindError(error: ErrorModel) {
        loadingDialog?.dismiss()
        LogHelper.i("User bind fail, ${error.msg}")
        val msg = error.msg
        // The server message is inserted into the failed-bind string, and the result is shown as a
        // dialog.
        val tips = this.getString(R.string.text_bingo_bind_failed, msg)
        DialogHelper.showCustomDialog(tips, activity = requireActivity())
    }

    // The bind surface closes on a tap outside it (DialogLauncher.showAccountBindDialog).
    override val isCancelable: Boolean
        get() = true

    override val layoutId: Int
        get() = R.layout.fragment_bingo_bind_third_party

    override fun applyWindowInsets(insets: Insets, isLandscape: Boolean, rotation: Int) {
        val activity = requireActivity()
        val hasNotch = DeviceUtil.hasNotch(activity)
        // In landscape rotated to ROTATION_90 on a notched device the top inset pads both left and
        // top, and the left inset pads the right. For example, insets top 80, left 0, bottom 30
        // give padding 80, 80, 0, 30.
        if (isLandscape && rotation == Surface.ROTATION_90 && hasNotch) {
            val horizontalPadding = insets.top
            rootLayout?.setPadding(horizontalPadding, horizontalPadding, insets.left, insets.bottom)
        } else {
            rootLayout?.setPadding(insets.left, insets.top, insets.right, insets.bottom)
        }
    }

    override fun onDestroyView() {
        rootLayout = null
        // Both managers are released before their references are cleared, so a recreated view
        // builds fresh ones in initSignIn.
        googleSignInManager?.dispose()
        facebookSignInManager?.release()
        googleSignInManager = null
        facebookSignInManager = null
        super.onDestroyView()
    }
}
