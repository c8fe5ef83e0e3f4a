/*
 * Probes for an internet-capable network by briefly registering a connectivity callback and
 * reading the flag it sets.
 */
package cn.lanrivio.sdk.ads

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import cn.lanrivio.sdk.util.LogHelper

object NetworkStateChecker {
    fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager = context.getSystemService(
            Context.CONNECTIVITY_SERVICE
        ) as ConnectivityManager

        // The callbacks write this flag and it is read after the wait; it stays false if no
        // onAvailable arrives within the window.
        var isNetworkAvailable = false
        val networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                isNetworkAvailable = true
            }

            override fun onLost(network: Network) {
                isNetworkAvailable = false
            }
        }
        try {
            val networkRequest = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()
            // Registration, the 100 ms blocking wait and unregistration run in order on the
            // calling thread; any exception is logged and the flag is returned as it stands.
            connectivityManager.registerNetworkCallback(networkRequest, networkCallback)
            // 等待少量时间以获取网络状态
            Thread.sleep(100)
            connectivityManager.unregisterNetworkCallback(networkCallback)
        } catch (e: Exception) {
            LogHelper.e("Network check failed: ${e.message}")
        }

        return isNetworkAvailable
    }
}
