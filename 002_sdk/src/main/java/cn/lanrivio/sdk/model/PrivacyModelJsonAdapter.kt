/*
 * Reads and writes PrivacyModel JSON with Moshi, using one String adapter for the five text fields
 * and an Int adapter for version. fromJson clears one mask bit for each key it finds. If all six
 * keys were present, it calls the ordinary constructor; otherwise it calls Kotlin's defaults
 * constructor, which is located once by reflection and cached in constructorRef. toJson always
 * writes all six fields.
 */
package cn.lanrivio.sdk.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class PrivacyModelJsonAdapter(moshi: Moshi) : JsonAdapter<PrivacyModel>() {
    /**
     * The index of each name is what selectName returns, from title at 0 to negativeMsg at 5, and
     * it matches the when branches and mask bit 1 shl index.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "title",
        "content",
        "denyContent",
        "version",
        "positiveMsg",
        "negativeMsg"
    )
    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "title")
    private val intAdapter: JsonAdapter<Int> =
        moshi.adapter(Int::class.java, emptySet(), "version")
    /**
     * Holds the defaults constructor after its first lookup; it is volatile so other threads see
     * the stored reference.
     */
    @Volatile
    private var constructorRef: Constructor<PrivacyModel>? = null

    override fun toString(): String = buildString(34) {
        append("GeneratedJsonAdapter(").append("PrivacyModel").append(')')
    }

    override fun fromJson(reader: JsonReader): PrivacyModel {
        var title: String? = null
        var content: String? = null
        var denyContent: String? = null
        var version: Int? = 0
        var positiveMsg: String? = null
        var negativeMsg: String? = null
        // Starts with all 32 bits set. Each key found clears bit 1 shl index, so the low six bits
        // record which fields must take their defaults.
        var mask = 0xffffffff.toInt()

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // A JSON null throws unexpectedNull even though the property has a default,
                    // because only an absent key falls back to the default. If a key appears
                    // twice, the later value overwrites the earlier one.
                    title = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("title",
                        "title", reader)
                    // 0xfffffffe keeps every bit except bit 0, and the branches below clear bits 1
                    // to 5 in the same way.
                    mask = mask and 0xfffffffe.toInt()
                }
                1 -> {
                    content = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("content",
                        "content", reader)
                    mask = mask and 0xfffffffd.toInt()
                }
                2 -> {
                    denyContent = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("denyContent",
                        "denyContent", reader)
                    mask = mask and 0xfffffffb.toInt()
                }
                3 -> {
                    version = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("version",
                        "version", reader)
                    mask = mask and 0xfffffff7.toInt()
                }
                4 -> {
                    positiveMsg = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("positiveMsg",
                        "positiveMsg", reader)
                    mask = mask and 0xffffffef.toInt()
                }
                5 -> {
                    negativeMsg = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("negativeMsg",
                        "negativeMsg", reader)
                    mask = mask and 0xffffffdf.toInt()
                }
            }
        }
        reader.endObject()
        // For example, all six keys clear bits 0 to 5 and leave 0xffffffc0, and because every
        // branch rejects null, the !! casts cannot fail. JSON with only title and version leaves
        // 0xfffffff6 and takes the else branch.
        if (mask == 0xffffffc0.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            @Suppress("UNCHECKED_CAST")
            return PrivacyModel(
                title = title!!,
                content = content!!,
                denyContent = denyContent!!,
                version = version!!,
                positiveMsg = positiveMsg!!,
                negativeMsg = negativeMsg!!
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            @Suppress("UNCHECKED_CAST")
            val localConstructor = constructorRef ?: PrivacyModel::class.java.getDeclaredConstructor(
                String::class.java,
                String::class.java,
                String::class.java,
                Int::class.java,
                String::class.java,
                String::class.java,
                Int::class.java,
                Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also { constructorRef = it }
            // Absent strings are passed as null placeholders. The set bits in mask make the
            // constructor substitute the declared defaults, and the trailing null fills the marker
            // parameter.
            return localConstructor.newInstance(
                title,
                content,
                denyContent,
                version,
                positiveMsg,
                negativeMsg,
                mask,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value: PrivacyModel?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        // Fields are written in the same order as options, with version going through the Int
        // adapter.
        writer.beginObject()
        writer.name("title")
        stringAdapter.toJson(writer, value.title)
        writer.name("content")
        stringAdapter.toJson(writer, value.content)
        writer.name("denyContent")
        stringAdapter.toJson(writer, value.denyContent)
        writer.name("version")
        intAdapter.toJson(writer, value.version)
        writer.name("positiveMsg")
        stringAdapter.toJson(writer, value.positiveMsg)
        writer.name("negativeMsg")
        stringAdapter.toJson(writer, value.negativeMsg)
        writer.endObject()
    }
}
