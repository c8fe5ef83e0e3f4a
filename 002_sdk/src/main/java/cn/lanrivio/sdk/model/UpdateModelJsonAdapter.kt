/*
 * Converts UpdateModel to and from a JSON object with the keys versionName, versionDesc,
 * downloadUrl, forceUpdate and size, using one shared Moshi adapter per value type. fromJson reads
 * keys in any order, skips unknown ones, and clears one bit of a mask for each key it sees. When
 * all five keys appear it calls the plain constructor. Otherwise it calls a reflective
 * constructor, looked up once and cached, that receives the mask so the class fills in its own
 * defaults. toJson writes the five keys in a fixed order.
 */
package cn.lanrivio.sdk.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class UpdateModelJsonAdapter(moshi: Moshi) : JsonAdapter<UpdateModel>() {
  /**
   * The position of each name here fixes its when branch and its mask bit: index n owns bit 1 shl
   * n, so "size" at index 4 owns 0x10.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("versionName", "versionDesc",
      "downloadUrl", "forceUpdate", "size")

  /**
   * This one adapter reads and writes all three String properties; the name argument is just the
   * first field of that type.
   */
  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "versionName")

  private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
      moshi.adapter(Boolean::class.javaObjectType, emptySet(), "forceUpdate")

  private val nullableDoubleAdapter: JsonAdapter<Double?> =
      moshi.adapter(Double::class.javaObjectType, emptySet(), "size")

  @Volatile
  private var constructorRef: Constructor<UpdateModel>? = null

  /**
   * A capacity of 33 is exactly the length of "GeneratedJsonAdapter(UpdateModel)".
   */
  override fun toString(): String = buildString(33) {
      append("GeneratedJsonAdapter(").append("UpdateModel").append(')')
    }

  override fun fromJson(reader: JsonReader): UpdateModel {
    var versionName: String? = null
    var versionDesc: String? = null
    var downloadUrl: String? = null
    var forceUpdate: Boolean? = null
    var size: Double? = null
    // Bit set for every property still missing; missing ones take the constructor's defaults
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // A JSON null still clears the bit, so the property gets null rather than the
          // constructor's default.
          versionName = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 1.inv()
        }
        1 -> {
          versionDesc = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 2.inv()
        }
        2 -> {
          downloadUrl = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 4.inv()
        }
        3 -> {
          forceUpdate = nullableBooleanAdapter.fromJson(reader)
          mask0 = mask0 and 8.inv()
        }
        4 -> {
          size = nullableDoubleAdapter.fromJson(reader)
          mask0 = mask0 and 0x10.inv()
        }
        -1 -> {
          // selectName returns -1 for a name outside options; skipping both the name and its value
          // keeps the reader on the next key.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // -32 is -1 with the low five bits cleared, meaning every key was seen; if only "size" is
    // absent, mask0 stays -16 and the else branch runs.
    if (mask0 == -32) {
      @Suppress("UNCHECKED_CAST")
      return UpdateModel(versionName, versionDesc, downloadUrl, forceUpdate, size)
    } else {
      // The parameter list matches Kotlin's synthetic default-argument constructor: the five
      // property types, then an Int mask and the marker type, for which newInstance passes null.
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<UpdateModel> = this.constructorRef ?:
        UpdateModel::class.java.getDeclaredConstructor(String::class.java, String::class.java,
        String::class.java, Boolean::class.javaObjectType, Double::class.javaObjectType,
            Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
        this.constructorRef = it
      }
      return localConstructor.newInstance(versionName, versionDesc, downloadUrl, forceUpdate, size, mask0, null)
    }
  }

  override fun toJson(writer: JsonWriter, value_: UpdateModel?) {
    // A null value is rejected here; an adapter wrapped with nullSafe() writes JSON null instead.
    value_ ?: throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    writer.beginObject()
    writer.name("versionName")
    nullableStringAdapter.toJson(writer, value_.versionName)
    writer.name("versionDesc")
    nullableStringAdapter.toJson(writer, value_.versionDesc)
    writer.name("downloadUrl")
    nullableStringAdapter.toJson(writer, value_.downloadUrl)
    writer.name("forceUpdate")
    nullableBooleanAdapter.toJson(writer, value_.forceUpdate)
    writer.name("size")
    nullableDoubleAdapter.toJson(writer, value_.size)
    writer.endObject()
  }
}
