/*
 * The login screen of the login surface: the saved accounts (AccountLoginAdapter) or an account and
 * password form, with quick registration, password reset, Google and Facebook sign-in. Every login
 * runs through LoginViewModel; the user it returns is persisted and the surface closes. Closing the
 * screen without a login reports code 1 (cancel) to the host's onLoginFinished.
 */
package cn.lanrivio.sdk.bind

import android.database.DataSetObserver
import android.os.Bundle
import android.text.TextUtils
import android.view.Surface
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.graphics.Insets
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import cn.lanrivio.sdk.R
import cn.lanrivio.sdk.adapter.AccountLoginAdapter
import cn.lanrivio.sdk.ads.CredentialListener
import cn.lanrivio.sdk.ads.DialogHelper
import cn.lanrivio.sdk.ads.FacebookLoginHelper
import cn.lanrivio.sdk.ads.GoogleSignInManager
import cn.lanrivio.sdk.ads.KeystoreCrypto
import cn.lanrivio.sdk.ads.LoginOutcome
import cn.lanrivio.sdk.crypto.DeviceCodeBuilder
import cn.lanrivio.sdk.dialog2.CustomDialog
import cn.lanrivio.sdk.endpoint.dpToPx
import cn.lanrivio.sdk.endpoint.trimOrEmpty
import cn.lanrivio.sdk.lifecycle.QuickGameFragment
import cn.lanrivio.sdk.login_viewmodel.LoginViewModel
import cn.lanrivio.sdk.model.ErrorModel
import cn.lanrivio.sdk.model.PasswordEncryptedType
import cn.lanrivio.sdk.model.UserModel
import cn.lanrivio.sdk.session2.ContextProvider
import cn.lanrivio.sdk.util.DeviceUtil
import cn.lanrivio.sdk.util.LogHelper
import cn.lanrivio.sdk.util.ThrottleUtils
import cn.lanrivio.sdk.view.RoundedConstraintLayout
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.UUID

class MainLoginFragment(bundle: Bundle? = null) : BaseFragment(bundle) {
    companion object {
        fun newInstance(bundle: Bundle?): MainLoginFragment = MainLoginFragment(bundle)
    }

    /**
     * Scoped to the fragment, so the account lists survive a trip to the reset-password or
     * quick-game screen and back.
     */
    internal val viewModel: LoginViewModel by viewModels()

    /**
     * The adapter shows this very list; AccountListCollector refills it from the view model.
     */
    internal val accountList: MutableList<UserModel> = mutableListOf()
    internal var accountAdapter: AccountLoginAdapter? = null

    private var rootLayout: RoundedConstraintLayout? = null
    private lateinit var accountListView: ListView
    private lateinit var accountInputLayout: View
    private lateinit var etAccount: EditText
    private lateinit var etPassword: EditText
    private var googleSignInManager: GoogleSignInManager? = null
    private var facebookSignInManager: FacebookLoginHelper? = null
    private var loadingDialog: CustomDialog? = null

    /**
     * True once "add account" opened the form over a non-empty list of saved accounts.
     */
    private var showInputForm = false

