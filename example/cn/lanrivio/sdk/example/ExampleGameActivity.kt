/*
 * The example host: a game's activity that calls the SDK as a game does, and nothing more. Each callback
 * it receives is printed with its arguments and kept in `received`. ExampleHostRun runs it under
 * Robolectric against the stand-in server (README: the start command).
 */
package cn.lanrivio.sdk.example

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import cn.lanrivio.sdk.BingoSdkCore
import cn.lanrivio.sdk.bean.InitOptions
import cn.lanrivio.sdk.bean.RechargeOptions
import cn.lanrivio.sdk.bean.RoleEventOptions
import cn.lanrivio.sdk.bean.RoleEventType
import cn.lanrivio.sdk.callback.BingoSDKCallBack

class ExampleGameActivity : FragmentActivity() {

    val received = mutableListOf<String>()

    private fun receive(line: String) {
        println("host <- $line")
        received.add(line)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        BingoSdkCore.initApplication(application)
        BingoSdkCore.registerCallback(object : BingoSDKCallBack {
            override fun onInitFinished(code: Int, msg: String) = receive("onInitFinished(code=$code, msg=$msg)")
            override fun onLoginFinished(code: Int, result: String) = receive("onLoginFinished(code=$code, result=$result)")
            override fun onPayFinished(code: Int, result: String) = receive("onPayFinished(code=$code, result=$result)")
            override fun onLogout() = receive("onLogout()")
            override fun onAdReward(
                rewarded: Boolean, adType: String?, rewardAmount: Int, rewardName: String?, code: Int, message: String?
            ) = receive("onAdReward(rewarded=$rewarded, adType=$adType, rewardAmount=$rewardAmount, rewardName=$rewardName, code=$code, message=$message)")
        })
        BingoSdkCore.initSdk(this, InitOptions())
        BingoSdkCore.onCreate(this)
        // the SDK's request log: a row for each server reply
        BingoSdkCore.addGlobalLogObserver(this) { receive("log(requestId=${it.requestId}, response=${it.responseParams})") }
    }

    fun login() = BingoSdkCore.login(this)

    fun recharge() = BingoSdkCore.recharge(
        this,
        RechargeOptions(orderId = "game-order-1", serverName = "S1", serverId = "1", roleName = "Hero", roleId = "r1",
            roleLevel = 10, productId = "coins_100", productName = "100 coins")
    )

    fun roleEvent() = BingoSdkCore.roleEvent(
        this,
        RoleEventOptions(serverName = "S1", serverId = "1", roleName = "Hero", roleId = "r1", roleLevel = 10),
        RoleEventType.ROLE_LOGIN
    )

    fun showRewardAd() = BingoSdkCore.showRewardAd(this, "reward", "r1")

    fun exit() = BingoSdkCore.exit(this) { exit ->
        receive("onExit(exit=$exit)")
        if (exit) finish()
    }
}
