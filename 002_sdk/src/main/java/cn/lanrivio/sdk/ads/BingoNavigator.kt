/*
 * Opens SDK screens by route name through FragmentRouter. Each method packs its arguments into a
 * Bundle and builds a UIConfiguration for window dimming, system bar colors and animations, then
 * calls openFragment with a string key. The login and account-binding dialogs size themselves
 * through DialogStyle ratios, with separate landscape values. The web, image and video screens
 * take a URL argument instead. A new FragmentRouter is made on every call, and no state is kept
 * between calls.
 */
package cn.lanrivio.sdk.ads

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import cn.lanrivio.sdk.R
import cn.lanrivio.sdk.dialog.DialogStyle
import cn.lanrivio.sdk.dialog.FragmentRouter
import cn.lanrivio.sdk.dialog.UIConfiguration

object BingoNavigator {

    /**
     * 全屏加载网页
     */
    fun openFullScreenWeb(context: Context, url: String, data: String, type: Int = 1) {
        FragmentRouter(context).run {

            // These keys travel to the opened screen as config.arguments, so their spelling must
            // match what that screen reads; type is 1 unless the caller passes another value.
            val bundle = Bundle().apply {
                putString("url", url)
                putString("data", data)
                putInt("type", type)
            }

            val config = UIConfiguration.create().apply {
                arguments = bundle
                activityConfiguration.apply {
                    dimAmount = 0.5f
                    backgroundDimEnabled = true // 是否启用背景变暗
                    // Colors are given as color resource IDs, not resolved color ints.
                    statusBarColor = R.color.color_bingo_white
                    navigationBar = R.color.color_bingo_common_toolbar
                    // Gravity.START anchors the window to the start edge instead of centering it.
                    layoutGravity = Gravity.START
                    isLightStatusBar = true
                    isLightNavigationBar  = false
                }
            }

            openFragment("full_screen_web", config)
        }
    }

    /**
     * 主登录
     */
    fun openMainLogin(activity: AppCompatActivity) {
        FragmentRouter(activity).run {
            val style = DialogStyle().apply {
                // Portrait and landscape sizes are set separately; only landscapeHeightRatio
                // differs from openAccountBindThirdParty (1.05 here, 0.8 there).
                widthRatio = 0.75f
                heightRatio = 1.25f
                landscapeWidthRatio = 0.9f
                landscapeHeightRatio = 1.05f
            }
            val config = UIConfiguration.create(style).apply {
                activityConfiguration.apply {
                    dimAmount = 0.5f
                    backgroundDimEnabled = true // 是否启用背景变暗
                    // The same scale-in and shrink-out animations are used both when the screen
                    // opens and when it finishes.
                    startEnterAnimResId = R.anim.bingo_anim_scale_from_center
                    startExitAnimResId = R.anim.bingo_anim_shrink_to_enter
                    finishEnterAnimResId = R.anim.bingo_anim_scale_from_center
                    finishExitAnimResId = R.anim.bingo_anim_shrink_to_enter
                }
            }

            // "main_login" is the route key FragmentRouter resolves to the screen to show.
            openFragment("main_login", config)
        }
    }

    /**
     * 绑定第三方账号
     */
    fun openAccountBindThirdParty(activity: AppCompatActivity) {
        FragmentRouter(activity).run {
            val style = DialogStyle().apply {
                widthRatio = 0.75f
                heightRatio = 1.25f
                landscapeWidthRatio = 0.9f
                // The landscape height is lower than the 1.05 used by openMainLogin.
                landscapeHeightRatio = 0.8f
            }
            val config = UIConfiguration.create(style).apply {
                activityConfiguration.apply {
                    dimAmount = 0.5f
                    backgroundDimEnabled = true // 是否启用背景变暗
                    startEnterAnimResId = R.anim.bingo_anim_scale_from_center
                    startExitAnimResId = R.anim.bingo_anim_shrink_to_enter
                    finishEnterAnimResId = R.anim.bingo_anim_scale_from_center
                    finishExitAnimResId = R.anim.bingo_anim_shrink_to_enter
                }
            }

            openFragment("account_bind_third_party", config)
        }
    }

    /**
     * 全屏展示图片
     */
    fun openFullImageViewer(context: Context, url: String) {
        // An empty URL shows a short toast and returns without opening any screen.
        if (TextUtils.isEmpty(url)) {
            Toast.makeText(context, R.string.text_bingo_empty_image_url, Toast.LENGTH_SHORT).show()
            return
        }
        FragmentRouter(context).run {
            val bundle = Bundle().apply {
                putString("url", url)
            }

            // No dim settings are set here, so those fields keep UIConfiguration's defaults.
            val config = UIConfiguration.create().apply {
                arguments = bundle
                activityConfiguration.apply {
                    // Black bars with isLightStatusBar false give light system icons on the dark
                    // background.
                    statusBarColor = R.color.color_bingo_black
                    navigationBar = R.color.color_bingo_black
                    isLightStatusBar = false
                    isLightNavigationBar  = false
                }
            }

            openFragment("full_image_viewer", config)
        }
    }

    /**
     * 全屏播放视频
     */
    fun openFullVideoViewer(context: Context, url: String) {
        // The same empty check and toast text as the image viewer guard the video viewer.
        if (TextUtils.isEmpty(url)) {
            Toast.makeText(context, R.string.text_bingo_empty_image_url, Toast.LENGTH_SHORT).show()
            return
        }
        FragmentRouter(context).run {
            val bundle = Bundle().apply {
                putString("url", url)
            }

            val config = UIConfiguration.create().apply {
                arguments = bundle
                activityConfiguration.apply {
                    statusBarColor = R.color.color_bingo_black
                    navigationBar = R.color.color_bingo_black
                    isLightStatusBar = false
                    isLightNavigationBar  = false
                }
            }

            openFragment("full_video_viewer", config)
        }
    }
}
