/*
 * Shows a web page full screen in the host activity, with a small controller bar that has back,
 * forward, refresh and exit buttons. onViewCreated reads the url and the optional data from the
 * fragment arguments, binds the views, sets up the WebView with its clients and a
 * WebViewCommunication bridge, and then loads the url. Messages from the page arrive as typed
 * events, and handleMessage dispatches them. They can close the screen, return the start data,
 * open media viewers, update unread counts, switch account, or save a password or email into the
 * session user. The fragment also sends the keyboard height to the page, pads the layout for
 * insets and rotation, and answers the page's file chooser with a gallery picker, releasing
 * everything in onDestroyView and onDestroy.
 */
package cn.lanrivio.sdk.lifecycle

import android.animation.ObjectAnimator
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.view.Surface
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.AccelerateDecelerateInterpolator
import android.webkit.ValueCallback
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.Insets
import androidx.lifecycle.lifecycleScope
import cn.lanrivio.sdk.BingoSdkCore
import cn.lanrivio.sdk.R
import cn.lanrivio.sdk.config.ConfigHolder
import cn.lanrivio.sdk.crypto.PasswordHasher
import cn.lanrivio.sdk.dialog.AppLinkWebViewClient
import cn.lanrivio.sdk.dialog.WebChromeHandler
import cn.lanrivio.sdk.engine.ImageEngine
import cn.lanrivio.sdk.ads.DialogLauncher
import cn.lanrivio.sdk.ads.FileUriUtil
import cn.lanrivio.sdk.ads.UserSessionManager
import cn.lanrivio.sdk.bind.BaseFragment
import cn.lanrivio.sdk.model.PasswordEncryptedType
import cn.lanrivio.sdk.picker2.MediaType
import cn.lanrivio.sdk.pictureselector.PictureSelector
import cn.lanrivio.sdk.pictureselector.entity.LocalMedia
import cn.lanrivio.sdk.pictureselector.interfaces.OnResultCallbackListener
import cn.lanrivio.sdk.session2.ContextProvider
import cn.lanrivio.sdk.style.AnimationStyle
import cn.lanrivio.sdk.style.TitleBarStyle
import cn.lanrivio.sdk.ui.ImeState
import cn.lanrivio.sdk.ui.WebViewCommunication
import cn.lanrivio.sdk.ui.WebViewEvent
import cn.lanrivio.sdk.util.DeviceUtil
import cn.lanrivio.sdk.util.LogHelper
import cn.lanrivio.sdk.util2.dpToPx
import cn.lanrivio.sdk.util2.pxToDp
import cn.lanrivio.sdk.util2.trimOrEmpty
import cn.lanrivio.sdk.view.WebController
import java.io.File
import kotlin.math.max
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class FullScreenWebFragment(arguments: Bundle? = null) : BaseFragment(arguments) {

    /**
     * Root and content containers. contentLayout receives the inset padding in applyWindowInsets,
     * and its top padding is subtracted when the keyboard height is measured.
     */
    private var mainLayout: ConstraintLayout? = null
    private var contentLayout: ConstraintLayout? = null

    /**
     * Each lateinit view below is assigned in bindViews or setupToolbarListeners, so none can be
     * used before onViewCreated has called bindViews.
     */
    private lateinit var webView: WebView
    private lateinit var webController: WebController
    private lateinit var ivRefresh: AppCompatImageView
    private lateinit var ivBack: AppCompatImageView
    private lateinit var ivForward: AppCompatImageView
    private lateinit var globalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener

    /**
     * Set only when the arguments carry a non-empty "url". onViewCreated checks isInitialized
     * before it loads.
     */
    private lateinit var url: String
    /**
     * Optional start data from the arguments. Message type 15 sends it back to the page, trimmed,
     * or empty when absent.
     */
    private var paraData: String? = null
    private var refreshAnimator: ObjectAnimator? = null
    /**
     * Read from the "type" argument. Bundle.getInt yields 0 when the key is missing.
     */
    private var type: Int? = null
    /**
     * Created in setupWebView. The keyboard listener and every reply to the page go through it.
     */
    internal lateinit var webViewCommunication: WebViewCommunication


    /**
     * Upper bound on picked files. handleFileSelectLimit can replace it, and openFilePicker reads
     * it each time the picker opens.
     */
    private var fileSelectLimit: Int = 3
    /**
     * Passed to the picker as its maximum video size. It is replaced under the same rule as
     * fileSelectLimit.
     */
    private var videoSizeLimit: Long = 200000000
    /**
     * The WebView's pending chooser callback. It is held from the chooser request until the picker
     * returns a result or is cancelled, and is then cleared.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null


    /**
     * Runs first in onViewCreated. A missing bundle or an empty url finishes the host activity and
     * returns early, leaving url uninitialized and paraData and type unchanged.
     */
    private fun readArguments() {
        val bundle = arguments
        if (bundle == null) {
            LogHelper.e("arguments is null")
            requireActivity().finish()
            return
        }
        val urlArgument = bundle.getString("url")
        if (urlArgument.isNullOrEmpty()) {
            LogHelper.e("url is null")
            requireActivity().finish()
            return
        }
        url = urlArgument
        paraData = bundle.getString("data") // 允许为空
        LogHelper.i("Load data from arguments: url = $url, data = $paraData")
        type = bundle.getInt("type")
    }

    private fun setupWebView() {
        // WebView 基础设置
        webView.settings.apply {
            javaScriptEnabled = true // 启用JS
            setSupportZoom(true)
            useWideViewPort = true // 适配宽屏
            loadWithOverviewMode = true // 缩放至屏幕大小
            domStorageEnabled = true // 启用本地存储
            builtInZoomControls = true
            displayZoomControls = false
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            cacheMode = WebSettings.LOAD_NO_CACHE // 不使用缓存
        }

        // When a page starts loading, the refresh icon is greyed out and disabled.
        // updateNavigationIcons re-enables it once progress reaches 100, so refresh cannot be
        // tapped during a load.
        webView.webViewClient = AppLinkWebViewClient(requireActivity()).apply {
            setPageStartedListener {
                disableView(ivRefresh)
            }
        }

        // WebView 进度
        webView.webChromeClient = WebChromeHandler(requireActivity()).apply {
            // Only a progress value of exactly 100 refreshes the icons; values in between are
            // ignored.
            setProgressListener { progress ->
                if (progress == 100) {
                    // 加载完成
                    updateNavigationIcons()
                }
            }
            // The callback is kept in the field so the picker's listener in openFilePicker can
            // answer it later. True is returned only when a callback exists and the picker has
            // been opened.
            setFileChooserListener { _, filePathCallback, _ ->
                LogHelper.i("onShowFileChooser called")
                if (filePathCallback != null) {
                    this@FullScreenWebFragment.filePathCallback = filePathCallback
                    openFilePicker()
                    true
                } else {
                    false
                }
            }
        }

        // Must be assigned before the layout listener first fires, because that listener sends
        // keyboard events through it.
        webViewCommunication = WebViewCommunication(webView)

        // 监听 ImeState
        lifecycleScope.launch {
            ImeState.events.collect { state ->
                LogHelper.i("Ime state changed: $state")
            }
        }

        // 处理H5发来的消息
        lifecycleScope.launch {
            // Only Received events reach handleMessage; any other WebViewEvent kind on the same
            // flow is dropped here.
            webViewCommunication.messages.filterIsInstance<WebViewEvent.Received>().collect { message ->
                handleMessage(message.type, message.data)
            }
        }

        // 监听WebView 调JS返回的错误
        lifecycleScope.launch {
            webViewCommunication.errors.collect { msg ->
                LogHelper.i("Received error from WebView: $msg")
            }
        }
    }

    private fun loadUrl() {
        LogHelper.i("Loading URL: $url")
        webView.loadUrl(url)
    }

    /**
     * Finds the views by id, then wires the toolbar clicks and the keyboard listener. It runs
     * before setupWebView, so webView and ivRefresh exist when the clients that use them are
     * attached.
     */
    private fun bindViews(view: View) {
        webView = view.findViewById(R.id.bingo_webView)
        mainLayout = view.findViewById(R.id.bingo_layout_main)
        contentLayout = view.findViewById(R.id.bingo_layout_content)

        webController = view.findViewById(R.id.bingo_web_controller)

        setupToolbarListeners(view)
        setupKeyboardListener()
    }

    private fun setupKeyboardListener() {
        // 监听布局变化，当键盘弹出时，向H5传递高度
        val root = requireActivity().window.decorView
        // Runs on every layout pass of the decor view. The keyboard height is the root height
        // minus the visible frame's bottom, minus both paddings. Example: root 2400 px, visible
        // bottom 1500, content padding 60 and controller padding 40 give 800 px. That is above
        // 0.15 × 2400 = 360, so the keyboard counts as shown and its dp height is sent with code
        // 35. Otherwise 0 is sent with code 36.
        globalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
            val contentPaddingY = contentLayout?.paddingTop ?: 0
            // Fourth value of the controller's container padding. applyWindowInsets passes the
            // bottom inset in that position of setContainerPadding.
            val containerPaddingY = webController.getContainerPadding()[3]
            val rect = Rect()
            root.getWindowVisibleDisplayFrame(rect)
            val screenHeight = root.rootView.height
            val keypadHeight = screenHeight - rect.bottom - contentPaddingY - containerPaddingY
            // Clamped at zero because the subtracted paddings can exceed the gap when no keyboard
            // is open. The show test below uses the unclamped pixel value.
            val keypadHeightDp = keypadHeight.pxToDp().coerceAtLeast(0)
            val show = keypadHeight.toDouble() > screenHeight * 0.15
            // Published on every layout pass, even when the state is unchanged. The collector in
            // setupWebView only logs it.
            ImeState.update(show)
            if (show) {
                val json = JSONObject()
                json.put("keyboardHeight", keypadHeightDp)
                webViewCommunication.sendToH5(json.toString(), 35)
            } else {
                val json = JSONObject()
                json.put("keyboardHeight", 0)
                webViewCommunication.sendToH5(json.toString(), 36)
            }
        }
        // 添加监听
        val observer = root.viewTreeObserver
        // Registered on the decor view's observer. onDestroyView removes this same listener
        // instance from that observer.
        observer.addOnGlobalLayoutListener(globalLayoutListener)
    }

    private fun setupToolbarListeners(view: View) {
        // 处理控制器
        val exitButton: Button = view.findViewById(R.id.bingo_btn_back_game)
        // Leaves the whole screen by finishing the activity, unlike ivBack, which only steps back
        // through page history.
        exitButton.setOnClickListener {
            requireActivity().finish()
        }
        ivBack = view.findViewById(R.id.bingo_iv_back)
        ivForward = view.findViewById(R.id.bingo_iv_forward)
        ivRefresh = view.findViewById(R.id.bingo_iv_refresh)

        ivBack.setOnClickListener {
            if (webView.canGoBack()) {
                webView.goBack()
            }
        }
        ivForward.setOnClickListener {
            if (webView.canGoForward()) {
                webView.goForward()
            }
        }
        // A reload starts a new page load, which disables this icon through the page-start
        // listener until progress 100 stops the spin.
        ivRefresh.setOnClickListener {
            webView.reload()
            startRefreshAnimation(ivRefresh)
        }
    }

    private fun startRefreshAnimation(view: AppCompatImageView) {
        // 定义旋转角度为360度
        val rotationAngle = 360f
        // 创建一个ObjectAnimator，对view的rotate属性进行动画
        val rotate = ObjectAnimator.ofFloat(view, View.ROTATION, 0f, rotationAngle)
        // 设置动画重复模式为重启
        rotate.repeatMode = ObjectAnimator.RESTART
        // 设置动画重复次数为无限
        rotate.repeatCount = ObjectAnimator.INFINITE
        // 设置动画插值器为加速减速插值器
        rotate.interpolator = AccelerateDecelerateInterpolator()
        // 设置动画持续时间为1000毫秒
        rotate.duration = 1000
        // 开始旋转动画
        rotate.start()
        // Kept so that updateNavigationIcons can end the spin and releaseAnimation can cancel it.
        // Each tap replaces the stored reference with the new animator.
        refreshAnimator = rotate
    }

    private fun enableView(view: AppCompatImageView) {
        // Color 0 is fully transparent, which removes the disabled tint so the icon draws in its
        // own colors.
        view.setColorFilter(0)
        view.isEnabled = true
    }

    private fun disableView(view: AppCompatImageView) {
        // The tint and isEnabled change together, so a grey icon also ignores clicks.
        view.setColorFilter(ContextCompat.getColor(requireContext(), R.color.color_bingo_web_icon_disabled))
        view.isEnabled = false
    }

    /**
     * Entry point for page messages. Besides the collector in setupWebView, it is internal, so
     * other code in the module can call it. The parameter paraData shadows the field of the same
     * name, so this.paraData means the start data from the arguments. Types not listed fall into
     * the empty else branch.
     */
    internal fun handleMessage(type: Int, paraData: String?) {
        // 类型12携带密码，不输出内容
        LogHelper.i("Handle message type: $type, data: ${if (type == 12) "***" else paraData}")
        when (type) {
            1 -> {
                // 关闭WebView
                requireActivity().finish()
            }
            15 -> {
                // Replies to the page with code 1 and the start data from the arguments, not the
                // incoming payload.
                webViewCommunication.sendToH5(this.paraData.trimOrEmpty(), 1)
            }
            25 -> { // 图片放大展示 viewImageFullScreen
                viewImageFullScreen(paraData)
            }
            26 -> {
                // 对方客服回复的消息数
                handleCustomerServiceInfo(paraData)
            }
            27 -> {
                handleFileSelectLimit(paraData)
            }
            33 -> {
                // 清空当前类型的消息
                LogHelper.i("Clear window msg , type : $paraData")
                clearWindowMsg(paraData)
            }
            11 -> {
                // 切换账号
                ContextProvider.sessionState.scope.launch {
                    val activity = ContextProvider.sessionState.activityRef.get()
                    requireActivity().finish()
                    delay(200)
                    if (activity != null) {
                        if (activity.isFinishing || activity.isDestroyed) {
                            LogHelper.w("Current activity is finishing or destroyed, force logout")
                            BingoSdkCore.getInstance().forceLogout()
                        } else {
                            LogHelper.i("Switching account, current activity: $activity")
                            BingoSdkCore.getInstance().logout(activity, true)
                            // 主动调用BingoSdkCore.getInstance().logout
                        }
                    } else {
                        BingoSdkCore.getInstance().forceLogout()
                    }
                }
            }
            12 -> {
                // 处理记住密码
                updateAccountPassword(paraData)
            }
            16 -> {
                // 处理绑定邮箱
                updateAccountEmail(paraData)
            }
            else -> {
            }
        }
    }

    /**
     * Saves a remembered password only when userName, password and salt are all non-empty and
     * userName equals the current session user's name. The stored value is the salted hash from
     * PasswordHasher, and the type is marked SHA256. copy keeps every other user field. Malformed
     * JSON is caught and only logged.
     */
    private fun updateAccountPassword(paraData: String?) {
        LogHelper.i("Update account password")
        try {
            val json = JSONObject(paraData)
            val userName = json.optString("userName", "")
            val password = json.optString("password", "")
            val salt = json.optString("salt", "")
            if (userName.isEmpty() || password.isEmpty() || salt.isEmpty()) {
                LogHelper.e("Invalid data for update account")
                return
            }
            val user = ContextProvider.sessionState.user
            if (user == null) {
                LogHelper.e("Current user is null, cannot update account")
                return
            }
            if (userName != user.userName) {
                LogHelper.e("User name mismatch: cannot update account")
                return
            }
            // 使用 salt 对密码进行加密处理
            val encryptedPassword = PasswordHasher.hashPassword(password, salt)

            val newUser = user.copy(password = encryptedPassword, passwordEncryptedType = PasswordEncryptedType.SHA256.value)
            UserSessionManager().saveUser(newUser)
        } catch (e: Exception) {
            LogHelper.e("Error parsing update account data: ${e.message}")
        }
    }

    /**
     * Same checks as updateAccountPassword, without the salt. On success the session user is saved
     * with the new email and isBindEmail set to 1.
     */
    private fun updateAccountEmail(paraData: String?) {
        LogHelper.i("Update account email with data: $paraData")
        try {
            val json = JSONObject(paraData)
            val userName = json.optString("userName", "")
            val email = json.optString("email", "")
            if (userName.isEmpty() || email.isEmpty()) {
                LogHelper.e("Invalid data for update account: $paraData")
                return
            }
            val user = ContextProvider.sessionState.user
            if (user == null) {
                LogHelper.e("Current user is null, cannot update account")
                return
            }
            if (userName != user.userName) {
                LogHelper.e("User name mismatch: cannot update account")
                return
            }
            val newUser = user.copy(email = email, isBindEmail = 1)
            UserSessionManager().saveUser(newUser)
        } catch (e: Exception) {
            LogHelper.e("Error parsing update account data: ${e.message}")
        }
    }

    /**
     * Each successful parse resets both values: a key missing from the JSON falls back to its
     * default, not to the previous value. Example: {"limit":5} gives a limit of 5 and a video size
     * of 200000000 again. Malformed JSON leaves both unchanged.
     */
    private fun handleFileSelectLimit(paraData: String?) {
        LogHelper.i("Handle file select limit with data: $paraData")
        try {
            val json = JSONObject(paraData)
            fileSelectLimit = json.optInt("limit", 3)
            videoSizeLimit = json.optLong("videoSize", 200000000)
        } catch (e: Exception) {
            LogHelper.e("Error parsing file select limit data: ${e.message}")
        }
    }

    /**
     * Status 1 stores count (0 if missing), refreshes the floating view and starts the sync.
     * Status 2 zeroes the count, refreshes and stops the sync. Any other status, including a
     * missing one (read as -1), does nothing.
     */
    private fun handleCustomerServiceInfo(paraData: String?) {
        try {
            val json = JSONObject(paraData)
            val status = json.optInt("status", -1) // 1: 展示消息数，2: 关闭展示
            if (status == 1) {
                val count = json.optInt("count", 0)
                ContextProvider.sessionState.customerServiceUnreadCount = count
                BingoSdkCore.getLifecycleDelegate().syncFloatingViewMsg()
                UserSessionManager().startCustomerServiceSync()
            } else if (status == 2) {
                // 关闭展示
                ContextProvider.sessionState.customerServiceUnreadCount = 0
                BingoSdkCore.getLifecycleDelegate().syncFloatingViewMsg()
                UserSessionManager().stopCustomerServiceSync()
            }
        } catch (e: Exception) {
            LogHelper.e("Error parsing customer service info: ${e.message}")
        }
    }

    /**
     * The media type defaults to 1 (image), and any type other than 1 or 2 shows nothing. An empty
     * url shows a toast instead of a viewer.
     */
    private fun viewImageFullScreen(paraData: String?) {
        // 通知客户端显示大尺寸图片 type： 1 表示图片，2表示视频
        LogHelper.i("View image full screen with data: $paraData")
        try {
            val json = JSONObject(paraData)
            val url = json.optString("url", "")
            val type = json.optInt("type", 1)
            if (url.isEmpty()) {
                LogHelper.e("URL is empty in viewImageFullScreen data: $paraData")
                Toast.makeText(requireActivity(), R.string.text_bingo_empty_image_url, Toast.LENGTH_SHORT).show()
                return
            }
            when (type) {
                1 -> {
                    // 图片
                    DialogLauncher.showFullImageViewer(requireActivity(), url)
                }
                2 -> {
                    // 视频
                    DialogLauncher.showFullVideoViewer(requireActivity(), url)
                }
            }
        } catch (e: Exception) {
            LogHelper.e("Error parsing view image data: ${e.message}")
        }
    }

    /**
     * paraData must be a non-empty digit string that names a float window type. Windows of that
     * type have their unread count zeroed, and the total of all the others becomes
     * floatingUnreadCount. Example: types 1, 2 and 4 with 3, 5 and 2 unread, and "2", leave counts
     * of 3, 0 and 2 and a total of 5.
     */
    private fun clearWindowMsg(paraData: String?) {
        LogHelper.i("clearWindowMsg  type: $paraData")
        // 更新 float message count
        if (paraData.isNullOrEmpty() || !android.text.TextUtils.isDigitsOnly(paraData)) {
            LogHelper.i("Invalid type for clearWindowMsg: $paraData")
            return
        }
        var unreadMsgCount = 0
        ContextProvider.sessionState.floatWindows.forEach {
            if (it.type == paraData.toInt()) {
                it.unreadMsgCount = 0
            } else {
                unreadMsgCount += it.unreadMsgCount
            }
        }
        ContextProvider.sessionState.floatingUnreadCount = unreadMsgCount
        BingoSdkCore.getLifecycleDelegate().syncFloatingViewMsg()
    }

    /**
     * The controller bar takes only the bottom inset. The content layout's top padding is the
     * larger of the top inset and 8dp converted to pixels. In landscape, the side paddings follow
     * the rotation, and the notch's top inset goes to the side opposite the other inset. Any other
     * rotation pads only the top. So does a direction of 90 or 270 when isLandscapeMode is false,
     * because the side values stay 0.
     */
    override fun applyWindowInsets(insets: Insets, isLandscapeMode: Boolean, direction: Int) {
        val hasNotch = DeviceUtil.hasNotch(requireActivity())
        var containerPaddingLeft = 0
        var containerPaddingTop = 0
        var containerPaddingRight = 0
        val containerPaddingBottom = insets.bottom
        // 横屏情况下 如果是刘海屏，则需要处理
        if (isLandscapeMode && hasNotch) {
            containerPaddingTop = insets.top
        }

        // 横屏情况下 根据旋转方向取两侧的安全区域
        if (isLandscapeMode) {
            when (direction) {
                Surface.ROTATION_90 -> {
                    containerPaddingLeft = insets.right
                }
                Surface.ROTATION_270 -> {
                    containerPaddingRight = insets.left
                }
            }
        }

        // 控制栏只处理底部安全区域
        webController.setContainerPadding(0, 0, 0, containerPaddingBottom)
        when (direction) {
            // Example: landscape with a notch, top inset 80, right inset 40, and 8dp as 22 px give
            // left 80, top 80, right 40 and bottom 0.
            Surface.ROTATION_90  -> {
                // 游戏内容区域左右
                contentLayout?.setPadding(
                    containerPaddingTop,
                    max(insets.top, 8f.dpToPx().toInt()),
                    containerPaddingLeft,
                    0
                )
            }
            Surface.ROTATION_270 -> {
                // 游戏内容区域左右
                contentLayout?.setPadding(
                    containerPaddingRight,
                    max(insets.top, 8f.dpToPx().toInt()),
                    containerPaddingTop,
                    0
                )
            }
            else -> {
                // 游戏内容区域左右
                contentLayout?.setPadding(0, max(insets.top, 8f.dpToPx().toInt()), 0, 0)
            }
        }
    }

    // Read by the host on back: the page goes back first, and only then the screen.
    override val isTransparentBackground: Boolean
        get() {
            if (webView.canGoBack()) {
                webView.goBack()
                return true
            }
            return super.isTransparentBackground
        }

    override val layoutId: Int
        get() = R.layout.fragment_bingo_full_screen_web

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Order matters here: arguments first, then the views, then the WebView setup that uses
        // those views, then the load.
        readArguments()
        bindViews(view)
        setupWebView()
        // Without a url readArguments has already finished the activity.
        if (::url.isInitialized) loadUrl()
    }

    override fun onDestroyView() {
        // Teardown for the view: stop loading, detach the chrome client, cancel the spin, dispose
        // of the bridge and remove the keyboard listener. The WebView itself is destroyed later,
        // in onDestroy.
        webView.stopLoading()
        webView.webChromeClient = null
        releaseAnimation()
        webViewCommunication.dispose()
        mainLayout = null
        // 移除键盘监听
        val observer = requireActivity().window.decorView.viewTreeObserver
        observer.removeOnGlobalLayoutListener(globalLayoutListener)
        super.onDestroyView()
    }

    /**
     * cancel leaves the icon at its current angle, unlike the end call in updateNavigationIcons,
     * which jumps to the final value.
     */
    fun releaseAnimation() {
        // 释放动画资源
        refreshAnimator?.cancel()
        refreshAnimator = null
    }

    override fun onDestroy() {
        // Runs after onDestroyView, so the WebView is destroyed only after its chrome client and
        // bridge have been released.
        webView.destroy()
        super.onDestroy()
    }

    // 更新导航图标
    fun updateNavigationIcons() {
        // end jumps the repeating spin to its final 360°, which looks the same as 0°. Refresh is
        // then re-enabled, and the back and forward icons follow the WebView's history.
        refreshAnimator?.let {
            if (it.isRunning) {
                it.end()
            }
        }
        enableView(ivRefresh)
        if (webView.canGoBack()) {
            enableView(ivBack)
        } else {
            disableView(ivBack)
        }

        if (webView.canGoForward()) {
            enableView(ivForward)
        } else {
            disableView(ivForward)
        }
    }


    /**
     * Opens the gallery for all media, taking the selection count and the maximum video size from
     * the current fields. The listener turns the picked paths into Uris, answers the stored
     * chooser callback, and then clears it, so a later chooser request starts fresh.
     */
    fun openFilePicker() {
        val activity = requireActivity()
        // 转场动画
        val animation = AnimationStyle().apply {
            setActivityAnimation(R.anim.bingo_anim_ps_enter, R.anim.bingo_anim_ps_exit)
        }
        // 标题栏样式
        val titleBarStyle = TitleBarStyle().apply {
            setTitleBarStyle(
                false,
                ContextCompat.getColor(activity, R.color.color_bingo_ps_grey),
                ContextCompat.getColor(activity, R.color.color_bingo_ps_grey)
            )
        }
        val fileSelectListener = object : OnResultCallbackListener<LocalMedia> {
            override fun onResult(result: MutableList<LocalMedia>) {
                // 结果回调
                val num = result.size
                val selectList: MutableList<String?> = ArrayList(result.size)
                for (media in result) {
                    selectList.add(media.path)
                }
                LogHelper.i("chose file onResult: $num, $selectList")
                if (filePathCallback != null) {
                    if (result.isEmpty()) {
                        filePathCallback?.onReceiveValue(emptyArray())
                    } else {
                        val imageUris: MutableList<Uri> = ArrayList<Uri>(result.size)
                        for (media in result) {
                            // A null path becomes an empty string, which then takes the file
                            // branch below.
                            val imagePath: String = media.path ?: ""
                            var uri: Uri
                            if (FileUriUtil.isContentUri(imagePath)) {
                                // 路径本身即是Uri
                                uri = Uri.parse(imagePath)
                            } else {
                                // Any path that is not a content Uri is treated as a filesystem
                                // path and wrapped with Uri.fromFile.
                                uri = Uri.fromFile(File(imagePath))
                            }
                            imageUris.add(uri)
                        }
                        filePathCallback?.onReceiveValue(imageUris.toTypedArray<Uri>())
                    }
                    filePathCallback = null
                }
            }

            override fun onCancel() {
                LogHelper.i("chose file onCancel")
                // 处理取消逻辑
                filePathCallback?.onReceiveValue(emptyArray())
                filePathCallback = null
            }
        }
        // 启动图片选择器
        val selectionModel = PictureSelector.create(activity)
            .openGallery(MediaType.ALL)
        selectionModel
            .setSelectorConfig(ConfigHolder.create())
            .setImageEngine(ImageEngine::class.java)
            .setAnimationStyle(animation)
            .setMaxVideoSize(videoSizeLimit)
            .setSelectNum(fileSelectLimit, fileSelectLimit, true)
            .setTitleBar(titleBarStyle)
        selectionModel.forResult(fileSelectListener)
    }

    companion object {
        /**
         * Equivalent to calling the constructor directly with the bundle.
         */
        fun newInstance(arguments: Bundle?): FullScreenWebFragment {
            val fragment = FullScreenWebFragment(arguments)
            return fragment
        }
    }
}
