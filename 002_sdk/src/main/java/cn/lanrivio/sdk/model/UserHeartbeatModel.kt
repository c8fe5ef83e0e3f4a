package cn.lanrivio.sdk.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * 在线时长数据实体类
 */
@JsonClass(generateAdapter = true)
data class UserHeartbeatModel(val startTime: Long? = 0L,
  val lastTime: Long? = 0L,
  val onlineTime: Long? = 0L,
  @Json(name = "overTime") val remainTime: Long? = 0L,
  val limitTime: Long? = 0L,
  val continueGame: Boolean? = true,
  val reason: String? = "")