    override val layoutId: Int
        get() = R.layout.fragment_bingo_main_login

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Once per fragment: a view re-created on return from another screen keeps the list.
        loadSavedAccounts()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindViews(view)
        observeLogin()
        initSignIn()
        viewLifecycleOwner.lifecycleScope.launch {
            StateFlowCollector(this@MainLoginFragment).collectFlow()
        }
        // Only while this screen is shown: back leaves the form for the list, or cancels the login.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (showInputForm && accountList.isNotEmpty()) {
                    showInputForm = false
                    updateMode()
                } else {
                    cancelLogin()
                }
            }
        })
    }

    private fun loadSavedAccounts() {
        val db = ContextProvider.sessionState.database
        if (db == null) {
            LogHelper.i("MainLoginFragment: no database, no saved accounts")
            return
        }
        lifecycleScope.launch {
            val users = withContext(Dispatchers.IO) { db.userDao().getAllUsers() }
            // The most recently used account comes first.
            users.sortedByDescending { it.lastUpdate }.forEach { viewModel.addAccount(it) }
        }
    }

    private fun bindViews(view: View) {
        rootLayout = view.findViewById<RoundedConstraintLayout>(R.id.bingo_layout_main)?.also {
            val radius = dpToPx(8f)
            it.setCornerRadii(radius, radius, radius, radius)
        }
        accountListView = view.findViewById(R.id.bingo_lv_account)
        accountInputLayout = view.findViewById(R.id.bingo_layout_account_input)
        etAccount = view.findViewById(R.id.bingo_et_account)
        etPassword = view.findViewById(R.id.bingo_et_password)

        val adapter = AccountLoginAdapter(requireContext(), accountList)
        adapter.setOnItemClickListener { user -> loginWithSavedAccount(user) }
        adapter.setOnAddClickListener { openInputForm("") }
        adapter.registerDataSetObserver(object : DataSetObserver() {
            override fun onChanged() = updateMode()
        })
        accountListView.adapter = adapter
        accountAdapter = adapter
        updateMode()

        view.findViewById<Button>(R.id.bingo_btn_login).setOnClickListener {
            if (ThrottleUtils.isThrottled("account_login")) return@setOnClickListener
            loginWithPassword()
        }
        view.findViewById<View>(R.id.bingo_tv_forget_password).setOnClickListener {
            listener?.replaceFragment(
                ResetPasswordFragment.create(null), null, true, ResetPasswordFragment::class.java.name
            )
        }
        view.findViewById<View>(R.id.bingo_tv_quick_game).setOnClickListener {
            if (ThrottleUtils.isThrottled("quick_game")) return@setOnClickListener
            listener?.replaceFragment(
                QuickGameFragment.newInstance(null), null, true, QuickGameFragment::class.java.name
            )
        }
        view.findViewById<ConstraintLayout>(R.id.bingo_layout_google_sign_in).setOnClickListener {
            if (ThrottleUtils.isThrottled("google_login")) return@setOnClickListener
            startGoogleSignIn()
        }
        view.findViewById<ConstraintLayout>(R.id.bingo_layout_facebook_sign_in).setOnClickListener {
            if (ThrottleUtils.isThrottled("facebook_login")) return@setOnClickListener
            startFacebookSignIn()
        }
        view.findViewById<AppCompatImageView>(R.id.bingo_iv_close).setOnClickListener {
            cancelLogin()
        }
    }

    /**
     * Saved accounts are listed while there are any; otherwise, or after "add account", the form.
     */
    private fun updateMode() {
        val showList = accountList.isNotEmpty() && !showInputForm
        accountListView.visibility = if (showList) View.VISIBLE else View.GONE
        accountInputLayout.visibility = if (showList) View.GONE else View.VISIBLE
    }

    private fun openInputForm(account: String) {
        showInputForm = true
        etAccount.setText(account)
        etPassword.setText("")
        updateMode()
    }

    private fun observeLogin() {
        // Login and sign-in results share these two events.
        viewModel.userEventView.observe(viewLifecycleOwner) { onLoginSuccess(it as UserModel) }
        viewModel.errorEventView.observe(viewLifecycleOwner) { onLoginError(it as ErrorModel) }
    }

    private fun loginWithPassword() {
        val account = etAccount.text.toString().trim()
        if (TextUtils.isEmpty(account)) {
            Toast.makeText(requireActivity(), getString(R.string.text_bingo_account_empty), Toast.LENGTH_SHORT).show()
            etAccount.requestFocus()
            return
        }
        val password = etPassword.text.toString()
        if (TextUtils.isEmpty(password)) {
            Toast.makeText(requireActivity(), getString(R.string.text_bingo_password_empty), Toast.LENGTH_SHORT).show()
            etPassword.requestFocus()
            return
        }
        showLoading()
        // A typed password is plain: the view model fetches the salt and sends its hash.
        viewModel.accountLogin(requireActivity(), account, password, "", PasswordEncryptedType.NONE, null, null)
    }

    /**
     * A live token logs in by itself; else the stored password is sent in the form it was saved
     * in; with neither, the form opens with the account filled in.
     */
    private fun loginWithSavedAccount(user: UserModel) {
        if (!user.isTokenExpired()) {
            showLoading()
            viewModel.accountLogin(
                requireActivity(), user.userName, "", user.token, PasswordEncryptedType.NONE, null, null
            )
            return
        }
        val password = user.password
        if (!password.isNullOrEmpty()) {
            showLoading()
            viewModel.accountLogin(
                requireActivity(), user.userName, password, "",
                PasswordEncryptedType.fromValue(user.passwordEncryptedType),
                user.iv, KeystoreCrypto.CipherMode.parse(user.mode)
            )
            return
        }
        openInputForm(user.userName)
    }

    private fun initSignIn() {
        facebookSignInManager = FacebookLoginHelper(this).also {
            it.setCallback { result -> lifecycleScope.launch { onFacebookResult(result) } }
        }

        // Google sign-in needs the server client id from the game configuration.
        val clientId = ContextProvider.sessionState.game?.thirdPartyParams?.googleServerClientId.trimOrEmpty()
        if (TextUtils.isEmpty(clientId)) {
            LogHelper.e("Google client ID is empty, cannot initialize Google SignInManager")
            return
        }
        googleSignInManager = GoogleSignInManager(requireActivity(), clientId).also {
            it.setCallback(object : CredentialListener {
                override fun onCredentialReceived(credential: GoogleIdTokenCredential, nonce: String) {
                    viewModel.loginWithGoogle(requireActivity(), credential.idToken, nonce)
                }

                override fun onError(message: String) {
                    LogHelper.e("Google sign-in error: $message")
                    loadingDialog?.dismiss()
                    Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
                }

                override fun onCancel() {
                    LogHelper.i("Google sign-in cancelled")
                    loadingDialog?.dismiss()
                }
            })
        }
    }

    private fun startGoogleSignIn() {
        val manager = googleSignInManager
        if (manager == null) {
            LogHelper.e("Google SignInManager is not initialized")
            return
        }
        // Each attempt gets its own nonce, which the server checks against the ID token.
        val nonce = DeviceCodeBuilder.hashNonce(UUID.randomUUID().toString())
        showLoading()
        manager.startSignIn(nonce)
    }

    private fun startFacebookSignIn() {
        showLoading()
        facebookSignInManager?.signIn()
    }

    private fun onFacebookResult(result: LoginOutcome) {
        LogHelper.i("Facebook sign-in result: $result")
        when (result) {
            is LoginOutcome.Success -> viewModel.loginWithFacebook(requireActivity(), result.userId, result.token)
            is LoginOutcome.Error -> {
                loadingDialog?.dismiss()
                Toast.makeText(requireContext(), result.message, Toast.LENGTH_SHORT).show()
            }
            LoginOutcome.Cancelled -> loadingDialog?.dismiss()
        }
    }

    private fun showLoading() {
        loadingDialog = DialogHelper.showProgressDialog(
            message = getString(R.string.text_bingo_login_processing),
            cancelable = false,
            activity = requireActivity()
        )
    }

    private fun onLoginSuccess(user: UserModel) {
        LogHelper.i("MainLoginFragment login success: ${user.userName}")
        loadingDialog?.dismiss()
        // Reports code 0 to the host and saves the user.
        persistUser(user)
        requireActivity().finish()
    }

    private fun onLoginError(error: ErrorModel) {
        LogHelper.i("MainLoginFragment login failed: ${error.code}, ${error.msg}")
        loadingDialog?.dismiss()
        DialogHelper.showCustomDialog(
            getString(R.string.text_bingo_login_failed, error.msg),
            activity = requireActivity()
        )
    }

    /**
     * Finishes the surface, then reports code 1 with the cancel message to the host callback.
     */
    private fun cancelLogin() {
        requireActivity().finish()
        val msg = requireContext().getString(R.string.text_bingo_login_cancel)
        ContextProvider.callback?.onLoginFinished(1, msg)
    }

    /**
     * In landscape rotated to ROTATION_90 on a notched device the top inset pads the left side;
     * otherwise the insets are applied unchanged.
     */
    override fun applyWindowInsets(insets: Insets, isLandscape: Boolean, rotation: Int) {
        val hasNotch = DeviceUtil.hasNotch(requireActivity())
        if (isLandscape && rotation == Surface.ROTATION_90 && hasNotch) {
            rootLayout?.setPadding(insets.top, insets.top, insets.left, insets.bottom)
        } else {
            rootLayout?.setPadding(insets.left, insets.top, insets.right, insets.bottom)
        }
    }

    override fun onDestroyView() {
        rootLayout = null
        accountAdapter = null
        loadingDialog?.dismiss()
        loadingDialog = null
        googleSignInManager?.dispose()
        facebookSignInManager?.release()
        googleSignInManager = null
        facebookSignInManager = null
        super.onDestroyView()
    }
}
