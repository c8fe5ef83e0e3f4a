/*
 * Converts UserHeartbeatModel to and from a JSON object with seven keys, where the JSON key
 * "overTime" carries the Kotlin property remainTime in both directions. fromJson reads keys in any
 * order, discards unknown ones, and clears one mask bit per key seen. A complete object goes to
 * the plain constructor. Any missing key routes through a cached reflective constructor that takes
 * the mask, so absent Longs become 0L and an absent continueGame becomes true. toJson writes all
 * seven keys in a fixed order.
 */
package cn.lanrivio.sdk.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class UserHeartbeatModelJsonAdapter(moshi: Moshi) : JsonAdapter<UserHeartbeatModel>() {
  /**
   * "overTime" sits at index 3, so it fills remainTime and clears bit 8; each index n owns bit 1
   * shl n, ending at 0x40 for "reason".
   */
  private val options: JsonReader.Options = JsonReader.Options.of("startTime", "lastTime",
      "onlineTime", "overTime", "limitTime", "continueGame", "reason")

  /**
   * One adapter serves all five Long properties; the name argument is just the first of them.
   */
  private val nullableLongAdapter: JsonAdapter<Long?> =
      moshi.adapter(Long::class.javaObjectType, emptySet(), "startTime")

  private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
      moshi.adapter(Boolean::class.javaObjectType, emptySet(), "continueGame")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "reason")

  @Volatile
  private var constructorRef: Constructor<UserHeartbeatModel>? = null

  /**
   * 40 is exactly the length of "GeneratedJsonAdapter(UserHeartbeatModel)".
   */
  override fun toString(): String = buildString(40) {
      append("GeneratedJsonAdapter(").append("UserHeartbeatModel").append(')')
    }

  override fun fromJson(reader: JsonReader): UserHeartbeatModel {
    var startTime: Long? = null
    var lastTime: Long? = null
    var onlineTime: Long? = null
    var remainTime: Long? = null
    var limitTime: Long? = null
    var continueGame: Boolean? = null
    var reason: String? = null
    // Bit set for every property still missing; missing ones take the constructor's defaults
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          startTime = nullableLongAdapter.fromJson(reader)
          mask0 = mask0 and 1.inv()
        }
        1 -> {
          lastTime = nullableLongAdapter.fromJson(reader)
          mask0 = mask0 and 2.inv()
        }
        2 -> {
          onlineTime = nullableLongAdapter.fromJson(reader)
          mask0 = mask0 and 4.inv()
        }
        3 -> {
          // The value read under the JSON key "overTime" is stored in remainTime.
          remainTime = nullableLongAdapter.fromJson(reader)
          mask0 = mask0 and 8.inv()
        }
        4 -> {
          limitTime = nullableLongAdapter.fromJson(reader)
          mask0 = mask0 and 0x10.inv()
        }
        5 -> {
          // An explicit JSON null leaves continueGame null, not true, because its bit is still
          // cleared.
          continueGame = nullableBooleanAdapter.fromJson(reader)
          mask0 = mask0 and 0x20.inv()
        }
        6 -> {
          reason = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x40.inv()
        }
        -1 -> {
          // An unknown key and its whole value, nested or not, are skipped, so extra server fields
          // do not cause a failure.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // -128 is -1 with the low seven bits cleared; for {"continueGame": false} alone, mask0 is -1
    // and not 0x20 = -33, so the else branch runs.
    if (mask0 == -128) {
      @Suppress("UNCHECKED_CAST")
      return UserHeartbeatModel(startTime, lastTime, onlineTime, remainTime, limitTime, continueGame, reason)
    } else {
      // The types follow the seven properties in declaration order, then the Int mask and the
      // marker type that Kotlin's default-argument constructor expects.
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<UserHeartbeatModel> = this.constructorRef ?:
        UserHeartbeatModel::class.java.getDeclaredConstructor(Long::class.javaObjectType,
        Long::class.javaObjectType, Long::class.javaObjectType, Long::class.javaObjectType,
        Long::class.javaObjectType, Boolean::class.javaObjectType, String::class.java,
            Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
        this.constructorRef = it
      }
      // With mask0 = -33, every property except continueGame takes its declared default; the
      // trailing null fills the marker parameter.
      return localConstructor.newInstance(startTime, lastTime, onlineTime, remainTime, limitTime, continueGame,
  reason,
          mask0, null)
    }
  }

  override fun toJson(writer: JsonWriter, value_: UserHeartbeatModel?) {
    // A null value is rejected; wrapping the adapter with nullSafe() writes JSON null instead.
    value_ ?: throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    writer.beginObject()
    writer.name("startTime")
    nullableLongAdapter.toJson(writer, value_.startTime)
    writer.name("lastTime")
    nullableLongAdapter.toJson(writer, value_.lastTime)
    writer.name("onlineTime")
    nullableLongAdapter.toJson(writer, value_.onlineTime)
    // remainTime is written back under "overTime", matching the key fromJson reads.
    writer.name("overTime")
    nullableLongAdapter.toJson(writer, value_.remainTime)
    writer.name("limitTime")
    nullableLongAdapter.toJson(writer, value_.limitTime)
    writer.name("continueGame")
    nullableBooleanAdapter.toJson(writer, value_.continueGame)
    writer.name("reason")
    nullableStringAdapter.toJson(writer, value_.reason)
    writer.endObject()
  }
}
