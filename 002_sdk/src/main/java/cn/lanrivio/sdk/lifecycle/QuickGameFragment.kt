/*
 * Runs a quick registration as soon as the view is created, shows the returned account name and
 * password, and then tries to save a screenshot of the screen to an image file for that account.
 * onViewCreated sets up the views, registers the permission launcher, attaches observers to the
 * view model's error and user LiveData, and only then starts the register call, so results always
 * have a handler. A successful result flows through bindUserInfo into checkAndSaveImage, which
 * saves at once, asks for permission or gives up. currentUserInfo is the shared state read by the
 * next button, the permission callback and the save path. A permission denial is stored in the
 * "bingoSdkSetting" preferences so later runs stop asking.
 */
package cn.lanrivio.sdk.lifecycle

import android.Manifest
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.view.Surface
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.graphics.Insets
import androidx.core.graphics.createBitmap
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import cn.lanrivio.sdk.R
import cn.lanrivio.sdk.ads.AccountExifStore
import cn.lanrivio.sdk.ads.DialogHelper
import cn.lanrivio.sdk.ads.SdkFeatureGate
import cn.lanrivio.sdk.bind.BaseFragment
import cn.lanrivio.sdk.dialog2.CustomDialog
import cn.lanrivio.sdk.login_viewmodel.LoginViewModel
import cn.lanrivio.sdk.model.ErrorModel
import cn.lanrivio.sdk.model.UserModel
import cn.lanrivio.sdk.session2.ContextProvider
import cn.lanrivio.sdk.util.DeviceUtil
import cn.lanrivio.sdk.util.LogHelper
import cn.lanrivio.sdk.util.PermissionHelper
import cn.lanrivio.sdk.util2.disable
import cn.lanrivio.sdk.util2.dpToPx
import cn.lanrivio.sdk.util2.enable
import cn.lanrivio.sdk.view.RoundedConstraintLayout
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Args go straight to BaseFragment; the companion newInstance only wraps this constructor.
 */
