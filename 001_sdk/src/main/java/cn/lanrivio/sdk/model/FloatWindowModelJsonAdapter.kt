/*
 * Reads and writes FloatWindowModel as a JSON object whose seven keys match its properties.
 * fromJson collects values into locals and clears one bit of mask0 for each key it reads. When the
 * object ends and all seven low bits are cleared, it calls the normal constructor. Otherwise it
 * calls the Kotlin defaults constructor through reflection, so absent keys get their declared
 * defaults. That reflective constructor is cached in constructorRef across calls, and toJson
 * writes every property, with h5Url allowed to be null.
 */
package cn.lanrivio.sdk.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import kotlin.collections.emptySet

class FloatWindowModelJsonAdapter(
    moshi: Moshi
) : JsonAdapter<FloatWindowModel>() {
    /**
     * Option indices 0 to 6 line up with the when branches and with mask bits 0x1 through 0x40.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("name",
        "type", "h5Url", "icon", "activeIcon", "selected", "unreadMsgCount")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
        emptySet(), "name")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter<Int>(Int::class.java,
        emptySet(), "type")

    /**
     * Only h5Url uses this adapter, so it is the one property that can carry a JSON null into the
     * model.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter<String?>(String::class.java, emptySet(), "h5Url")

    private val booleanAdapter: JsonAdapter<Boolean> =
        moshi.adapter<Boolean>(Boolean::class.java, emptySet(), "selected")

    /**
     * Volatile so that a constructor looked up on one thread is visible to the others; concurrent
     * first calls may each look it up and store the same result.
     */
    @Volatile
    private var constructorRef: Constructor<FloatWindowModel>? = null

    override fun toString(): String = buildString(38) {
        append("GeneratedJsonAdapter(").append("FloatWindowModel").append(')')
    }

    override fun fromJson(reader: JsonReader): FloatWindowModel {
        var name: String? = null
        // Primitive slots start at 0 or false because the reflective call needs non-null
        // arguments; the defaults constructor ignores any slot whose mask bit is still set.
        var type: Int? = 0
        var h5Url: String? = null
        var icon: String? = null
        var activeIcon: String? = null
        var selected: Boolean? = false
        var unreadMsgCount: Int? = 0
        // Every bit starts set, and a set bit means that parameter was not read and should take
        // its default.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name",
                            "name", reader)
                    mask0 = mask0 and 0x1.inv()
                }
                1 -> {
                    type = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type",
                            "type", reader)
                    mask0 = mask0 and 0x2.inv()
                }
                2 -> {
                    // A JSON null here still clears the bit, so it overrides the default empty
                    // string.
                    h5Url = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x4.inv()
                }
                3 -> {
                    icon = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("icon",
                            "icon", reader)
                    mask0 = mask0 and 0x8.inv()
                }
                4 -> {
                    activeIcon = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("activeIcon",
                            "activeIcon", reader)
                    mask0 = mask0 and 0x10.inv()
                }
                5 -> {
                    selected = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("selected",
                            "selected", reader)
                    mask0 = mask0 and 0x20.inv()
                }
                6 -> {
                    unreadMsgCount = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("unreadMsgCount",
                            "unreadMsgCount", reader)
                    mask0 = mask0 and 0x40.inv()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return run {
            // 0xffffff80 is -1 with the low seven bits cleared, meaning every key was present;
            // reading only name and type leaves mask0 at 0xfffffffc, so the reflective branch runs
            // instead.
            if (mask0 == 0xffffff80.toInt()) {
                // All parameters with defaults are set, invoke the constructor directly
                FloatWindowModel(
                    name = name as String,
                    type = type as Int,
                    h5Url = h5Url,
                    icon = icon as String,
                    activeIcon = activeIcon as String,
                    selected = selected as Boolean,
                    unreadMsgCount = unreadMsgCount as Int
                )
            } else {
                // Reflectively invoke the synthetic defaults constructor
                @Suppress("UNCHECKED_CAST")
                val localConstructor = this.constructorRef ?:
                    FloatWindowModel::class.java.getDeclaredConstructor(String::class.java,
                        Int::class.javaPrimitiveType, String::class.java, String::class.java,
                        String::class.java, Boolean::class.javaPrimitiveType,
                        Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
                        Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
                // Arguments follow the declared parameter order, then mask0 to select defaults,
                // then null for the marker parameter; a missing name, icon or activeIcon is passed
                // as null, but its set bit makes the constructor use the default.
                localConstructor.newInstance(
                    name,
                    type,
                    h5Url,
                    icon,
                    activeIcon,
                    selected,
                    unreadMsgCount,
                    mask0,
                    null
                )
            }
        }
    }

    /**
     * A null model throws instead of being written as JSON null; callers must wrap the adapter
     * with nullSafe() to get that.
     */
    override fun toJson(writer: JsonWriter, value: FloatWindowModel?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("name")
        stringAdapter.toJson(writer, value.name)
        writer.name("type")
        intAdapter.toJson(writer, value.type)
        writer.name("h5Url")
        // A null h5Url is passed to the writer as a JSON null rather than skipped here.
        nullableStringAdapter.toJson(writer, value.h5Url)
        writer.name("icon")
        stringAdapter.toJson(writer, value.icon)
        writer.name("activeIcon")
        stringAdapter.toJson(writer, value.activeIcon)
        writer.name("selected")
        booleanAdapter.toJson(writer, value.selected)
        writer.name("unreadMsgCount")
        intAdapter.toJson(writer, value.unreadMsgCount)
        writer.endObject()
    }
}
