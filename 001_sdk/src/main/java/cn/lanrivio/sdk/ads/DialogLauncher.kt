/*
 * Builds and shows the SDK's preset dialogs. Each method packs its inputs into a Bundle of
 * arguments, creates a UIConfiguration and sets its style; the centered dialogs also get a layout
 * and a ScreenRatio. The content is then handed, under a route name, to either a FragmentRouter
 * built from a plain Context or a SurfaceLauncher built from a FragmentActivity. The object holds
 * no state, and every call builds a fresh navigator or launcher and content, so calls do not
 * affect each other.
 */
package cn.lanrivio.sdk.ads

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import cn.lanrivio.sdk.R
import cn.lanrivio.sdk.surface.DialogPosition
import cn.lanrivio.sdk.dialog.FragmentRouter
import cn.lanrivio.sdk.dialog.ScreenRatio
import cn.lanrivio.sdk.dialog.UIConfiguration
import cn.lanrivio.sdk.surface.SurfaceLauncher

/**
 * Convenience class for quickly showing common dialogs
 */
object DialogLauncher {

    /**
     * Show full-screen web page
     * 
     * @param context Context
     * @param url URL to load
     * @param data Additional data to pass to the page
     * @param type Type identifier for the web content
     */
    fun openFullScreenWeb(context: Context, url: String, data: String, type: Int = 1) {
        val navigator = FragmentRouter(context)

        // Arguments travel by string key, so "url", "data" and "type" must match the keys the
        // opened page looks up. type is 1 when the caller omits it.
        val dialogParams = Bundle().apply {
            putString("url", url)
            putString("data", data)
            putInt("type", type)
        }

        val content = UIConfiguration.createDefault()
        content.args = dialogParams
        // Full screen with no title, dimmed at 0.5 and cancelable. Colors are given as resource
        // IDs, not ARGB values.
        content.activityConfiguration.apply {
            dimAmount = 0.5f
            backgroundDimEnabled = true
            statusBarColor = R.color.color_bingo_white
            navigationBar = R.color.color_bingo_common_toolbar
            layoutGravity = Gravity.START
            isLightStatusBar = true
            isLightNavigationBar = false
        }

        // The route name is passed as-is, so it has to match the name the navigator knows this
        // page by.
        navigator.openFragment("full_screen_web", content)
    }

    /**
     * Show login dialog with responsive sizing
     * 
     * Sizes the dialog by a ScreenRatio with separate landscape and portrait ratios.
     * 
     * @param activity FragmentActivity instance
     */
    fun showLoginDialog(activity: FragmentActivity) {
        // SurfaceLauncher takes a FragmentActivity rather than a Context, so this dialog cannot be
        // shown from a plain Context.
        val launcher = SurfaceLauncher(activity)

        // Primary and secondary ratios are set separately for landscape and portrait. Here they
        // are 0.75 and 1.25 for landscape and 0.9 and 1.05 for portrait. The bind dialog uses the
        // same values except a portrait secondary of 0.8.
        val ratio = ScreenRatio().apply {
            landscapePrimaryRatio = 0.75f
            landscapeSecondaryRatio = 1.25f
            portraitPrimaryRatio = 0.9f
            portraitSecondaryRatio = 1.05f
        }

        val content = UIConfiguration.createWithScreenRatio(screenRatio = ratio)
        // The push and pop animations use the same pair, so opening and returning to the dialog
        // animate alike.
        content.activityConfiguration.apply {
            dimAmount = 0.5f
            backgroundDimEnabled = true
            startEnterAnimResId = R.anim.bingo_anim_scale_from_center
            startExitAnimResId = R.anim.bingo_anim_shrink_to_enter
            finishEnterAnimResId = R.anim.bingo_anim_scale_from_center
            finishExitAnimResId = R.anim.bingo_anim_shrink_to_enter
        }
        // Centered at 90% width, with height capped at 95%. dimAmount is set to 0.5 here and in
        // style, so keep the two equal when changing one. cancelOnTouchOutside is false while
        // style.cancelable is true, because these are separate settings.
        content.surfaceConfiguration.apply {
            mode = DialogPosition.CENTER_DIALOG
            widthRatio = 0.9f
            maxHeightRatio = 0.95f
            dimAmount = 0.5f
            backgroundDimEnabled = true
            cancelOnTouchOutside = false
            cornerRadiusDp = 8f
        }

        launcher.launch("main_login", content)
    }

