/*
 * Converts AdMapModel to and from a JSON object with string fields code and adId, using one Moshi
 * string adapter for both.
 */
package cn.lanrivio.sdk.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class AdMapModelJsonAdapter(
  moshi: Moshi
) : JsonAdapter<AdMapModel>() {
  /**
   * Order matters here: selectName returns 0 for code and 1 for adId, which the when branches
   * below rely on.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("code", "adId")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "code")

  override fun toString(): String = buildString(32) {
      append("GeneratedJsonAdapter(").append("AdMapModel").append(')') }

  override fun fromJson(reader: JsonReader): AdMapModel {
    var code: String? = null
    var adId: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // Values go into nullable locals; an explicit JSON null throws at once, and a repeated key
      // keeps the last value.
      when (reader.selectName(options)) {
        0 -> code = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("code", "code",
            reader)
        1 -> adId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("adId", "adId",
            reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A key absent from the object leaves its local null, which throws missingProperty here.
    return AdMapModel(
        code = code ?: throw Util.missingProperty("code", "code", reader),
        adId = adId ?: throw Util.missingProperty("adId", "adId", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: AdMapModel?) {
    // Null is rejected here; callers that need null output must wrap this adapter with nullSafe.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("code")
    stringAdapter.toJson(writer, value_.code)
    writer.name("adId")
    stringAdapter.toJson(writer, value_.adId)
    writer.endObject()
  }
}
