/*
 * Hosts an SDK screen as a fragment inside a surface shown as a centered dialog, a bottom sheet or
 * a full-screen layer. onCreate looks up a configuration by the intent's key, then sizes the
 * window and the surface container, wires taps, back presses and insets, loads the first fragment
 * named by the intent and plays the enter animation. Every later step reads surfaceConfiguration
 * and the found views, so that order matters. The isSurfaceFinishing flag is shared by finish and
 * the enter animation. Fragments navigate through the NavigationController overrides, which lead
 * into loadFragment and the back-press callback.
 */
package cn.lanrivio.sdk.activity

import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Outline
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.activity.OnBackPressedCallback
import androidx.core.content.ContextCompat
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import cn.lanrivio.sdk.BingoSdkCore
import cn.lanrivio.sdk.R
import cn.lanrivio.sdk.ads.SdkFeatureGate
import cn.lanrivio.sdk.bind.BaseFragment
import cn.lanrivio.sdk.session2.ContextProvider
import cn.lanrivio.sdk.endpoint.dpToPx
import cn.lanrivio.sdk.navigation.NavigationController
import cn.lanrivio.sdk.dialog.ActivityConfiguration
import cn.lanrivio.sdk.dialog.UIConfiguration
import cn.lanrivio.sdk.surface.DialogPosition
import cn.lanrivio.sdk.surface.SurfaceConfiguration
import cn.lanrivio.sdk.dialog.FragmentType
import cn.lanrivio.sdk.surface.SurfaceInsetsResolver
import cn.lanrivio.sdk.surface.SurfaceSizeCalculator
import cn.lanrivio.sdk.util.DeviceUtil
import cn.lanrivio.sdk.util.LogHelper
import cn.lanrivio.sdk.view.MaxHeightFrameLayout
import kotlin.math.roundToInt

// 图层界面 Activity：承载弹窗、底部弹窗和全屏图层。
class BingoSurfaceActivity : BingoBaseActivity(), NavigationController {

    /**
     * Holds the dialog builder, surface settings and fragment arguments selected in initData; it
     * stays a default instance until then.
     */
    private var uiConfiguration = UIConfiguration()
    private var activityConfiguration = ActivityConfiguration.createDefault()
    private var surfaceConfiguration = SurfaceConfiguration()
    private var surfaceRoot: View? = null
    private var dimView: View? = null
    private var surfaceContainer: MaxHeightFrameLayout? = null
    private var fragmentContainer: View? = null

    /**
     * Orientation that the window and surface were last laid out for; onConfigurationChanged
     * compares against it to skip redundant relayouts.
     */
    private var currentOrientation: Int = 0

    /**
     * Set once closing starts, so finish runs its close path only once and a queued enter
     * animation will not start over an exit.
     */
    private var isSurfaceFinishing = false

    private fun initData() {
        // A missing extra or an unknown key both fall back to a fresh UIConfiguration, so the
        // activity always has some configuration to lay out.
        val configKey = intent.getStringExtra("fragment_configuration") ?: ""
        uiConfiguration = ContextProvider.uiConfigurations[configKey] ?: UIConfiguration()
        activityConfiguration = uiConfiguration.activityConfiguration
        surfaceConfiguration = uiConfiguration.surfaceConfiguration
        LogHelper.i("BingoSurfaceActivity onCreate UIConfiguration: $surfaceConfiguration")
    }

    // 初始化总根布局、遮罩层、图层容器和 Fragment 容器。
    private fun initViews() {
        surfaceRoot = findViewById(R.id.bingo_surface_root)
        dimView = findViewById(R.id.bingo_surface_dim)
        surfaceContainer = findViewById(R.id.bingo_surface_container)
        fragmentContainer = findViewById(R.id.bingo_surface_fragment_container)
    }