class QuickGameFragment(
  args: Bundle? = null,
) : BaseFragment(args) {

  /**
   * Assigned in setupViews, which must run before the register observers or startQuickRegister
   * touch the button.
   */
  private lateinit var btnNext: Button
  private lateinit var tvAccount: TextView
  private lateinit var tvPassword: TextView

  private var mainLayout: RoundedConstraintLayout? = null
  private var layoutWidth = 0
  private var layoutHeight = 0

  /**
   * Stays null until a registration succeeds; the next button, the permission callback and
   * checkAndSaveImage all check for null before using it.
   */
  private var currentUserInfo: UserModel? = null

  /**
   * Cleared in onDestroyView; requestPermission only logs an error when it is null.
   */
  private var permissionLauncher: ActivityResultLauncher<Array<String>>? = null

  /**
   * Set by startQuickRegister and dismissed by both result handlers.
   */
  private var loadingDialog: CustomDialog? = null

  private val viewModel: LoginViewModel by viewModels()

  // 监听快速注册结果
  private fun observeRegisterResult() {
    lifecycleScope.launch {
      // Both observers are bound to viewLifecycleOwner, so they stop when the view is destroyed;
      // errors go to onRegisterFailed and users to onRegisterSucceeded.
      viewModel.errorLiveDataView.observe(viewLifecycleOwner) { onRegisterFailed(it) }
      viewModel.userLiveDataView.observe(viewLifecycleOwner) { onRegisterSucceeded(it) }
    }
  }

  private fun onRegisterFailed(errorModel: ErrorModel) {
    LogHelper.i("QuickGameFragment: quick register fail, errorModel: $errorModel")
    loadingDialog?.dismiss()
    btnNext.enable()
    LogHelper.i("Quick register Fail: ${errorModel.msg}")

    // The server message from errorModel.msg is formatted into the localized failure text.
    val message = getString(R.string.text_bingo_login_failed, errorModel.msg)
    DialogHelper.showCustomDialog(
      message = message,
      activity = requireActivity(),
    )
  }

  private fun onRegisterSucceeded(userInfo: UserModel?) {
    LogHelper.i("QuickGameFragment: quick register success, userName: ${userInfo?.userName}")
    loadingDialog?.dismiss()
    btnNext.enable()
    LogHelper.i("Quick register Success: ${userInfo?.userName}")
    // The !! makes a null emission throw a NullPointerException here instead of reaching
    // bindUserInfo.
    bindUserInfo(userInfo!!)
  }

  private fun registerPermissionLauncher() {
    permissionLauncher = PermissionHelper.preparePermissionLauncher(this) { result ->
      onPermissionResult(result)
    }
  }

  private fun onPermissionResult(result: PermissionHelper.PermissionResult) {
    LogHelper.i("QuickGameFragment: permission result: $result")
    when (result) {
      is PermissionHelper.PermissionResult.Granted -> {
        LogHelper.i("QuickGameFragment: permission granted, proceed to save image")
        // The save needs a coroutine because saveImage is a suspend function; without bound user
        // info nothing is saved.
        currentUserInfo?.let {
          lifecycleScope.launch {
            saveImage(it)
          }
        } ?: run {
          LogHelper.i("QuickGameFragment: currentUserInfo is null, skip save image")
        }
      }
      is PermissionHelper.PermissionResult.Denied -> {
        LogHelper.i("QuickGameFragment: permission denied, cannot save image")
        val message = getString(R.string.text_bingo_save_image_permission_denied)
        DialogHelper.showCustomDialog(
          message = message,
          activity = requireActivity(),
        )
        // Writes the same key that checkAndSaveImage reads, so after one denial later calls skip
        // both the rationale dialog and the request.
        requireActivity().getSharedPreferences("bingoSdkSetting", Context.MODE_PRIVATE).edit()
          .apply {
            putBoolean("permission_denied", true)
            apply()
          }
      }
    }
  }

  private fun setupViews(view: View) {
    // If the view already has a settled layout its size is read now; otherwise a listener that
    // removes itself on its first call records the size once.
    if (view.isLaidOut && !view.isLayoutRequested) {
      layoutWidth = view.width
      layoutHeight = view.height
    } else {
      view.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
        override fun onLayoutChange(
          view1: View,
          left: Int,
          top: Int,
          right: Int,
          bottom: Int,
          oldLeft: Int,
          oldTop: Int,
          oldRight: Int,
          oldBottom: Int,
        ) {
          view1.removeOnLayoutChangeListener(this)
          layoutWidth = view1.width
          layoutHeight = view1.height
        }
      })
    }

    mainLayout = view.findViewById(R.id.bingo_layout_main)
    // The same 8 dp radius is applied to all four corners.
    val radius = 8f.dpToPx()
    mainLayout?.setCornerRadii(radius, radius, radius, radius)

    tvAccount = view.findViewById(R.id.bingo_tv_account)
    tvPassword = view.findViewById(R.id.bingo_tv_password)

    val btnNext = view.findViewById<Button>(R.id.bingo_btn_next)
    btnNext.setOnClickListener {
      // The next button marks the user as registered, passes it to persistUser and closes the
      // activity; without user info it only logs and shows a toast.
      currentUserInfo?.let {
        it.register = true
        persistUser(it)
        requireActivity().finish()
      } ?: run {
        LogHelper.e("QuickGameFragment: currentUserInfo is null, cannot proceed")
        Toast.makeText(requireActivity(), "Empty user info", Toast.LENGTH_SHORT).show()
      }
    }
    this.btnNext = btnNext

    val ivBack = view.findViewById<AppCompatImageView>(R.id.bingo_iv_back)
    ivBack.setOnClickListener { onBackClicked(it) }

    val ivClose = view.findViewById<AppCompatImageView>(R.id.bingo_iv_close)
    ivClose.setOnClickListener { onCloseClicked(it) }
  }

  private fun onBackClicked(@Suppress("UNUSED_PARAMETER") view: View) {
    // Back pops a fragment only when the activity's fragment manager has entries; on the first
    // screen it cancels the whole login instead.
    if (requireActivity().supportFragmentManager.backStackEntryCount > 0) {
      listener?.popBackStack()
    } else {
      cancelLogin()
    }
  }

  private fun onCloseClicked(@Suppress("UNUSED_PARAMETER") view: View) {
    cancelLogin()
  }

  private fun startQuickRegister() {
    // 禁用控件
    btnNext.disable()
    // The dialog can be cancelled, and its dismiss callback re-enables the next button, so the
    // button comes back whether the dialog closes by cancel or by a result handler.
    loadingDialog = DialogHelper.showProgressDialog(
      message = requireContext().getString(R.string.text_bingo_register_processing),
      cancelable = true,
      activity = requireActivity(),
      onDismiss = {
        // 取消时启用控件
        btnNext.enable()
      }
    )

    lifecycleScope.launch {
      // The register call starts about 100 ms after the progress dialog is requested.
      delay(100)
      viewModel.quickRegister(requireActivity())
    }
  }

  private fun cancelLogin() {
    // The activity is finished first, then ContextProvider.callback, if set, receives code 1 with
    // the localized cancel message.
    requireActivity().finish()
    val message = requireContext().getString(R.string.text_bingo_login_cancel)
    ContextProvider.callback?.onLoginFinished(1, message)
  }

  private fun bindUserInfo(userInfo: UserModel) {
    currentUserInfo = userInfo
    tvAccount.text = userInfo.userName
    tvPassword.text = userInfo.password
    checkAndSaveImage()
  }

  private fun checkAndSaveImage() {
    lifecycleScope.launch {
      // When SdkFeatureGate.isAtLeastTiramisu() is true READ_MEDIA_IMAGES is checked, otherwise
      // WRITE_EXTERNAL_STORAGE.
      val permission = if (SdkFeatureGate.isAtLeastTiramisu()) {
        Manifest.permission.READ_MEDIA_IMAGES
      } else {
        Manifest.permission.WRITE_EXTERNAL_STORAGE
      }
      val hasPermission = PermissionHelper.run { requireActivity().hasPermission(permission) }
      if (hasPermission) {
        LogHelper.i("QuickGameFragment: has permission to save image")
        currentUserInfo?.let {
          saveImage(it)
        } ?: run {
          LogHelper.i("QuickGameFragment: currentUserInfo is null, skip save image")
        }
      } else {
        val context = requireActivity()
        LogHelper.i("getSpData: key=permission_denied,  prefName=bingoSdkSetting")
        // A stored denial ends the attempt silently, without a dialog.
        val hasDenied = context.getSharedPreferences("bingoSdkSetting", Context.MODE_PRIVATE)
          .getBoolean("permission_denied", false)
        if (hasDenied) {
          LogHelper.i("QuickGameFragment: user has denied permission, skip save image")
          return@launch
        }
        LogHelper.i("QuickGameFragment: no permission to save image, request permission")
        val message = getString(R.string.text_bingo_save_image_permission_rationale)
        // The rationale dialog's button starts the request; the answer arrives later in
        // onPermissionResult.
        DialogHelper.showCustomDialog(
          message = message,
          activity = requireActivity(),
          onButton = {
            requestPermission(permission)
          }
        )
      }
    }
  }

  fun requestPermission(permission: String) {
    permissionLauncher?.let { launcher ->
      PermissionHelper.launchPermissionsAsync(this, launcher, permission)
    } ?: run {
      LogHelper.e("QuickGameFragment: permissionLauncher is null, cannot request permission")
    }
  }

  suspend fun saveImage(userInfo: UserModel) {
    val bitmap = captureScreen()
    // Only a failed capture shows a dialog to the user; a missing file and the save result are
    // just logged.
    if (bitmap == null || bitmap.isBitmapEmpty()) {
      LogHelper.i("QuickGameFragment: captured bitmap is null or empty")
      DialogHelper.showCustomDialog(
        message = getString(R.string.text_bingo_capture_image_failed),
        activity = requireActivity(),
      )
      return
    }
    val file = AccountExifStore.getAccountImageFile(requireActivity(), userInfo.userName) ?: run {
      LogHelper.e("QuickGameFragment: Failed to create file for account: ${userInfo.userName}")
      return
    }
    LogHelper.i("QuickGameFragment: Saving image to file: ${file.absolutePath}")
    val saveResult = AccountExifStore.saveAccountImage(requireActivity(), file, bitmap, userInfo)
    LogHelper.i("QuickGameFragment: Image saved result: $saveResult, file: ${file.absolutePath}")
  }

  /**
   * Draws the activity's decor root view into a bitmap of the same size; it returns null when
   * either side is zero or below, or when drawing throws. RGB_565 uses 2 bytes per pixel, so a
   * 1080 by 2400 view needs 5,184,000 bytes.
   */
  fun captureScreen(): Bitmap? {
    var screenshot: Bitmap? = null
    try {
      val rootView = requireActivity().window.decorView.rootView

      val width = rootView.width
      if (width <= 0) {
        return null
      }

      val height = rootView.height
      if (height <= 0) {
        return null
      }

      screenshot =
        createBitmap(rootView.width, rootView.height, Bitmap.Config.RGB_565)
      val canvas = Canvas(screenshot)
      rootView.draw(canvas)
    } catch (e: Exception) {
      e.printStackTrace()
      screenshot = null
    }
    return screenshot
  }

  /**
   * Checks only the dimensions, not the pixel contents.
   */
  fun Bitmap.isBitmapEmpty(): Boolean {
    return width <= 0 || height <= 0
  }

  override val layoutId: Int
    get() = R.layout.fragment_bingo_quick_game

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    setupViews(view)
    registerPermissionLauncher()
    observeRegisterResult()
    startQuickRegister()
  }

  /**
   * Example for a notched device rotated to ROTATION_90 with insets left 80, top 0, right 0 and
   * bottom 20: the padding becomes left 0, top 0, right 80 and bottom 20. In every other case the
   * insets are copied as they are.
   */
  override fun applyWindowInsets(
    safeAreaInsets: Insets,
    isLandscape: Boolean,
    screenRotation: Int
  ) {
    val hasNotch = DeviceUtil.hasNotch(requireActivity())
    // Only in landscape rotated to ROTATION_90 with a detected notch: the top inset is used
    // for both left and top padding, and the left inset becomes right padding.
    if (isLandscape && screenRotation == Surface.ROTATION_90 && hasNotch) {
      val top = safeAreaInsets.top
      mainLayout?.setPadding(
        /* left = */ top,
        /* top = */ top,
        /* right = */ safeAreaInsets.left,
        /* bottom = */ safeAreaInsets.bottom
      )
    } else {
      mainLayout?.setPadding(
        /* left = */ safeAreaInsets.left,
        /* top = */ safeAreaInsets.top,
        /* right = */ safeAreaInsets.right,
        /* bottom = */ safeAreaInsets.bottom
      )
    }
  }

  /**
   * Only the nullable references are cleared here; the lateinit views keep their last values until
   * the next setupViews.
   */
  override fun onDestroyView() {
    mainLayout = null
    permissionLauncher = null
    super.onDestroyView()
  }

  companion object {
    /**
     * Creates the screen with optional args.
     */
    fun newInstance(args: Bundle? = null): QuickGameFragment {
      return QuickGameFragment(args)
    }
  }
}
