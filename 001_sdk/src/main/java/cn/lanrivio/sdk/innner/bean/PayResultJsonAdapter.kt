/*
 * Reads a JSON object such as {"success": true} into PayResult and writes it back with Moshi.
 * success must be present and non-null, and every other key is skipped.
 */
package cn.lanrivio.sdk.innner.bean

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class PayResultJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<PayResult>() {
  private val options: JsonReader.Options = JsonReader.Options.of("success")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
      "success")


  override fun toString(): String = buildString(31) {
      append("GeneratedJsonAdapter(").append("PayResult").append(')') }


  override fun fromJson(reader: JsonReader): PayResult {
    var success: Boolean? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A JSON null for success throws unexpectedNull instead of defaulting to false.
        0 ->
            success = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("success", "success", reader)

        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // {} throws missingProperty, while {"success": false, "x": 1} yields PayResult(false).
    return PayResult(
        success = success ?: throw Util.missingProperty("success", "success", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: PayResult?) {
    // Null is rejected; writing nullable values needs a nullSafe wrapper.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("success")
    booleanAdapter.toJson(writer, value_.success)
    writer.endObject()
  }
}
