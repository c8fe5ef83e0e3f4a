/*
 * Reads and writes IndexIconModel as a JSON object with the keys icon and scaleRatio through
 * Moshi. fromJson records in a bit mask which keys appeared. It builds the model directly when
 * both keys appeared, and otherwise through the Kotlin defaults constructor, which it caches in
 * constructorRef. toJson writes both keys in a fixed order and throws for a null model.
 */
package cn.lanrivio.sdk.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class IndexIconModelJsonAdapter (moshi: Moshi) : JsonAdapter<IndexIconModel>() {
    /**
     * Selection index 0 is icon and 1 is scaleRatio; the when branches in fromJson depend on this
     * order.
     */
    private val options = JsonReader.Options.of("icon", "scaleRatio")
    private val nullableStringAdapter = moshi.adapter<String>(String::class.java, emptySet(), "icon")
    private val nullableFloatAdapter = moshi.adapter<Float>(Float::class.javaObjectType, emptySet(), "scaleRatio")

    override fun fromJson(reader: JsonReader): IndexIconModel {
        var icon: String? = null
        var scaleRatio: Float? = null
        // Each set bit marks a parameter still missing. A present key clears its bit even when its
        // value is JSON null, so an explicit null icon stays null instead of becoming the
        // empty-string default.
        var mask = -1

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    icon = this.nullableStringAdapter.fromJson(reader)
                    mask = mask and 1.inv()
                }
                1 -> {
                    scaleRatio = this.nullableFloatAdapter.fromJson(reader)
                    mask = mask and -3
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // -4 means bits 0 and 1 are both clear. With only icon present the mask is -2, so bit 1
        // stays set and scaleRatio takes its default 1.0f.
        return if (mask == -4) {
            IndexIconModel(icon, scaleRatio)
        } else {
            // Missing fields: use the synthetic defaults constructor so they get their default values
            @Suppress("UNCHECKED_CAST")
            val constructor = this.constructorRef ?:
            IndexIconModel::class.java
                .getDeclaredConstructor(String::class.java, Float::class.javaObjectType, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
                .also { this.constructorRef = it }
            constructor.newInstance(
                icon,
                scaleRatio,
                mask,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value: IndexIconModel?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        } else {
            writer.beginObject()
            writer.name("icon")
            this.nullableStringAdapter.toJson(writer, value.icon)
            writer.name("scaleRatio")
            this.nullableFloatAdapter.toJson(writer, value.scaleRatio)
            writer.endObject()
        }
    }

    override fun toString(): String {
        val sb = StringBuilder(36)
        sb.append("GeneratedJsonAdapter(").append("IndexIconModel").append(')')
        return sb.toString()
    }

    @Volatile
    private var constructorRef: Constructor<IndexIconModel>? = null
}
