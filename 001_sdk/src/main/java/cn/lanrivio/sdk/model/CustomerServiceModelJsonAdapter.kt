/*
 * Converts CustomerServiceModel to and from a JSON object with two integer fields, count and
 * status. Both directions share one Int adapter obtained from Moshi. Reading matches key names
 * through a prebuilt options table and builds the model only after the whole object is consumed.
 * Writing emits both fields in a fixed order.
 */
package cn.lanrivio.sdk.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import kotlin.collections.emptySet

class CustomerServiceModelJsonAdapter(
    moshi: Moshi
) : JsonAdapter<CustomerServiceModel>() {
    /**
     * Index order here must match the when branches in fromJson: count is 0, status is 1, and any
     * other name yields -1.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("count",
        "status")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter<Int>(Int::class.java,
        emptySet(), "count")

    override fun toString(): String = buildString(42) {
        append("GeneratedJsonAdapter(").append("CustomerServiceModel").append(')')
    }

    override fun fromJson(reader: JsonReader): CustomerServiceModel {
        var count: Int? = null
        var status: Int? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit JSON null fails here through unexpectedNull, whereas a key that is
                // absent is caught later by missingProperty.
                0 -> count = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("count",
                        "count", reader)
                1 -> status = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("status",
                        "status", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Both fields are required, so for example {"count":3} on its own throws missingProperty
        // for status.
        return CustomerServiceModel(
            count = count ?: throw Util.missingProperty("count", "count", reader),
            status = status ?: throw Util.missingProperty("status", "status", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: CustomerServiceModel?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("count")
        intAdapter.toJson(writer, value.count)
        writer.name("status")
        intAdapter.toJson(writer, value.status)
        writer.endObject()
    }
}
