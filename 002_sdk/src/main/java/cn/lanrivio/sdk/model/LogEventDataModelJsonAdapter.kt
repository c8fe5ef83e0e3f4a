/*
 * Converts LogEventDataModel to and from a JSON object with the keys userId, orderNumber and ext
 * via Moshi. One nullable string adapter serves all three fields. fromJson tracks the keys it has
 * seen in a bit mask. When any key is absent, it falls back to the defaults constructor cached in
 * constructorRef. toJson writes the three keys in order and throws for a null model.
 */
package cn.lanrivio.sdk.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class LogEventDataModelJsonAdapter(moshi: Moshi) : JsonAdapter<LogEventDataModel>() {
    private val options: JsonReader.Options = JsonReader.Options.of("userId", "orderNumber", "ext")
    private val nullableStringAdapter: JsonAdapter<String?>
    override fun toString(): String {
        // Capacity 39 equals the length of the finished string
        // GeneratedJsonAdapter(LogEventDataModel).
        val sb = StringBuilder(39)
        sb.append("GeneratedJsonAdapter(").append("LogEventDataModel").append(')')
        return sb.toString()
    }

    override fun fromJson(reader: JsonReader): LogEventDataModel {
        var userId: String? = null
        var orderNumber: String? = null
        var ext: String? = null
        // Bits 0, 1 and 2 stand for userId, orderNumber and ext, and each is cleared as its key is
        // read; -8 means all three keys were seen.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    userId = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x1.inv()
                }
                1 -> {
                    orderNumber = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x2.inv()
                }
                2 -> {
                    ext = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x4.inv()
                }
            }
        }
        reader.endObject()
        return if (mask0 == -8) {
            LogEventDataModel(
                    userId = userId,
                    orderNumber = orderNumber,
                    ext = ext
            )
        } else {
            // If only userId and ext are present, the mask is -6 and bit 1 stays set, so
            // orderNumber takes its default. Every default here is null, so the values match what
            // the direct branch would give.
            val localConstructor: Constructor<LogEventDataModel> = this.constructorRef
                    ?: LogEventDataModel::class.java.getDeclaredConstructor(String::class.java, String::class.java, String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            localConstructor.newInstance(userId, orderNumber, ext, mask0, null)
        }
    }

    override fun toJson(writer: JsonWriter, value: LogEventDataModel?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        } else {
            writer.beginObject()
            writer.name("userId")
            nullableStringAdapter.toJson(writer, value.userId)
            writer.name("orderNumber")
            nullableStringAdapter.toJson(writer, value.orderNumber)
            writer.name("ext")
            nullableStringAdapter.toJson(writer, value.ext)
            writer.endObject()
        }
    }

    /**
     * Volatile so that a constructor stored by one thread is visible to the others; concurrent
     * first lookups each store an equivalent constructor.
     */
    @Volatile
    private var constructorRef: Constructor<LogEventDataModel>? = null

    init {
        nullableStringAdapter = moshi.adapter(String::class.java, emptySet(), "userId")
    }
}