    // 设置点击遮罩关闭、内部点击拦截、系统返回和边距应用。
    private fun setListener() {
        // The listener hands the system-bar insets to the current fragment and returns them
        // unconsumed. Because configWindow turns off decor fitting, this is the only place the
        // bars' sizes reach the content.
        surfaceRoot?.let { rootView ->
            ViewCompat.setOnApplyWindowInsetsListener(rootView) { _, insets ->
                val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                applyFragmentEdge(systemBars)
                insets
            }
        }

        dimView?.setOnClickListener {
            requestCloseFromOutside()
        }

        // A click listener here consumes taps on the content so they never fall through to
        // dimView's close handler.
        surfaceContainer?.setOnClickListener {
            // 点击图层内容区不关闭图层。
        }

        // Registered with this activity as owner, so it is removed with the lifecycle. Navigation
        // back through popBackStack also ends up here.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val fragment = getCurrentFragment()
                if (fragment?.isTransparentBackground == true) {
                    LogHelper.i("Fragment handled back press")
                    return
                }
                // The first fragment is added to the back stack, so one entry means only the root
                // screen is left. Popping it would leave an empty container, so the activity
                // finishes instead.
                if (supportFragmentManager.backStackEntryCount > 1) {
                    supportFragmentManager.popBackStack()
                } else {
                    finish()
                }
            }
        })
    }

    // 窗口背景透明并关闭窗口级 dim，由内部容器负责遮罩和圆角。
    private fun configWindow() {
        // Content draws behind the system bars, and the insets listener in setListener decides how
        // far the fragment is pushed in.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val windowSize = getSurfaceWindowSize()
        window.setLayout(windowSize.first, windowSize.second)
        window.setGravity(Gravity.CENTER)
        val params = window.attributes
        params.dimAmount = 0f
        // Clears only FLAG_DIM_BEHIND by ANDing with its inverse and leaves every other window
        // flag as it was.
        params.flags = params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND.inv()
        window.setAttributes(params)
        configSystemBarColors()
        // The light-bar appearance flags are applied only when DeviceVersion reports support, and
        // navigation bars need a separate, further check.
        if (SdkFeatureGate.isAtLeastMarshmallow()) {
            val insetsController = WindowCompat.getInsetsController(window, window.decorView)
            insetsController?.isAppearanceLightStatusBars = activityConfiguration.isLightStatusBar
            if (SdkFeatureGate.isAtLeastOreo()) {
                insetsController?.isAppearanceLightNavigationBars = activityConfiguration.isLightNavigationBar
            }
        }
    }

    // 普通图层走 match_parent；全屏模式使用真实屏幕尺寸。
    private fun getSurfaceWindowSize(): Pair<Int, Int> {
        return if (surfaceConfiguration.mode == DialogPosition.FULL_SCREEN) {
            // Full screen sizes the window to the real screen in pixels, taken from the pair's
            // first and second values.
            DeviceUtil.getRealScreenSize(this)
        } else {
            ViewGroup.LayoutParams.MATCH_PARENT to ViewGroup.LayoutParams.MATCH_PARENT
        }
    }

    private fun configSystemBarColors() {
        if (!SdkFeatureGate.isBelowApi35()) return
        if (surfaceConfiguration.mode == DialogPosition.FULL_SCREEN) {
            // A resource id of 0 means none was configured, so the SDK white color is used for
            // that bar.
            val statusBarColor = if (activityConfiguration.statusBarColor == 0) {
                ContextCompat.getColor(this, R.color.color_bingo_white)
            } else {
                ContextCompat.getColor(this, activityConfiguration.statusBarColor)
            }
            val navigationColor = if (activityConfiguration.navigationBar == 0) {
                ContextCompat.getColor(this, R.color.color_bingo_white)
            } else {
                ContextCompat.getColor(this, activityConfiguration.navigationBar)
            }
            window.statusBarColor = statusBarColor
            window.navigationBarColor = navigationColor
        } else {
            // 普通图层的遮罩由 dimView 绘制，系统栏保持透明。
            window.statusBarColor = Color.TRANSPARENT
            window.navigationBarColor = Color.TRANSPARENT
        }
    }

    // 应用图层容器尺寸、遮罩、圆角和对齐方式。
    private fun configSurface() {
        val screenSize = DeviceUtil.getRealScreenSize(this)
        val screenWidth = screenSize.first
        val screenHeight = screenSize.second

        // Computes the container's width and maxHeight from the real screen size and surface
        // settings. Both are ignored in full-screen mode below.
        val surfaceSize = SurfaceSizeCalculator.measure(screenWidth, screenHeight, surfaceConfiguration)

        dimView?.setBackgroundColor(getSurfaceDimColor())
        surfaceContainer?.apply {
            // Full screen passes 0 instead of the computed max height, so the container has no
            // calculated height cap.
            setSurfaceMaxHeight(if (surfaceConfiguration.mode == DialogPosition.FULL_SCREEN) 0 else surfaceSize.maxHeight)
            // Non-positive minHeightDp means no minimum. Otherwise the pixel value is truncated,
            // so a value of 120.7 px becomes 120.
            minimumHeight = if (surfaceConfiguration.minHeightDp <= 0) 0 else dpToPx(surfaceConfiguration.minHeightDp.toFloat()).toInt()
            val params = this.layoutParams as FrameLayout.LayoutParams
            params.width = if (surfaceConfiguration.mode == DialogPosition.FULL_SCREEN) ViewGroup.LayoutParams.MATCH_PARENT else surfaceSize.width
            params.height = if (surfaceConfiguration.mode == DialogPosition.FULL_SCREEN) {
                ViewGroup.LayoutParams.MATCH_PARENT
            } else if (surfaceConfiguration.mode == DialogPosition.CENTER_DIALOG) {
                ViewGroup.LayoutParams.WRAP_CONTENT
            } else {
                ViewGroup.LayoutParams.WRAP_CONTENT
            }
            // The container sits in a FrameLayout, so its gravity places it in the root: centered,
            // at the bottom or filling it.
            params.gravity = resolveSurfaceGravity()
            this.layoutParams = params
            applySurfaceCornerRadius(this)
        }

        // The fragment container fills the surface only in full screen. Otherwise it wraps its
        // content, so the fragment's height drives the surface height up to its cap.
        fragmentContainer?.let { container ->
            val params = container.layoutParams
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
            params.height = if (surfaceConfiguration.mode == DialogPosition.FULL_SCREEN) {
                ViewGroup.LayoutParams.MATCH_PARENT
            } else {
                ViewGroup.LayoutParams.WRAP_CONTENT
            }
            container.layoutParams = params
        }
    }

    // 播放透明遮罩淡入与图层容器缩放淡入；全屏图层不做进场动效。
    private fun playSurfaceEnterAnimation() {
        // Full screen resets alpha and scale to their resting values, in case an earlier run or
        // exit left them changed.
        if (surfaceConfiguration.mode == DialogPosition.FULL_SCREEN) {
            dimView?.alpha = 1f
            surfaceContainer?.apply {
                alpha = 1f
                scaleX = 1f
                scaleY = 1f
            }
            return
        }

        // Cancels running animations first so a repeated call starts cleanly from the reset values
        // below.
        dimView?.animate()?.cancel()
        surfaceContainer?.animate()?.cancel()

        dimView?.alpha = 0f
        surfaceContainer?.apply {
            alpha = 0f
            scaleX = SURFACE_ENTER_START_SCALE
            scaleY = SURFACE_ENTER_START_SCALE
        }

        // post 到容器的消息队列中播放；若已开始关闭则跳过。
        surfaceContainer?.post {
            // If finish ran before this queued message, the enter animation is skipped so it
            // cannot undo the exit fade.
            if (isSurfaceFinishing) return@post

            dimView?.animate()
                ?.alpha(1f)
                ?.setDuration(SURFACE_ENTER_DURATION_MS)
                ?.start()

            surfaceContainer?.animate()
                ?.alpha(1f)
                ?.scaleX(1f)
                ?.scaleY(1f)
                ?.setDuration(SURFACE_ENTER_DURATION_MS)
                ?.start()
        }
    }

    // 普通图层关闭前使用缩放淡出动画，动画由遮罩层和内容容器同时进行。
    private fun playSurfaceExitAnimation(onEnd: () -> Unit) {
        // The dim fade runs on its own, and completion is tied only to the container's animation.
        dimView?.animate()
            ?.alpha(0f)
            ?.setDuration(SURFACE_EXIT_DURATION_MS)
            ?.start()
        val container = surfaceContainer
        // Without a container the callback runs at once, so closing never waits on an animation
        // that does not exist.
        if (container == null) {
            onEnd.invoke()
            return
        }
        container.animate()
            .alpha(0f)
            .scaleX(SURFACE_EXIT_END_SCALE)
            .scaleY(SURFACE_EXIT_END_SCALE)
            .setDuration(SURFACE_EXIT_DURATION_MS)
            .withEndAction { onEnd.invoke() }
            .start()
    }

    /**
     * Rounds and clips the container's corners from cornerRadiusDp. Full screen or a non-positive
     * radius removes the outline and clipping altogether.
     */
    private fun applySurfaceCornerRadius(container: View) {
        val radiusPx = if (surfaceConfiguration.mode == DialogPosition.FULL_SCREEN) {
            0f
        } else {
            dpToPx(surfaceConfiguration.cornerRadiusDp)
        }
        if (radiusPx <= 0f) {
            container.clipToOutline = false
            container.outlineProvider = null
        } else {
            // 按容器尺寸裁剪出圆角轮廓。
            container.outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) {
                    // The rectangle is built from the view's size when the outline is queried, so
                    // the rounding matches the container's current size.
                    outline.setRoundRect(0, 0, view.width, view.height, radiusPx)
                }
            }
            container.clipToOutline = true
        }
    }

    /**
     * Turns dimAmount into a black scrim color. For example, 0.5 gives alpha 128 after rounding
     * 127.5, while 1.4 is clamped to 1 and gives 255. With dimming disabled, the color is fully
     * transparent.
     */
    private fun getSurfaceDimColor(): Int {
        if (!surfaceConfiguration.backgroundDimEnabled) return Color.TRANSPARENT
        val dimAmount = surfaceConfiguration.dimAmount.coerceIn(0f, 1f)
        val alpha = (dimAmount * 255f).roundToInt()
        return Color.argb(alpha, 0, 0, 0)
    }

    /**
     * The when covers all three DialogPosition values. A bottom sheet left at the default CENTER
     * gravity is moved to the bottom edge and centered horizontally, while any other configured
     * gravity is kept as it is.
     */
    private fun resolveSurfaceGravity(): Int {
        return when (surfaceConfiguration.mode) {
            DialogPosition.BOTTOM_SHEET -> {
                if (surfaceConfiguration.gravity == Gravity.CENTER) Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM else surfaceConfiguration.gravity
            }
            DialogPosition.CENTER_DIALOG -> surfaceConfiguration.gravity
            DialogPosition.FULL_SCREEN -> Gravity.CENTER
        }
    }

    // 点击遮罩关闭前询问 Fragment 是否阻止取消。
    private fun requestCloseFromOutside() {
        val fragment = getCurrentFragment()
        if (fragment != null && !fragment.isCancelable) {
            return
        }
        // Tapping outside closes the surface only when the configuration allows it. finish then
        // runs the exit animation.
        if (surfaceConfiguration.cancelOnTouchOutside) {
            finish()
        }
    }

    private fun loadFragmentByType() {
        // Without a fragment_type extra, nothing is loaded and the surface shows an empty
        // container. A name that is not a FragmentType logs an error and finishes the
        // activity.
        intent.getStringExtra("fragment_type")?.let { typeName ->
            val type = runCatching { FragmentType.valueOf(typeName) }.getOrNull()
            if (type == null) {
                LogHelper.e("BingoSurfaceActivity invalid fragment type: $typeName")
                finish()
                return
            }
            // The fragment's class name is used as its tag, so loadFragment can later find an
            // existing instance of the same screen and return to it.
            val fragment = type.createFragment(uiConfiguration.args)
            loadFragment(
                fragment,
                addToBackStack = true,
                tag = fragment.javaClass.simpleName
            )
        }
    }

    /**
     * Returns null when the container is empty or holds a fragment that is not a BaseFragment, and
     * callers then skip fragment-specific handling.
     */
    private fun getCurrentFragment(): BaseFragment? {
        return supportFragmentManager.findFragmentById(R.id.bingo_surface_fragment_container) as? BaseFragment
    }

    private fun applyFragmentEdge(insets: Insets) {
        val fragment = getCurrentFragment()
        // Uses the orientation this activity tracked rather than reading the configuration again.
        // When the orientation is locked, this is the value taken from the SDK settings.
        val isLandScape = DeviceUtil.isLandScape(currentOrientation)
        val rotation = DeviceUtil.getScreenRotation(this)
        val edgeInsets = SurfaceInsetsResolver.resolveInsets(insets, surfaceConfiguration)
        fragment?.applyWindowInsets(edgeInsets, isLandScape, rotation)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A locked orientation is both requested from the system and recorded from the settings,
        // so later layout decisions ignore the device's actual rotation.
        if (ContextProvider.sessionState.isOrientationDefined) {
            requestedOrientation = ContextProvider.sessionState.activityOrientation
            currentOrientation = ContextProvider.sessionState.orientationValue
        } else {
            currentOrientation = resources.configuration.orientation
        }
        // The configuration must be loaded before the layout is sized, and the views must be found
        // before listeners, fragments and animations use them.
        initData()
        setContentView(R.layout.activity_bingo_surface)
        initViews()
        configWindow()
        configSurface()
        setListener()
        loadFragmentByType()
        playSurfaceEnterAnimation()
    }

    // 普通图层退场时先播放 Surface 内部退场动画，再关闭 Activity；全屏模式仍沿用 Activity 动画。
    override fun finish() {
        // Guards against a second call, for example from both a dim tap and a back press, which
        // would restart the exit animation.
        if (isSurfaceFinishing) return
        if (surfaceConfiguration.mode == DialogPosition.FULL_SCREEN) {
            isSurfaceFinishing = true
            finishWithActivityAnimation()
            return
        }

        isSurfaceFinishing = true
        playSurfaceExitAnimation {
            // The surface's own fade-out and scale already played, so the window transition is set
            // to none to avoid a second animation.
            finishWithoutActivityAnimation()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        LogHelper.i("BingoSurfaceActivity onConfigurationChanged: ${newConfig.orientation}")
        if (ContextProvider.sessionState.isOrientationDefined) {
            LogHelper.i("BingoSurfaceActivity screen orientation is set, ignoring system orientation change")
            return
        }
        val orientation = newConfig.orientation
        // Only a real change of orientation resizes the window and surface. Requesting insets then
        // re-sends them so the fragment receives margins for the new orientation.
        if (orientation != currentOrientation) {
            currentOrientation = orientation
            configWindow()
            configSurface()
            surfaceRoot?.let { ViewCompat.requestApplyInsets(it) }
        }
    }

    override fun onDestroy() {
        clearListeners()
        // Fragments are removed before super.onDestroy. commitAllowingStateLoss is used because
        // state may already be saved by this point, when a plain commit would throw.
        clearFragments()
        super.onDestroy()
        LogHelper.i("BingoSurfaceActivity onDestroy")
        // 主登录界面关闭时通知用户代理。
        if (intent.getStringExtra("fragment_type") == "FRAGMENT_MAIN_LOGIN") {
            BingoSdkCore.getUserDelegate().resetLoginProcessing()
        }
    }

    private fun finishWithoutActivityAnimation() {
        super.finish()
        overridePendingTransition(0, 0)
    }

    private fun finishWithActivityAnimation() {
        super.finish()
        // Full-screen surfaces close with the configured window animations instead of the surface
        // fade.
        overridePendingTransition(activityConfiguration.finishEnterAnimResId, activityConfiguration.finishExitAnimResId)
    }

    private fun clearFragments() {
        supportFragmentManager.fragments.forEach {
            supportFragmentManager.beginTransaction()
                .remove(it)
                .commitAllowingStateLoss()
        }
    }

    private fun clearListeners() {
        // Detaches the listeners and stops any running animation so that no callback fires into a
        // destroyed activity.
        surfaceRoot?.let { ViewCompat.setOnApplyWindowInsetsListener(it, null) }
        dimView?.setOnClickListener(null)
        surfaceContainer?.setOnClickListener(null)
        fragmentContainer = null
        dimView?.animate()?.cancel()
        surfaceContainer?.animate()?.cancel()
    }

    override fun replaceFragment(fragment: BaseFragment, args: Bundle?, addToBack: Boolean, tag: String?, mEnterAnimResId: Int, mExitAnimResId: Int, mPopEnterResId: Int, mPopExitResId: Int) {
        // Any animation id left at 0 is replaced with the SDK fade-in or fade-out, so navigation
        // between fragments always animates.
        val mEnterAnimResId = mEnterAnimResId.takeIf { it != 0 } ?: R.anim.bingo_anim_alpha_in
        val mExitAnimResId = mExitAnimResId.takeIf { it != 0 } ?: R.anim.bingo_anim_alpha_out
        val mPopEnterResId = mPopEnterResId.takeIf { it != 0 } ?: R.anim.bingo_anim_alpha_in
        val mPopExitResId = mPopExitResId.takeIf { it != 0 } ?: R.anim.bingo_anim_alpha_out
        loadFragment(
            fragment,
            args,
            addToBack,
            tag,
            mEnterAnimResId,
            mExitAnimResId,
            mPopEnterResId,
            mPopExitResId
        )
    }

    override fun popBackStack() {
        // Back navigation goes through the dispatcher, so it follows the same rules as the system
        // back button, including finishing on the last entry.
        onBackPressedDispatcher.onBackPressed()
    }

    private fun loadFragment(
        fragment: BaseFragment,
        args: Bundle? = null,
        addToBackStack: Boolean = false,
        tag: String? = null,
        enterAnimResId: Int = 0,
        exitAnimResId: Int = 0,
        popEnterResId: Int = 0,
        popExitResId: Int = 0
    ) {
        // Arguments are set only when provided, so arguments attached earlier, such as those from
        // createFragment, are kept.
        if (args != null) {
            fragment.arguments = args
        }

        val existingFragment = supportFragmentManager.findFragmentByTag(tag)
        // When a fragment with the same tag is found, the stack is popped back to that entry,
        // keeping it on top, and the new instance is not used.
        if (existingFragment != null && isInBackStack(existingFragment)) {
            LogHelper.i("Fragment with tag: $tag already exists in back stack, popping back stack")
            supportFragmentManager.popBackStack(tag, 0)
            return
        }

        // The replace targets the same container that getCurrentFragment reads, and the back-stack
        // entry is named by the tag so the pop above can find it.
        supportFragmentManager.beginTransaction()
            .setCustomAnimations(enterAnimResId, exitAnimResId, popEnterResId, popExitResId)
            .replace(R.id.bingo_surface_fragment_container, fragment, tag)
            .let {
                if (addToBackStack) {
                    it.addToBackStack(tag)
                } else {
                    it
                }
            }
            .commit()
    }

    private fun isInBackStack(target: Fragment): Boolean {
        // Returns true when the back stack has any entry and a fragment with the target's tag is
        // currently found.
        return supportFragmentManager.backStackEntryCount > 0 && supportFragmentManager.findFragmentByTag(target.tag) != null
    }

    private companion object {
        /**
         * Entry is slightly slower than exit: 180 ms versus 140 ms. Entry grows from 0.94 to full
         * size, and exit shrinks to 0.96 while fading out.
         */
        const val SURFACE_ENTER_DURATION_MS = 180L
        const val SURFACE_EXIT_DURATION_MS = 140L
        const val SURFACE_ENTER_START_SCALE = 0.94f
        const val SURFACE_EXIT_END_SCALE = 0.96f
        const val finishEnterAnimResId = 0
        const val finishExitAnimResId = 0
    }
}
