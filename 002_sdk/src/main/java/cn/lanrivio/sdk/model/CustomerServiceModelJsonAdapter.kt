/*
 * Converts CustomerServiceModel to and from JSON with Moshi, reusing one Int adapter for both
 * count and status. fromJson scans the object's keys, skips unknown ones, and builds the model
 * only after the object ends. toJson writes count and then status.
 */
package cn.lanrivio.sdk.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

public class CustomerServiceModelJsonAdapter(moshi: Moshi) : JsonAdapter<CustomerServiceModel>() {
  private val options: JsonReader.Options = JsonReader.Options.of("count", "status")

  /**
   * One Int adapter serves both fields because they share a type.
   */
  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
      "count")

  public override fun toString(): String = buildString(42) {
      append("GeneratedJsonAdapter(").append("CustomerServiceModel").append(')') }

  public override fun fromJson(reader: JsonReader): CustomerServiceModel {
    var count: Int? = null
    var status: Int? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> count = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("count", "count",
            reader)
        // A JSON null for either field throws instead of leaving it unset.
        1 -> status = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("status", "status",
            reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Both keys are required: {"count":3} throws a missing-property error for status, while extra
    // keys are dropped by the skip branch.
    return CustomerServiceModel(
        count = count ?: throw Util.missingProperty("count", "count", reader),
        status = status ?: throw Util.missingProperty("status", "status", reader)
    )
  }

  public override fun toJson(writer: JsonWriter, value_: CustomerServiceModel?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("count")
    intAdapter.toJson(writer, value_.count)
    writer.name("status")
    intAdapter.toJson(writer, value_.status)
    writer.endObject()
  }
}
