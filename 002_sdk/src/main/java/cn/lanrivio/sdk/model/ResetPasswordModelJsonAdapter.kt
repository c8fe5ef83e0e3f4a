/*
 * Converts ResetPasswordModel to and from a JSON object whose three keys are all required strings.
 * fromJson matches each key against a prebuilt options table and collects the values into locals.
 * It builds the model only after the object closes, so key order in the input does not matter.
 * toJson writes the three fields in a fixed order through one shared String adapter.
 */
package cn.lanrivio.sdk.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class ResetPasswordModelJsonAdapter(
    moshi: Moshi
) : JsonAdapter<ResetPasswordModel>() {
    /**
     * Index order here must match the when branches in fromJson: 0 is salt, 1 is userName and 2 is
     * registerType.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("salt", "userName",
        "registerType")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "salt")

    override fun toString(): String {
        return buildString(40) {
            append("GeneratedJsonAdapter(").append("ResetPasswordModel").append(')')
        }
    }

    override fun fromJson(reader: JsonReader): ResetPasswordModel {
        var salt: String? = null
        var userName: String? = null
        var registerType: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit JSON null for a known key fails at once instead of leaving the local
                // unset.
                0 -> salt = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("salt",
                        "salt", reader)
                1 -> userName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("userName",
                        "userName", reader)
                2 -> registerType = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("registerType",
                        "registerType", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A key absent from the input leaves its local null and raises a missing-property error
        // here; a duplicate key keeps its last value.
        return ResetPasswordModel(
            salt = salt ?: throw Util.missingProperty("salt", "salt", reader),
            userName = userName ?: throw Util.missingProperty("userName", "userName", reader),
            registerType = registerType ?: throw Util.missingProperty("registerType", "registerType",
                    reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: ResetPasswordModel?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("salt")
        stringAdapter.toJson(writer, value.salt)
        writer.name("userName")
        stringAdapter.toJson(writer, value.userName)
        writer.name("registerType")
        stringAdapter.toJson(writer, value.registerType)
        writer.endObject()
    }
}
