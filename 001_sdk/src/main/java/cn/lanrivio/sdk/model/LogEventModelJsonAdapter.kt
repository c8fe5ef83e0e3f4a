/*
 * Converts LogEventModel to and from JSON with Moshi, using the same mask and defaults-constructor
 * scheme as the GameModel adapter. id and data have defaults and are tracked in a two-bit mask.
 * eventName and eventTime have none, so their absence throws Util.missingProperty on either
 * constructor path. toJson writes all four properties in declaration order.
 */
package cn.lanrivio.sdk.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class LogEventModelJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<LogEventModel>() {
  private val options: JsonReader.Options = JsonReader.Options.of("id", "data", "eventName",
      "eventTime")

  /**
   * Serves both id and eventTime; the name argument is only used in Moshi's error messages.
   */
  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(), "id")

  private val nullableLogEventDataModelAdapter: JsonAdapter<LogEventDataModel?> =
      moshi.adapter(LogEventDataModel::class.java, emptySet(), "data")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "eventName")

  @Volatile
  private var constructorRef: Constructor<LogEventModel>? = null

  /**
   * 35 is the length of GeneratedJsonAdapter(LogEventModel): 21 + 13 + 1.
   */
  override fun toString(): String = buildString(35) {
      append("GeneratedJsonAdapter(").append("LogEventModel").append(')')
    }

  override fun fromJson(reader: JsonReader): LogEventModel {
    var id: Long? = 0L
    var data: LogEventDataModel? = null
    var eventName: String? = null
    // Starts as null rather than 0L, so a missing eventTime can be told apart from an event at
    // time zero.
    var eventTime: Long? = null
    // Each set bit marks an optional property that was not read and keeps its default value.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          id = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
          mask0 = mask0 and 0x1.inv()
        }
        1 -> {
          data = nullableLogEventDataModelAdapter.fromJson(reader)
          mask0 = mask0 and 0x2.inv()
        }
        // Required properties set no mask bit; a JSON null throws unexpectedNull here, while an
        // absent key is caught later by missingProperty.
        2 -> eventName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("eventName",
            "eventName", reader)
        3 -> eventTime = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("eventTime",
            "eventTime", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // For {"eventName":"x","eventTime":5}, bits 0x1 and 0x2 stay set, so mask0 is -1 and the
    // defaults constructor supplies id 0L and data null; with id and data both present, mask0 is
    // ~0x3.
    if (mask0 == 0x3.inv()) {
      // All optional properties were read, so the primary constructor can be used.
      return LogEventModel(
          id = id as Long,
          data = data,
          eventName = eventName ?: throw Util.missingProperty("eventName", "eventName", reader),
          eventTime = eventTime ?: throw Util.missingProperty("eventTime", "eventTime", reader)
      )
    } else {
      // Missing optional properties are filled by the synthetic defaults constructor.
      val localConstructor: Constructor<LogEventModel> = this.constructorRef
          ?: LogEventModel::class.java.getDeclaredConstructor(Long::class.javaPrimitiveType,
          LogEventDataModel::class.java, String::class.java, Long::class.javaPrimitiveType,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it }
      // The Int after eventTime is the mask for id and data, and null fills the
      // DefaultConstructorMarker slot.
      return localConstructor.newInstance(
          id,
          data,
          eventName ?: throw Util.missingProperty("eventName", "eventName", reader),
          eventTime ?: throw Util.missingProperty("eventTime", "eventTime", reader),
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value: LogEventModel?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    longAdapter.toJson(writer, value.id)
    writer.name("data")
    nullableLogEventDataModelAdapter.toJson(writer, value.data)
    writer.name("eventName")
    stringAdapter.toJson(writer, value.eventName)
    writer.name("eventTime")
    longAdapter.toJson(writer, value.eventTime)
    writer.endObject()
  }
}
