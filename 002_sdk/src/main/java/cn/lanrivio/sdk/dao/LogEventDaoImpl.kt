/*
 * Stores, reads and prunes rows of the log_event table for the LogEventDao contract. Inserts go
 * through one shared LogEventInsertAdapter inside a suspending call with Room's transaction flag
 * on. observeEvents returns a Flow that runs its query again whenever log_event changes. The
 * delete methods trim rows by age, by count or by id. Every statement is prepared on the
 * connection Room lends, bound with 1-based indexes, stepped, and closed in a finally block so it
 * is released even when binding or mapping throws.
 */
package cn.lanrivio.sdk.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performBlocking
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import cn.lanrivio.sdk.model.LogEventDataModel
import cn.lanrivio.sdk.model.LogEventModel
import kotlinx.coroutines.flow.Flow

@Suppress("RemoveRedundantQualifierName", "UNCHECKED_CAST")
public class LogEventDaoImpl(
  __db: RoomDatabase,
) : LogEventDao {
  private val __db: RoomDatabase

  /**
   * One adapter holds both the INSERT SQL and the column binding, and is reused for every insert
   * call.
   */
  private val __insertAdapterOfLogEventModel: EntityInsertAdapter<LogEventModel> =
      LogEventInsertAdapter()

  init {
    this.__db = __db
  }

  /**
   * An id of 0 makes SQLite assign a new id. An id that already exists makes the insert fail
   * instead of replacing the row.
   */
  public override suspend fun insert(model: LogEventModel): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfLogEventModel.insert(_connection, model)
  }

  public override fun observeEvents(eventTime: Long, limit: Int): Flow<List<LogEventModel>> {
    // Returns rows at or before eventTime, newest first, capped at limit. For example, events at
    // 100, 200 and 300 with eventTime 250 and limit 1 yield only the row at 200.
    val _sql: String = "SELECT * FROM log_event WHERE eventTime <= ? ORDER BY eventTime DESC LIMIT ?"
    // Listing log_event as the observed table makes the Flow emit a fresh list after any write to
    // that table, not just once.
    return createFlow(__db, false, arrayOf("log_event")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, eventTime)
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        // Columns are looked up by name once per run, and a missing column throws before any row
        // is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfEventName: Int = getColumnIndexOrThrow(_stmt, "eventName")
        val _columnIndexOfEventTime: Int = getColumnIndexOrThrow(_stmt, "eventTime")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfOrderNumber: Int = getColumnIndexOrThrow(_stmt, "orderNumber")
        val _columnIndexOfExt: Int = getColumnIndexOrThrow(_stmt, "ext")
        val _result: MutableList<LogEventModel> = mutableListOf()
        while (_stmt.step()) {
          val _item: LogEventModel
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpEventName: String
          _tmpEventName = _stmt.getText(_columnIndexOfEventName)
          val _tmpEventTime: Long
          _tmpEventTime = _stmt.getLong(_columnIndexOfEventTime)
          val _tmpData: LogEventDataModel?
          if (_stmt.isNull(_columnIndexOfUserId) && _stmt.isNull(_columnIndexOfOrderNumber) &&
              _stmt.isNull(_columnIndexOfExt)) {
            _tmpData = null
          } else {
            val _tmpUserId: String?
            if (_stmt.isNull(_columnIndexOfUserId)) {
              _tmpUserId = null
            } else {
              _tmpUserId = _stmt.getText(_columnIndexOfUserId)
            }
            val _tmpOrderNumber: String?
            if (_stmt.isNull(_columnIndexOfOrderNumber)) {
              _tmpOrderNumber = null
            } else {
              _tmpOrderNumber = _stmt.getText(_columnIndexOfOrderNumber)
            }
            val _tmpExt: String?
            if (_stmt.isNull(_columnIndexOfExt)) {
              _tmpExt = null
            } else {
              _tmpExt = _stmt.getText(_columnIndexOfExt)
            }
            _tmpData = LogEventDataModel(_tmpUserId, _tmpOrderNumber, _tmpExt)
          }
          _item = LogEventModel(_tmpId, _tmpData, _tmpEventName, _tmpEventTime)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The comparison is strict, so with eventTime 200 a row at 100 is deleted and a row at exactly
   * 200 is kept.
   */
  public override suspend fun deleteBefore(eventTime: Long): Unit = performSuspending(__db, false,
      true) { _connection ->
    val _sql: String = "DELETE FROM log_event WHERE eventTime < ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, eventTime)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Keeps the limit newest rows by eventTime and deletes the rest. With times 100, 200 and 300 and
   * limit 2, only the row at 100 goes; limit 0 empties the table. Rows tied at the cutoff time
   * have no defined order.
   */
  public override suspend fun deleteExcess(limit: Int): Unit = performSuspending(__db, false, true) {
      _connection ->
    val _sql: String =
        "DELETE FROM log_event WHERE id NOT IN (SELECT id FROM log_event ORDER BY eventTime DESC LIMIT ?)"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, limit.toLong())
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Unlike the other deletes, this runs synchronously on the caller's thread and returns the
   * number of rows removed.
   */
  public override fun deleteByIds(ids: Collection<Number>): Int {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM log_event WHERE id IN (")
    val _inputSize: Int = ids.size
    // One placeholder per id, so the bind loop below must cover exactly ids.size values.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: Number in ids) {
          // Each id is narrowed with toLong, so a fractional Number such as 3.9 matches id 3.
          _stmt.bindLong(_argIndex, _item.toLong())
          _argIndex++
        }
        _stmt.step()
        // Reads the change count of the statement just stepped, so it must run before any other
        // write on this connection.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun empty(): List<LogEventModel> = emptyList()
  }
}
