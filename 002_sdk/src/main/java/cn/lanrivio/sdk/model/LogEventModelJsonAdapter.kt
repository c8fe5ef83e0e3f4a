/*
 * Converts LogEventModel to and from JSON with Moshi, passing each field to a type adapter built
 * once in the constructor. fromJson matches keys by their position in options and uses a bit mask
 * to record which defaulted parameters (id, data) were present. It then calls either the plain
 * constructor or Kotlin's defaults constructor, which is found by reflection and cached. toJson
 * writes all four fields in options order.
 */
package cn.lanrivio.sdk.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class LogEventModelJsonAdapter(moshi: Moshi) : JsonAdapter<LogEventModel>() {
    /**
     * The key order sets the indices 0..3 that selectName returns below, so reordering the keys
     * means renumbering the when branches.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "id", "data", "eventName", "eventTime"
    )

    /**
     * This adapter serves both id and eventTime, and a JSON null for either one throws
     * unexpectedNull instead of being stored.
     */
    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(), "id")

    private val nullableLogEventDataModelAdapter: JsonAdapter<LogEventDataModel?> =
        moshi.adapter(LogEventDataModel::class.java, emptySet(), "data")

    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "eventName")

    /**
     * Holds the cached defaults constructor; it is volatile so that a reference stored by one
     * thread is seen by the others.
     */
    @Volatile
    private var constructorRef: Constructor<LogEventModel>? = null

    override fun toString(): String = "GeneratedJsonAdapter(${"LogEventModel"})"

    override fun fromJson(reader: JsonReader): LogEventModel {
        // The mask starts with every bit set. Bit 0 stands for id and bit 1 for data, and a bit
        // still set means the key was absent, so that parameter takes its default.
        var constructorNumOfParam = -1
        // Starts at 0L rather than null, so the id!! below cannot fail when the key is absent.
        var id: Long? = 0L
        var data: LogEventDataModel? = null
        var eventName: String? = null
        var eventTime: Long? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }

                0 -> {
                    id = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "id", "id", reader
                    )
                    constructorNumOfParam = constructorNumOfParam and 1.inv()
                }

                1 -> {
                    data = nullableLogEventDataModelAdapter.fromJson(reader)
                    // An explicit JSON null still counts as supplied, so bit 1 is cleared.
                    constructorNumOfParam = constructorNumOfParam and 2.inv()
                }

                2 -> eventName =
                    stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "eventName", "eventName", reader
                    )

                3 -> eventTime =
                    longAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "eventTime", "eventTime", reader
                    )
            }
        }
        reader.endObject()

        // For example, reading id turns -1 into -2, and reading data then turns it into -4
        // (0xFFFFFFFC); if either key is missing the mask differs and the else branch runs.
        if (constructorNumOfParam == 0xFFFFFFFC.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            @Suppress("UNCHECKED_CAST")
            return LogEventModel(
                id = id!!, data = data, eventName = eventName
                    ?: throw Util.missingProperty(
                        "eventName", "eventName", reader
                    ), eventTime = eventTime
                    ?: throw Util.missingProperty(
                        "eventTime", "eventTime", reader
                    )
            )
        } else {
            val localConstructor = constructorRef ?: LogEventModel::class.java.getDeclaredConstructor(
                Long::class.javaPrimitiveType,
                LogEventDataModel::class.java,
                String::class.java,
                Long::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also {
                constructorRef = it
            }
            // Set mask bits make the constructor replace the passed id and data with their
            // declared defaults. eventName and eventTime have no defaults, so a missing one throws
            // missingProperty here.
            return localConstructor.newInstance(
                id, data, eventName
                    ?: throw Util.missingProperty(
                        "eventName", "eventName", reader
                    ), eventTime
                    ?: throw Util.missingProperty(
                        "eventTime", "eventTime", reader
                    ), constructorNumOfParam, null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value: LogEventModel?) {
        if (value == null) {
            throw NullPointerException(
                "value_ was null! Wrap in .nullSafe() to write nullable values."
            )
        }

        writer.beginObject()
        writer.name("id")
        longAdapter.toJson(writer, value.id)

        writer.name("data")
        nullableLogEventDataModelAdapter.toJson(writer, value.data)

        writer.name("eventName")
        stringAdapter.toJson(writer, value.eventName)

        writer.name("eventTime")
        longAdapter.toJson(writer, value.eventTime)

        writer.endObject()
    }
}
