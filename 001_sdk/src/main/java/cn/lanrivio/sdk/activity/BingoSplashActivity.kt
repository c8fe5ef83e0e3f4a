/*
 * Shows a splash logo, fetches the privacy agreement after one second, then opens the game
 * activity. onCreate applies the configured orientation, sizes the logo and registers observers on
 * PrivacyViewModel before the fetch starts. A positive agreement version that was never shown, or
 * is newer than the stored one, must be accepted in a dialog first, and declining ends the
 * process. Acceptance is saved to the bingoSdkSetting preferences. A fetch error skips the dialog
 * and launches the game.
 */
package cn.lanrivio.sdk.activity

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView

import androidx.activity.viewModels
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope

import cn.lanrivio.sdk.R
import cn.lanrivio.sdk.login_viewmodel.PrivacyViewModel
import cn.lanrivio.sdk.ads.DialogHelper
import cn.lanrivio.sdk.endpoint.isLandscape
import cn.lanrivio.sdk.session2.ContextProvider
import cn.lanrivio.sdk.util.LogHelper

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import kotlin.system.exitProcess

class BingoSplashActivity : BingoBaseActivity() {
    private val viewModel: PrivacyViewModel by viewModels()

    private fun setupView() {
        findViewById<ImageView>(R.id.iv_logo).let {
            val params = it.layoutParams as ConstraintLayout.LayoutParams
            // The logo takes 40% of its constrained width in landscape and 80% in portrait.
            val percentage = if (isLandscape())
                0.4f
            else
                0.8f
            params.matchConstraintPercentWidth = percentage
            it.layoutParams = params
        }

    }

    private fun registerObserver() {
        viewModel.result.observe(this) {
            LogHelper.i("隐私协议内容: $it")
            LogHelper.i("getSpData: key=privacy_version,  prefName=bingoSdkSetting")
            val oldVersion = getSharedPreferences("bingoSdkSetting", MODE_PRIVATE).getInt("privacy_version", 0)
            LogHelper.i("getSpData: key=privacy_showed,  prefName=bingoSdkSetting")
            val isPrivacyShowed = getSharedPreferences("bingoSdkSetting", MODE_PRIVATE).getInt("privacy_showed", 0)
            val newVersion = it.version
            // Example: a stored version of 2 with the shown flag set to 1 and a fetched version of
            // 3 opens the dialog. A fetched version of 0 always goes straight to the game.
            if (newVersion > 0 && (isPrivacyShowed == 0 || newVersion > oldVersion)) {
                DialogHelper.showPrivacyDialog(
                    this, it,
                    onCancel = {
                        exitProcess(0)
                    }, onConfirm = {
                        lifecycleScope.launch {
                            // Store the accepted version and the shown flag in one edit
                            val editor = this@BingoSplashActivity
                                .getSharedPreferences("bingoSdkSetting", MODE_PRIVATE).edit()
                            for ((key, value) in mutableListOf(
                                "privacy_version" to newVersion,
                                "privacy_showed" to 1
                            )) {
                                editor.putInt(key, value)
                            }
                            editor.apply()
                            // Pauses 50 ms after the asynchronous apply before switching to the
                            // game.
                            delay(50)
                            launchGame()
                        }
                    })
            } else {
                launchGame()
            }
        }

        // 绑定错误数据
        viewModel.error.observe(this) {
            // A failed fetch never blocks startup. The game opens without any agreement being
            // recorded.
            LogHelper.e("获取隐私协议失败: $it")
            lifecycleScope.launch {
                launchGame()
            }
        }

    }

    private fun getPrivacy() {
        viewModel.fetchPrivacy()
    }

    fun launchGame() {
        val intent = Intent()
        // The implicit intent starts whichever activity declares the package-specific ".launcher"
        // action. finish then removes the splash from the back stack.
        intent.action = packageName + ".launcher"
        startActivity(intent)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        LogHelper.i("BingoSplashActivity set orientation: ${ContextProvider.sessionState.activityOrientation}")
        // The orientation is set before super.onCreate, so the first layout already uses it.
        requestedOrientation = ContextProvider.sessionState.activityOrientation
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bingo_splash)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setupView()
        registerObserver()

        lifecycleScope.launch {
            // Holds the splash for one second before the agreement request.
            delay(1000)
            getPrivacy()
        }
    }
}
