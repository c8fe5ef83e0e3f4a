/*
 * Reads and writes BaseModel JSON objects through Moshi, handing each field to its own child
 * adapter. The constructor receives the concrete type for T and builds the data adapter from it.
 * fromJson walks the object's keys and records in a bit mask which of code and msg appeared, so
 * that absent ones fall back to the class defaults. toJson always writes all three keys in a fixed
 * order.
 */
package cn.lanrivio.sdk.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Type

public class BaseModelJsonAdapter<T>(moshi: Moshi, types: Array<Type>) :
    JsonAdapter<BaseModel<T>>() {
  private val options: JsonReader.Options = JsonReader.Options.of("code", "msg", "data")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
      "code")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "msg")

  private val nullableTNullableAnyAdapter: JsonAdapter<T?>

  init {
    // Exactly one type argument is accepted because BaseModel has one type parameter; for
    // BaseModel<List<String>> the array holds List<String>, and any other count throws.
    if (types.size == 1) {
      this.nullableTNullableAnyAdapter = moshi.adapter(
    types[0],
          emptySet(),
          "data"
      )
    } else {
      throw IllegalArgumentException(
          "TypeVariable mismatch: Expecting " + 1 + " type for generic type variables [" + "T" +
              "], but received " + types.size
      )
    }
  }

  public override fun toString(): String = buildString(31) {
      append("GeneratedJsonAdapter(").append("BaseModel").append(')') }

  public override fun fromJson(reader: JsonReader): BaseModel<T> {
    var code: Int = 0
    var msg: String? = null
    var data: T? = null
    // All bits start set; bit 0 is cleared once code is read and bit 1 once msg is read, so a bit
    // still set means that key was absent.
    var mask0: Int = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // A JSON null for code is rejected rather than defaulted, since code is a non-null Int.
          code = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("code", "code", reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          msg = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        // data has no default, so an absent key and an explicit null both leave it null.
        2 -> data = nullableTNullableAnyAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Absent keys take the constructor defaults: for {"data":null}, mask0 keeps bits 0 and 1 set,
    // giving code -1 and msg ""; a present "msg":null stays null.
    return BaseModel<T>(
        code = if(mask0 and 0x1 == 0) code else -1,
        msg = if(mask0 and 0x2 == 0) msg else "",
        data = data
    )
  }

  public override fun toJson(writer: JsonWriter, value_: BaseModel<T>?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("code")
    intAdapter.toJson(writer, value_.code)
    writer.name("msg")
    nullableStringAdapter.toJson(writer, value_.msg)
    writer.name("data")
    nullableTNullableAnyAdapter.toJson(writer, value_.data)
    writer.endObject()
  }
}
