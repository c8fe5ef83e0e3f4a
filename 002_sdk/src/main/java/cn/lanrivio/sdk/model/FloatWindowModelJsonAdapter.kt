/*
 * Converts FloatWindowModel to and from a JSON object with Moshi. fromJson reads keys in any order
 * through a fixed option list and records in a bitmask which of the seven properties were present.
 * It then calls the primary constructor when all seven are present. Otherwise it uses a cached
 * reflective defaults constructor, so missing keys take the Kotlin defaults. toJson writes all
 * seven properties in a fixed order, using delegate adapters resolved once from the Moshi instance
 * at construction.
 */
package cn.lanrivio.sdk.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class FloatWindowModelJsonAdapter(
  moshi: Moshi
) : JsonAdapter<FloatWindowModel>() {
  /**
   * The index of each name here is what selectName returns, and the when branches in fromJson
   * depend on this order.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("name", "type", "h5Url",
      "icon", "activeIcon", "selected", "unreadMsgCount")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
      emptySet(), "name")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java,
      emptySet(), "type")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
      emptySet(), "selected")

  /**
   * Looked up lazily on the first object that lacks a key, then reused. Volatile so other threads
   * see it; a race only repeats the lookup.
   */
  @Volatile
  private var constructorRef: Constructor<FloatWindowModel>? = null

  override fun toString(): String = buildString(38) {
      append("GeneratedJsonAdapter(").append("FloatWindowModel").append(')')
  }

  public override fun fromJson(reader: JsonReader): FloatWindowModel {
    var name: String? = null
    var type: Int? = 0
    var h5Url: String? = null
    var icon: String? = null
    var activeIcon: String? = null
    var selected: Boolean? = false
    var unreadMsgCount: Int? = 0
    // Starts with all bits set, and each property read clears its own bit (bit 0 for name through
    // bit 6 for unreadMsgCount), so a bit still set later means "use the default".
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // A JSON null for any property throws instead of falling back to the default. A repeated
          // key overwrites the earlier value, and its bit is already clear.
          name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name",
              reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          type = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type", "type", reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          h5Url = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("h5Url", "h5Url",
              reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          icon = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("icon", "icon",
              reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          activeIcon = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("activeIcon",
              "activeIcon", reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
          selected = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("selected",
              "selected", reader)
          mask0 = mask0 and 0xffffffdf.toInt()
        }
        6 -> {
          unreadMsgCount = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
              "unreadMsgCount", "unreadMsgCount", reader)
          mask0 = mask0 and 0xffffffbf.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // When all seven keys appeared, only the upper 25 bits remain set, so a full object yields
    // 0xffffff80. With only name and type present, mask0 is 0xfffffffc and the else branch runs.
    if (mask0 == 0xffffff80.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return FloatWindowModel(
          name = name as String,
          type = type as Int,
          h5Url = h5Url as String,
          icon = icon as String,
          activeIcon = activeIcon as String,
          selected = selected as Boolean,
          unreadMsgCount = unreadMsgCount as Int
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<FloatWindowModel> = this.constructorRef ?:
          FloatWindowModel::class.java.getDeclaredConstructor(String::class.java, Int::class.java,
          String::class.java, String::class.java, String::class.java, Boolean::class.java,
          Int::class.java, Int::class.java, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          // Stores the constructor so the reflective lookup happens once per adapter instance.
          this.constructorRef = it
        }
      // The mask tells this constructor which arguments to ignore in favour of defaults, so the
      // placeholder null, 0 and false values of missing fields are discarded. The trailing null
      // fills the marker parameter.
      return localConstructor.newInstance(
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

  public override fun toJson(writer: JsonWriter, value_: FloatWindowModel?) {
    // Null input is refused; callers that need JSON null written must wrap this adapter with
    // nullSafe.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Every property is written, including ones still at their defaults, so reading the output
    // back supplies all seven keys and takes the direct-constructor path.
    writer.beginObject()
    writer.name("name")
    stringAdapter.toJson(writer, value_.name)
    writer.name("type")
    intAdapter.toJson(writer, value_.type)
    writer.name("h5Url")
    stringAdapter.toJson(writer, value_.h5Url)
    writer.name("icon")
    stringAdapter.toJson(writer, value_.icon)
    writer.name("activeIcon")
    stringAdapter.toJson(writer, value_.activeIcon)
    writer.name("selected")
    booleanAdapter.toJson(writer, value_.selected)
    writer.name("unreadMsgCount")
    intAdapter.toJson(writer, value_.unreadMsgCount)
    writer.endObject()
  }
}
