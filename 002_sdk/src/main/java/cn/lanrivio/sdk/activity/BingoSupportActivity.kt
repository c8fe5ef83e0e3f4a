/*
 * Hosts one SDK screen whose fragment and window style are chosen from the launching intent.
 * onCreate takes the orientation from the shared session state, looks up a UIConfiguration by key
 * in ContextProvider, inflates the container layout, sizes and styles the window, installs back
 * handling and then creates the first fragment from the "fragment_type" extra. Later fragments
 * arrive through the FragmentListener methods and all go into the same container, with back stack
 * entries named by their tag. System bar insets and orientation changes are passed on to the
 * current BaseFragment, and onDestroy removes the insets listener and all fragments.
 */
package cn.lanrivio.sdk.activity

import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.activity.OnBackPressedCallback
import androidx.core.content.ContextCompat
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import cn.lanrivio.sdk.R
import cn.lanrivio.sdk.ads.SdkFeatureGate
import cn.lanrivio.sdk.dialog.ActivityConfiguration
import cn.lanrivio.sdk.dialog.FragmentType
import cn.lanrivio.sdk.dialog.ScreenRatio
import cn.lanrivio.sdk.dialog.UIConfiguration
import cn.lanrivio.sdk.bind.BaseFragment
import cn.lanrivio.sdk.navigation.NavigationController
import cn.lanrivio.sdk.session2.ContextProvider
import cn.lanrivio.sdk.util.DeviceUtil
import cn.lanrivio.sdk.util.LogHelper

class BingoSupportActivity : BingoBaseActivity(), NavigationController {

    /**
     * Filled by initData. It stays null when the key has no entry, and then the window is left
     * unstyled and the first fragment gets null args.
     */
    private var uiConfiguration: UIConfiguration? = null
    private var activityConfiguration: ActivityConfiguration? = null
    /**
     * Assigned in configWindow and read again by clearListeners in onDestroy, so configWindow must
     * run in onCreate before any teardown.
     */
    lateinit var rootView: View
        private set
    /**
     * Holds either the session's locked orientation or the resource orientation.
     * onConfigurationChanged compares against it, and the sizing and insets code use it for the
     * landscape check.
     */
    private var currentOrientation: Int = Configuration.ORIENTATION_UNDEFINED