    /**
     * Show account bind dialog with responsive sizing
     *
     * Sizes the dialog by a ScreenRatio with separate landscape and portrait ratios.
     *
     * @param activity FragmentActivity instance
     */
    fun showAccountBindDialog(activity: FragmentActivity) {
        val launcher = SurfaceLauncher(activity)

        val ratio = ScreenRatio().apply {
            landscapePrimaryRatio = 0.75f
            landscapeSecondaryRatio = 1.25f
            portraitPrimaryRatio = 0.9f
            portraitSecondaryRatio = 0.8f
        }

        val content = UIConfiguration.createWithScreenRatio(screenRatio = ratio)
        content.activityConfiguration.apply {
            dimAmount = 0.5f
            backgroundDimEnabled = true
            startEnterAnimResId = R.anim.bingo_anim_scale_from_center
            startExitAnimResId = R.anim.bingo_anim_shrink_to_enter
            finishEnterAnimResId = R.anim.bingo_anim_scale_from_center
            finishExitAnimResId = R.anim.bingo_anim_shrink_to_enter
        }
        // This differs from the login layout only in maxHeightRatio 0.9 and cancelOnTouchOutside
        // true.
        content.surfaceConfiguration.apply {
            mode = DialogPosition.CENTER_DIALOG
            widthRatio = 0.9f
            maxHeightRatio = 0.9f
            dimAmount = 0.5f
            backgroundDimEnabled = true
            cancelOnTouchOutside = true
            cornerRadiusDp = 8f
        }

        launcher.launch("account_bind_third_party", content)
    }

    /**
     * Show full image viewer dialog with toolbar
     * 
     * @param context Context
     * @param url Image URL to display
     */
    fun showFullImageViewer(context: Context, url: String) {
        // Validate the image URL
        if (TextUtils.isEmpty(url)) {
            // TextUtils.isEmpty is true for null or a zero-length string. In that case a short
            // toast is shown and the method returns before any navigator is built.
            Toast.makeText(
                context,
                R.string.text_bingo_empty_image_url,
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        val navigator = FragmentRouter(context)

        val dialogParams = Bundle().apply {
            putString("url", url)
        }

        val content = UIConfiguration.createDefault()
        content.args = dialogParams
        // Black background and toolbar, not full screen. No dim or cancelable values are set,
        // unlike the web page.
        content.activityConfiguration.apply {
            statusBarColor = R.color.color_bingo_black
            navigationBar = R.color.color_bingo_black
            isLightStatusBar = false
            isLightNavigationBar = false
        }

        navigator.openFragment("full_image_viewer", content)
    }

    /**
     * Show full video viewer dialog with toolbar
     *
     * @param context Context
     * @param url Video URL to display
     */
    fun showFullVideoViewer(context: Context, url: String) {
        // Validate the video URL
        if (TextUtils.isEmpty(url)) {
            Toast.makeText(
                context,
                R.string.text_bingo_empty_image_url,
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        // The setup is the same as the image viewer; only the route name passed to open differs.
        val navigator = FragmentRouter(context)

        val dialogParams = Bundle().apply {
            putString("url", url)
        }

        val content = UIConfiguration.createDefault()
        content.args = dialogParams
        content.activityConfiguration.apply {
            statusBarColor = R.color.color_bingo_black
            navigationBar = R.color.color_bingo_black
            isLightStatusBar = false
            isLightNavigationBar = false
        }

        navigator.openFragment("full_video_viewer", content)
    }
}
