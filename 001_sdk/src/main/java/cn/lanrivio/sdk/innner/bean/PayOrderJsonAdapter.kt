/*
 * Converts PayOrder to and from a JSON object with Moshi, using one String adapter for all three
 * fields. fromJson matches keys through a prebuilt Options table and collects values in nullable
 * locals. It builds the order only after the object closes. toJson writes the fields in a fixed
 * order.
 */
package cn.lanrivio.sdk.innner.bean

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class PayOrderJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<PayOrder>() {
  /**
   * selectName returns 0, 1 or 2 by position in this list, so the when branches below depend on
   * this order.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("orderNumber", "productId",
      "identification")

  /**
   * The "orderNumber" argument only labels the adapter. The same instance also reads productId and
   * identification.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "orderNumber")


  override fun toString(): String = buildString(30) {
      append("GeneratedJsonAdapter(").append("PayOrder").append(')') }


  override fun fromJson(reader: JsonReader): PayOrder {
    var orderNumber: String? = null
    var productId: String? = null
    var identification: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // An explicit JSON null throws at once, naming the field and the reader path.
        0 -> orderNumber =
            stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("orderNumber", "orderNumber",
                reader)

        1 -> productId =
            stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("productId", "productId",
                reader)

        2 -> identification =
            stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("identification",
                "identification", reader)

        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Unknown keys such as "extra": {"a": 1} are skipped whole, nested values included.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A key absent from the JSON is still null here and throws missingProperty. If a key appears
    // twice, the last value wins.
    return PayOrder(
        orderNumber = orderNumber ?: throw Util.missingProperty("orderNumber", "orderNumber",
            reader),
        productId = productId ?: throw Util.missingProperty("productId", "productId", reader),
        identification = identification ?: throw Util.missingProperty("identification",
            "identification", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: PayOrder?) {
    // Null is rejected; writing nullable values needs a nullSafe wrapper.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("orderNumber")
    stringAdapter.toJson(writer, value_.orderNumber)
    writer.name("productId")
    stringAdapter.toJson(writer, value_.productId)
    writer.name("identification")
    stringAdapter.toJson(writer, value_.identification)
    writer.endObject()
  }
}
