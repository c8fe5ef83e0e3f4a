/*
 * Stores logged events, streams the newest ones up to a given time, and trims the table by age, by
 * count or by id.
 */
package cn.lanrivio.sdk.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import cn.lanrivio.sdk.model.LogEventModel
import kotlinx.coroutines.flow.Flow

/**
 * Logged events waiting to be reported; LogEventDaoImpl is its Room implementation.
 */
@Dao
public interface LogEventDao {
    @Insert
    public suspend fun insert(model: LogEventModel)

    /**
     * Room re-emits the list after each write to log_event; with events at times 1, 2, 5 and 9,
     * eventTime 5 and limit 2, it gives the events at 5 and 2.
     */
    @Query("SELECT * FROM log_event WHERE eventTime <= :eventTime ORDER BY eventTime DESC LIMIT :limit")
    public fun observeEvents(eventTime: Long, limit: Int): Flow<List<LogEventModel>>

    @Query("DELETE FROM log_event WHERE eventTime < :eventTime")
    public suspend fun deleteBefore(eventTime: Long)

    /**
     * Keeps only the limit newest rows by eventTime; with limit 0 the subquery is empty and every
     * row is deleted.
     */
    @Query("DELETE FROM log_event WHERE id NOT IN (SELECT id FROM log_event ORDER BY eventTime DESC LIMIT :limit)")
    public suspend fun deleteExcess(limit: Int)

    /**
     * Returns how many rows were deleted; ids with no row are ignored.
     */
    @Query("DELETE FROM log_event WHERE id IN (:ids)")
    public fun deleteByIds(ids: Collection<Number>): Int
}
