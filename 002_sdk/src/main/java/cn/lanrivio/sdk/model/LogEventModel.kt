/*
 * Room row of the log_event table that Moshi can also serialize; an id of 0 lets Room generate the
 * key, and the embedded data columns are optional.
 */
package cn.lanrivio.sdk.model

import androidx.room.ColumnInfo
import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
@Entity(tableName = "log_event")
internal data class LogEventModel(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @Embedded val data: LogEventDataModel? = null,
    @ColumnInfo val eventName: String,
    @ColumnInfo val eventTime: Long
)
