/*
 * Splash screen that applies the configured orientation, waits one second, asks PrivacyViewModel
 * for the privacy terms and then either shows a consent dialog or opens the game. The observers
 * are registered in onCreate before the fetch starts, so both the result and the error reach them.
 * Two stored integers, privacy_version and privacy_showed, decide whether the dialog appears.
 */
package cn.lanrivio.sdk.activity

import android.content.Intent
import android.os.Bundle
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import cn.lanrivio.sdk.R
import cn.lanrivio.sdk.ads.DialogHelper
import cn.lanrivio.sdk.viewmodel.PrivacyViewModel
import cn.lanrivio.sdk.core.ContextProvider
import cn.lanrivio.sdk.util.LogHelper
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.system.exitProcess

class BingoSplashActivity : BingoBaseActivity() {
    
    /** 获取隐私协议数据的VM */
    private val viewModel: PrivacyViewModel by viewModels()

    private fun registerObserver() {

        // 隐私数据的响应
        viewModel.privacyResult().observe(this) {
            LogHelper.i("隐私协议内容: $it")

            // 从缓存中, 取出管理协议版本号(参数值(默认0)用于本地无值时的使用)
            val privacyVersion = getSpData("privacy_version", 0)

            //读取本地缓存,是否需要显示隐私协议
            val privacyShowed = getSpData("privacy_showed", 0)

            // 是否需要显示管理界面, 默认显示第一遍....
            var needShow = privacyShowed == 0

            // 产品版本大于本地保存的版本
            if (it.version  > privacyVersion) {
                // 重新显示服务条款
                needShow = true

                // 存储隐私版信息
                with(mutableListOf<Pair<String, Int>>()) {
                    // A newer version resets privacy_showed to 0, so the dialog keeps reappearing
                    // until the user agrees; for example, stored version 2 and fetched version 3
                    // saves 3 and 0 and shows the dialog.
                    add("privacy_version" to it.version )
                    add("privacy_showed" to 0)
                    putSpData(this)
                }
            }

            // The dialog shows when it was never accepted or the terms version went up; otherwise
            // the game starts at once.
            if (needShow) {
                // 显示隐私协议的对话框
                DialogHelper.showPrivacyDialog(
                    context = this,
                    privacyModel = it,
                    onCancel = { exitProcess(0) },// 点了取消, 直接退出游戏
                    onAgree = {
                        lifecycleScope.launch {
                            // 存首次已经显示过用户使用协议
                            with(mutableListOf<Pair<String, Int>>()) {
                                // Only agreeing sets privacy_showed to 1, while cancelling ends
                                // the process and leaves the flag at 0.
                                add("privacy_showed" to 1)
                                putSpData(this)
                            }

                            delay(50L)
                            launchGame()
                        }
                    }
                )
            } else {
                // 直接启动游戏
                launchGame()
            }

        }

        // 隐私数据的响应错误
        viewModel.errorResult().observe(this) {
            LogHelper.e("获取隐私协议失败: $it")
            // 直接启动游戏
            lifecycleScope.launch {
                // A failed fetch does not block the player: the game starts without showing any
                // terms.
                launchGame()
            }
        }
    }

    private fun getPrivacy() {
        viewModel.fetchPrivacy()
    }

    internal fun launchGame() {
        
        val intent = Intent()
        // The game screen is reached by an implicit action built from this app's package name, and
        // finish takes the splash off the back stack.
        intent.action = "$packageName.launcher"
        startActivity(intent)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // 设置屏幕的方向
        LogHelper.i("BingoSplashActivity set orientation: ${ContextProvider.config().orientation()}")
        // The orientation is applied before the layout is set.
        requestedOrientation  = ContextProvider.config().orientation()

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bingo_splash)
        enableEdgeToEdge()
        // 注册 viewModel 的响应
        registerObserver()

        // 延时 1 秒
        lifecycleScope.launch {
            // The fetch runs one second after creation, after registerObserver has attached both
            // observers.
            delay(1000L)
            getPrivacy()
        }

    }
}
