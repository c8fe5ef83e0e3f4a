/*
 * Saves event log records through a DAO taken from the shared session state, streams them back as
 * a Flow, and deletes them by id. Inserts and deletes are launched on the session scope and run on
 * Dispatchers.IO, so callers return before the database work finishes. Each insert is followed by
 * trimming the table to 1000 rows and 30 days of history. When the database is not initialized
 * yet, writes are dropped with an error log and queries get an empty flow.
 */
package cn.lanrivio.sdk.ads

import cn.lanrivio.sdk.dao.LogEventDao
import cn.lanrivio.sdk.model.LogEventDataModel
import cn.lanrivio.sdk.model.LogEventModel
import cn.lanrivio.sdk.session2.ContextProvider
import cn.lanrivio.sdk.util.LogHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

internal object LogRepository {

    /**
     * Looked up on every call, so the methods start working as soon as the session database is
     * set.
     */
    private fun getLogDao(): LogEventDao? {
        val db = ContextProvider.sessionState.database
        if (db == null) {
            LogHelper.e("Database is not initialized, cannot get log dao")
            return null
        }
        return db.logEventDao()
    }

    /**
     * 记录事件日志
     *
     * @param eventName 事件名称
     * @param timestamp 事件时间戳
     * @param payload 事件信息
     */
    fun logEvent(
        eventName: String, timestamp: Long = System.currentTimeMillis(),
        payload: LogEventDataModel? = null
    ) {
        LogHelper.i("Logging event: $eventName at time: $timestamp")
        // The DAO is checked before launching; if it is missing, the event is discarded and not
        // queued.
        val logDao = getLogDao() ?: return
        val logEvent = LogEventModel(
            eventName = eventName, eventTime = timestamp, data = payload
        )

        LogHelper.i("Insert log to database: $logEvent")
        ContextProvider.sessionState.scope.launch {
            withContext(Dispatchers.IO) {
                logDao.insert(logEvent)

                // 插入后清理旧日志
                doCleanOldLogs()
            }
        }
    }

    // 保留最多 1000 条日志，并删除 30 天前的日志
    private suspend fun doCleanOldLogs() {
        val logDao = getLogDao() ?: return

        val logLimit = 1_000
        // Runs the count-based trim first, with a limit of 1000 rows.
        logDao.deleteExcess(logLimit)

        // 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms. The 30L literal keeps the product in Long,
        // because the value exceeds Int.MAX_VALUE.
        val retentionMillis = 30L * 24 * 60 * 60 * 1000
        val expireBefore = System.currentTimeMillis() - retentionMillis
        logDao.deleteBefore(expireBefore)
    }

    fun queryLogs(limit: Long, offset: Int): Flow<List<LogEventModel>> {
        // The empty flow completes without emitting and does not pick up a database created later,
        // so callers must query again.
        val logDao = getLogDao() ?: return emptyFlow()
        return logDao.observeEvents(limit, offset)
    }

    fun deleteLogs(logList: List<LogEventModel>) {
        LogHelper.i("Deleting logs: ${logList.size} items")
        val logDao = getLogDao() ?: return
        ContextProvider.sessionState.scope.launch {
            withContext(Dispatchers.IO) {
                val ids = logList.map { it.id }
                // The empty check means no DAO call is made for an empty list.
                if (ids.isNotEmpty()) {
                    val deleteCount = logDao.deleteByIds(ids)
                    LogHelper.i("Deleted logs with IDs: $ids, deleted count: $deleteCount")
                } else {
                    LogHelper.w("No logs to delete, empty ID list")
                }
            }
        }
    }
}
