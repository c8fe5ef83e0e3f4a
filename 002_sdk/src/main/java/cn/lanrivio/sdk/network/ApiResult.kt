package cn.lanrivio.sdk.network

// 网络结果
sealed class ApiResult {
    data class Success(val data: Any?) : ApiResult()

    /**
     * A result with its own code and message, kept separate from Failure.
     */
    data class Special(val code: Int, val msg: String) : ApiResult()

    data class Failure(val code: Int, val msg: String) : ApiResult()
}
