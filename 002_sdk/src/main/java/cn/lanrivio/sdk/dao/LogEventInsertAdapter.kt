/*
 * Maps a LogEventModel onto the six-column INSERT for log_event. Room prepares createQuery on the
 * connection and calls bind to fill parameters 1 to 6. Those indexes must follow the column order
 * written in the SQL.
 */
package cn.lanrivio.sdk.dao

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement
import cn.lanrivio.sdk.model.LogEventDataModel
import cn.lanrivio.sdk.model.LogEventModel

@Suppress("RemoveRedundantQualifierName", "UNCHECKED_CAST")
public class LogEventInsertAdapter : EntityInsertAdapter<LogEventModel>() {
  /**
   * nullif turns an id of 0 into NULL so SQLite assigns the id. Any other id is inserted as given,
   * and OR ABORT fails the statement if that id is already taken.
   */
  protected override fun createQuery(): String =
      "INSERT OR ABORT INTO `log_event` (`id`,`eventName`,`eventTime`,`userId`,`orderNumber`,`ext`) VALUES (nullif(?, 0),?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: LogEventModel) {
    statement.bindLong(1, entity.id)
    statement.bindText(2, entity.eventName)
    statement.bindLong(3, entity.eventTime)
    val _tmpData: LogEventDataModel? = entity.data
    // A null data object writes NULL into all three of its columns, which is the same row shape
    // observeEvents maps back to null.
    if (_tmpData != null) {
      if (_tmpData.userId == null) {
        statement.bindNull(4)
      } else {
        statement.bindText(4, _tmpData.userId)
      }
      if (_tmpData.orderNumber == null) {
        statement.bindNull(5)
      } else {
        statement.bindText(5, _tmpData.orderNumber)
      }
      if (_tmpData.ext == null) {
        statement.bindNull(6)
      } else {
        statement.bindText(6, _tmpData.ext)
      }
    } else {
      statement.bindNull(4)
      statement.bindNull(5)
      statement.bindNull(6)
    }
  }
}
