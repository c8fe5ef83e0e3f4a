/*
 * Holds the target server. setType changes testMode and baseUrl together, and only setType can
 * write them; by default testMode is false and baseUrl is the non-test host.
 */
package cn.lanrivio.sdk.network

import cn.lanrivio.sdk.bean.ServerType

object ServerConfig {
    var testMode: Boolean = false
        private set

    var baseUrl: String = "https://api.gamesdk.example"
        private set

    fun isTestServer() = testMode

    fun setType(type: ServerType) {
        testMode = type == ServerType.TEST
        baseUrl = if (testMode) "https://test-hk.gamesdk.example" else "https://api.gamesdk.example"
    }
}
