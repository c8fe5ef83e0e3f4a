/*
 * Uploads stored logs, at most 30 per run. It queries LogRepository with the current time and a
 * limit of 30, then sends the batch through AccountApi. The sent logs or the failure are then
 * posted through LiveDataHub.
 */
package cn.lanrivio.sdk.ads

import cn.lanrivio.sdk.account.AccountApi
import cn.lanrivio.sdk.model.ErrorModel
import cn.lanrivio.sdk.network.ApiResult
import cn.lanrivio.sdk.session2.ContextProvider
import cn.lanrivio.sdk.util.LogHelper
import kotlinx.coroutines.flow.firstOrNull

/**
 * 日志上报任务
 *
 * 每次上报最多30份数据
 */
internal class LogReportJob {

    suspend fun runWith() {
        // 先查询要上传的日志
        val logs = LogRepository.queryLogs(System.currentTimeMillis(), 30).firstOrNull()
        if (logs.isNullOrEmpty()) {
            LogHelper.i("No logs to report, skipping log report")
            return
        }
        LogHelper.i("Found ${logs.size} logs to report")
        // 开始上传
        val result = AccountApi().reportLogs(ContextProvider.context, logs)
        // Success and Failure are checked on their own; a result of any other type posts nothing.
        if (result is ApiResult.Success) {
            LogHelper.i("Log report success")
            LiveDataHub.postServiceList(logs)
        }
        if (result is ApiResult.Failure) {
            LogHelper.i("Log report failed: code=${result.code}, msg=${result.msg}")
            // Failures are posted under the key "log_event_report" with the server's code and
            // message.
            LiveDataHub.postError("log_event_report", ErrorModel(result.code, result.msg))
        }
    }
}
