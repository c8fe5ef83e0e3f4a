/*
 * Room row in table log_event and Moshi JSON model for one logged event; id defaults to 0L for
 * auto-generation, and data's columns are embedded.
 */
package cn.lanrivio.sdk.model

import androidx.room.ColumnInfo
import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.squareup.moshi.JsonClass

@Entity(tableName = "log_event")
@JsonClass(generateAdapter = true)
data class LogEventModel (
    @PrimaryKey(autoGenerate = true)
    val id : Long = 0L,

    @Embedded
    val data : LogEventDataModel? = null,

    @ColumnInfo
    val eventName : String,

    @ColumnInfo
    val eventTime : Long
)
