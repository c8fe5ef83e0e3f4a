/*
 * Holds a user id, order number and ext string, each stored as a Room column.
 */
package cn.lanrivio.sdk.model

import androidx.room.ColumnInfo
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LogEventDataModel(
    @ColumnInfo val userId: String? = null,
    @ColumnInfo val orderNumber: String? = null,
    @ColumnInfo val ext: String? = null
)
