/*
 * Converts UserMsgModel to and from a JSON object for Moshi. fromJson reads name, count and childs
 * by their position in options, skips other keys, and clears one bit of mask1 per key seen. If all
 * three appeared it calls the constructor directly. Otherwise it goes through Kotlin's synthetic
 * default constructor, found once by reflection and cached, so missing keys take the data class
 * defaults. childs is read and written through a List<UserMsgModel> adapter from the same Moshi
 * instance, which lets entries nest.
 */
package cn.lanrivio.sdk.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class UserMsgModelJsonAdapter(moshi: Moshi) : JsonAdapter<UserMsgModel>() {
    private val options: JsonReader.Options = JsonReader.Options.of("name", "count",
        "childs")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, setOf(),
        "name")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, setOf(), "count")

    private val nullableListOfUserMsgModelAdapter: JsonAdapter<List<UserMsgModel>?> =
        moshi.adapter(Types.newParameterizedType(List::class.java, UserMsgModel::class.java),
            setOf(), "childs")

    @Volatile
    private var constructorRef: Constructor<UserMsgModel>? = null

    /**
     * Capacity 34 is the exact length of GeneratedJsonAdapter(UserMsgModel): 21 + 12 + 1.
     */
    override fun toString(): String = buildString(34) {
        append("GeneratedJsonAdapter(").append("UserMsgModel").append(')')
    }

    override fun fromJson(reader: JsonReader): UserMsgModel {
        var name: String? = null
        // count starts at 0 rather than null so newInstance can unbox it when the key is absent;
        // its set mask bit makes the constructor ignore it.
        var count: Int? = 0
        var childs: List<UserMsgModel>? = null
        // Each cleared bit marks a constructor parameter that was present in the JSON
        var mask1: Int = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name",
                        reader)
                    mask1 = mask1 and 0x1.inv()
                }
                1 -> {
                    count = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("count", "count",
                        reader)
                    mask1 = mask1 and 0x2.inv()
                }
                2 -> {
                    // An explicit "childs": null also clears the bit, so the result holds null,
                    // while a missing key gets the default empty list.
                    childs = nullableListOfUserMsgModelAdapter.fromJson(reader)
                    mask1 = mask1 and 0x4.inv()
                }
            }
        }
        reader.endObject()
        // 0xFFFFFFF8 has bits 0 to 2 cleared. For {"name":"a"} alone, mask1 is 0xFFFFFFFE, so the
        // constructor below fills count with 0 and childs with an empty list.
        if (mask1 == 0xfffffff8.toInt()) {
            return UserMsgModel(name!!, count!!, childs)
        }
        // The synthetic signature is the three parameters, then the Int mask and a
        // DefaultConstructorMarker, which receives null.
        val localConstructor = this.constructorRef ?: UserMsgModel::class.java.getDeclaredConstructor(
            String::class.java, Int::class.javaPrimitiveType, List::class.java,
            Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
            this.constructorRef = it
        }
        return localConstructor.newInstance(
            name,
            count,
            childs,
            mask1,
            null
        )
    }

    override fun toJson(writer: JsonWriter, value_: UserMsgModel?) {
        // A null value is rejected; nullSafe() wraps the adapter to write JSON null instead.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("name")
        stringAdapter.toJson(writer, value_.name)
        writer.name("count")
        intAdapter.toJson(writer, value_.count)
        writer.name("childs")
        nullableListOfUserMsgModelAdapter.toJson(writer, value_.childs)
        writer.endObject()
    }
}
