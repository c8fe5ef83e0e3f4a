/*
 * Reads and writes ThirdPartyParamsModel as a JSON object with one optional, nullable key.
 * fromJson records in a bit mask whether that key appeared. If it did, the data class constructor
 * is called directly; otherwise a reflected synthetic constructor is used so that the class's own
 * default applies. That constructor is looked up once and cached across calls.
 */
package cn.lanrivio.sdk.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ThirdPartyParamsModelJsonAdapter(
    moshi: Moshi
) : JsonAdapter<ThirdPartyParamsModel>() {
    private val options: JsonReader.Options = JsonReader.Options.of("googleServerClientId")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "googleServerClientId")

    /**
     * Volatile so that a constructor cached by one thread is seen by others; concurrent first
     * calls may both look it up, which only repeats work.
     */
    @Volatile
    private var constructorRef: Constructor<ThirdPartyParamsModel>? = null

    override fun toString(): String {
        return buildString(43) {
            append("GeneratedJsonAdapter(").append("ThirdPartyParamsModel").append(')')
        }
    }

    override fun fromJson(reader: JsonReader): ThirdPartyParamsModel {
        var googleServerClientId: String? = ""
        // Bit 0 set means googleServerClientId was absent: reading {} leaves mask0 at -1, while
        // reading the key clears bit 0 and gives 0x0001.inv(), which is -2.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // An explicit JSON null is kept as null rather than replaced by the default.
                    googleServerClientId = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x0001.inv()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        if (mask0 == 0x0001.inv()) {
            return ThirdPartyParamsModel(
                googleServerClientId = googleServerClientId
            )
        }
        val localConstructor: Constructor<ThirdPartyParamsModel> = this.constructorRef ?:
                ThirdPartyParamsModel::class.java.getDeclaredConstructor(String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                    this.constructorRef = it
                }
        return localConstructor.newInstance(
            googleServerClientId,
            mask0,
            null
        )
    }

    override fun toJson(writer: JsonWriter, value: ThirdPartyParamsModel?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("googleServerClientId")
        nullableStringAdapter.toJson(writer, value.googleServerClientId)
        writer.endObject()
    }
}
