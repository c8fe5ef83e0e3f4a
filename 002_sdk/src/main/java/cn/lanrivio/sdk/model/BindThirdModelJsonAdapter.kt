/*
 * Converts BindThirdModel to and from JSON through Moshi, delegating each field to a String or
 * Boolean adapter. fromJson gathers both values as nullables while scanning the object, skips
 * unknown keys, and requires both once the object ends. toJson writes userName and then
 * bindStatus.
 */
package cn.lanrivio.sdk.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

public class BindThirdModelJsonAdapter(moshi: Moshi) : JsonAdapter<BindThirdModel>() {
  /**
   * Option indexes 0 and 1 match the when branches in fromJson, so the order must stay aligned;
   * the second entry is the JSON key, not the Kotlin property name.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("userName", "bindStatus")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "userName")

  private val booleanAdapter: JsonAdapter<Boolean> =
      moshi.adapter(Boolean::class.java, emptySet(), "isBound")

  public override fun toString(): String = buildString(36) {
      append("GeneratedJsonAdapter(").append("BindThirdModel").append(')') }

  public override fun fromJson(reader: JsonReader): BindThirdModel {
    var userName: String? = null
    var isBound: Boolean? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> userName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("userName",
            "userName", reader)
        // Errors name both the property isBound and its JSON key bindStatus; for example,
        // {"bindStatus":null} fails here.
        1 -> isBound = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isBound",
            "bindStatus", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Neither field has a default, so a missing key throws; {"userName":"a"} fails on isBound.
    return BindThirdModel(
        userName = userName ?: throw Util.missingProperty("userName", "userName", reader),
        isBound = isBound ?: throw Util.missingProperty("isBound", "bindStatus", reader)
    )
  }

  public override fun toJson(writer: JsonWriter, value_: BindThirdModel?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("userName")
    stringAdapter.toJson(writer, value_.userName)
    writer.name("bindStatus")
    booleanAdapter.toJson(writer, value_.isBound)
    writer.endObject()
  }
}