    private fun setListener() {
        // Tied to this activity's lifecycle. A transparent fragment on top swallows back without
        // popping. Otherwise back pops while more than one entry exists and finishes on the last
        // one, because the first fragment is itself on the back stack.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val currentFragment = getCurrentFragment()
                if (currentFragment?.isTransparentBackground == true) {
                    LogHelper.i("Fragment handled back press")
                    return
                }
                if (supportFragmentManager.backStackEntryCount > 1) {
                    supportFragmentManager.popBackStack()
                } else {
                    finish()
                }
            }
        })
    }

    private fun getCurrentFragment(): BaseFragment? {
        // The safe cast yields null when the container is empty or holds a fragment that is not a
        // BaseFragment.
        return supportFragmentManager.findFragmentById(R.id.bingo_fragment_container) as? BaseFragment
    }

    private fun loadFragmentByType() {
        val fragmentType = intent.getStringExtra("fragment_type")
        fragmentType?.let {
            // valueOf throws IllegalArgumentException for a name not in FragmentType. A missing
            // extra skips the whole block, leaving the container empty.
            val fragment = FragmentType.valueOf(it)
            val args = uiConfiguration?.args
            val baseFragment = fragment.createFragment(args)
            // Added to the back stack under its simple class name, so the first screen already
            // counts as one entry. That is why back handling finishes at a count of 1.
            loadFragment(baseFragment, null, true, baseFragment.javaClass.simpleName)
        }
    }

    /**
     * Runs on create and again after each unlocked orientation change. Setting the insets listener
     * again replaces the earlier one on rootView.
     */
    private fun configWindow() {
        rootView = findViewById(R.id.bingo_fragment_container)
        ViewCompat.setOnApplyWindowInsetsListener(rootView) { _, windowInsets ->
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            applyFragmentEdge(insets)
            windowInsets
        }
        
        val isLandScape = DeviceUtil.isLandScape(currentOrientation)
        LogHelper.i("BingoSupportActivity configWindow: isLandscape: ${isLandScape}")
        activityConfiguration?.let {
            // Content is drawn under the system bars, so the padding comes from the insets
            // listener through applyFragmentEdge.
            WindowCompat.setDecorFitsSystemWindows(window, false)
            window.apply {
                val (screenWidth, screenHeight) = getScreenSize(isLandScape, it.screenRatio, it.isFullscreen)
                setLayout(screenWidth, screenHeight)
                setGravity(it.layoutGravity)
                // 是否在背后显示黑色阴影
                if (it.isDialog) {
                    attributes?.apply {
                        // Setting dimAmount to zero and clearing the flag keeps a dialog undimmed
                        // even if an earlier pass had set the flag.
                        dimAmount = if (it.backgroundDimEnabled) it.dimAmount else 0F
                        if (it.backgroundDimEnabled) {
                            flags = flags or WindowManager.LayoutParams.FLAG_DIM_BEHIND
                        } else {
                            flags = flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND.inv()
                        }
                    }
                } else {
                    // A colour resource ID of 0 in the configuration falls back to the white SDK
                    // colour.
                    if (SdkFeatureGate.isBelowApi35()) {
                        // 状态栏颜色
                        val statusBarColor =
                            if (it.statusBarColor == 0) ContextCompat.getColor(this@BingoSupportActivity, R.color.color_bingo_white) else ContextCompat.getColor(this@BingoSupportActivity, it.statusBarColor)
                        // 导航栏颜色
                        val navigationBarColor =
                            if (it.navigationBar == 0) ContextCompat.getColor(this@BingoSupportActivity, R.color.color_bingo_white) else ContextCompat.getColor(this@BingoSupportActivity, it.navigationBar)
                        setStatusBarColor(statusBarColor)
                        setNavigationBarColor(navigationBarColor)
                    }
                }
                // 设置状态栏和导航栏图标样式（深色/浅色）
                if (SdkFeatureGate.isAtLeastMarshmallow()) {
                    // The icon style is set on every path, dialog or not, whenever the Marshmallow
                    // gate passes. The Oreo gate controls the navigation bar icons.
                    val windowInsetsController = WindowCompat.getInsetsController(this, decorView)
                    windowInsetsController?.apply {
                        isAppearanceLightStatusBars = it.isLightStatusBar
                        if (SdkFeatureGate.isAtLeastOreo()) {
                            isAppearanceLightNavigationBars = it.isLightNavigationBar
                        }
                    }
                }
            }
        }
    }


    /**
     * Fullscreen returns the real device size. Otherwise both sides scale from the shorter edge.
     * Portrait example: 1080x2400 with ratios 0.9 and 1.2 gives 972x1166. In landscape the pair is
     * returned swapped. With ratios 0.8 and 1.5 on the same device, 864 and 1296 become a window
     * 1296 wide and 864 tall.
     */
    private fun getScreenSize(
        isLandscape: Boolean,
        screenRatio: ScreenRatio,
        isFullscreen: Boolean
    ): Pair<Int, Int> {
        val deviceSize = DeviceUtil.getRealScreenSize(this)
        val screenWidth = deviceSize.first
        val screenHeight = deviceSize.second
        LogHelper.i("BingoSupportActivity getScreenSize: {$screenWidth , $screenHeight}, screenRatio: $screenRatio")
        if (isFullscreen) return Pair(screenWidth, screenHeight)

        val minSize = minOf(screenWidth, screenHeight)
        return if (isLandscape) {
            val width = (minSize * screenRatio.landscapePrimaryRatio).toInt()
            val height = (width * screenRatio.landscapeSecondaryRatio).toInt()
            Pair(height, width)
        } else {
            val width = (minSize * screenRatio.portraitPrimaryRatio).toInt()
            val height = (width * screenRatio.portraitSecondaryRatio).toInt()
            Pair(width, height)
        }
    }


    /**
     * Only the fragment now in the container gets the insets, together with the landscape flag and
     * the display rotation from DeviceUtil.
     */
    private fun applyFragmentEdge(insets: Insets) {
        val currentFragment = supportFragmentManager.findFragmentById(R.id.bingo_fragment_container) as? BaseFragment
        val isLandScape = DeviceUtil.isLandScape(currentOrientation)
        val rotation = DeviceUtil.getScreenRotation(this)
        currentFragment?.applyWindowInsets(insets, isLandScape, rotation)
    }

    private fun initData() {
        // A missing extra falls back to an empty key. When the map has no entry for the key, both
        // configurations stay null.
        val configurationKey = intent.getStringExtra("fragment_configuration") ?: ""
        uiConfiguration = ContextProvider.uiConfigurations[configurationKey]
        activityConfiguration = uiConfiguration?.activityConfiguration
        LogHelper.i("BingoSupportActivity onCreate UIConfiguration: $activityConfiguration")
    }

    /**
     * Each fragment gets its own transaction. They are committed with state loss allowed because
     * onDestroy can run after the state has been saved.
     */
    private fun clearFragments() {
        // 清理所有 Fragment
        supportFragmentManager.fragments.forEach { fragment ->
            supportFragmentManager.beginTransaction()
                .remove(fragment)
                .commitAllowingStateLoss()
        }
    }

    private fun clearListeners() {
        // 清理 WindowInsets 监听器
        ViewCompat.setOnApplyWindowInsetsListener(rootView, null)
    }

    /**
     * A tag already held by a fragment leads to a pop back to that fragment instead of a second
     * copy. Otherwise the container content is replaced. Animation IDs of 0 mean no animation.
     */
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
        if (args != null) {
            fragment.arguments = args
        }
        val fragmentManager = supportFragmentManager
        val existingFragment = fragmentManager.findFragmentByTag(tag)
        // 已在回退栈中的 Fragment 直接回退到该位置，而不是重复添加
        if (existingFragment != null && existingFragment.isInBackStack()) {
            LogHelper.i("Fragment with tag: $tag already exists in back stack, popping back stack")
            // Flag 0 pops only the entries above the named one, so the tagged fragment ends up on
            // top again.
            fragmentManager.popBackStack(tag, 0)
            return
        }
        val transaction = fragmentManager.beginTransaction()
            .setCustomAnimations(enterAnimResId, exitAnimResId, popEnterResId, popExitResId)
            .replace(R.id.bingo_fragment_container, fragment, tag)
        if (addToBackStack) {
            transaction.addToBackStack(tag)
        }
        transaction.commit()
    }

    /**
     * True when the back stack is non-empty and the manager finds a fragment with this fragment's
     * tag.
     */
    private fun Fragment.isInBackStack(): Boolean {
        return supportFragmentManager.backStackEntryCount > 0 &&
            supportFragmentManager.findFragmentByTag(tag) != null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val sessionState = ContextProvider.sessionState
        // Must run before configWindow, which reads currentOrientation to pick the landscape or
        // portrait size.
        if (sessionState.isOrientationDefined) {
            requestedOrientation = sessionState.activityOrientation
            currentOrientation = sessionState.orientationValue
        } else {
            currentOrientation = resources.configuration.orientation
        }
        initData()
        // The layout must be inflated before configWindow looks up the fragment container.
        setContentView(R.layout.activity_bingo_support)
        configWindow()
        setListener()
        loadFragmentByType()
    }

    override fun finish() {
        super.finish()
        // Called after super.finish so the configured exit transition replaces the default one.
        activityConfiguration?.let { config ->
            overridePendingTransition(config.finishEnterAnimResId, config.finishExitAnimResId)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        LogHelper.i("BingoSupportActivity onConfigurationChanged: ${newConfig.orientation}")
        val disableConfigChange = ContextProvider.sessionState.isOrientationDefined
        // While the session locks the orientation, the window keeps the size it was given at
        // creation.
        if (disableConfigChange) {
            LogHelper.i("BingoSupportActivity screen orientation is set, ignoring system orientation change")
            return
        }
        val newOrientation = newConfig.orientation
        // Other configuration changes that leave the orientation the same do not resize or restyle
        // the window.
        if (newOrientation != currentOrientation) {
            currentOrientation = newOrientation
            LogHelper.i("BingoSupportActivity orientation changed to: $newOrientation, applying new configuration")
            configWindow()
        }
    }

    override fun onDestroy() {
        // The insets listener is detached before the fragments are removed, so no insets reach a
        // fragment during teardown.
        clearListeners()
        clearFragments()
        super.onDestroy()
        LogHelper.i("BingoSupportActivity onDestroy")
    }

    /**
     * Each animation argument of 0 is replaced by the fade in or fade out default, so callers
     * always get a fade unless they pass their own IDs.
     */
    override fun replaceFragment(
        fragment: BaseFragment, args: Bundle?, addToBack: Boolean,
        tag: String?,
        mEnterAnimResId: Int,
        mExitAnimResId: Int,
        mPopEnterResId: Int,
        mPopExitResId: Int
    ) {
        val enterAnimResId = R.anim.bingo_anim_alpha_in
        val exitAnimResId = R.anim.bingo_anim_alpha_out
        val popEnterResId = R.anim.bingo_anim_alpha_in
        val popExitResId = R.anim.bingo_anim_alpha_out
        loadFragment(
            fragment,
            args,
            addToBack,
            tag,
            if (mEnterAnimResId == 0) enterAnimResId else mEnterAnimResId,
            if (mExitAnimResId == 0) exitAnimResId else mExitAnimResId,
            if (mPopEnterResId == 0) popEnterResId else mPopEnterResId,
            if (mPopExitResId == 0) popExitResId else mPopExitResId
        )
    }

    override fun popBackStack() {
        // Goes through the dispatcher, so the same rules apply as for the system back key,
        // including the transparent fragment case and finishing on the last entry.
        onBackPressedDispatcher.onBackPressed()
    }
}
