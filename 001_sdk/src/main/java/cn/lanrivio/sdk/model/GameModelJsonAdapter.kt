/*
 * Converts GameModel to and from JSON objects with Moshi, handing each property to a sub-adapter
 * taken from the Moshi instance at construction. fromJson accepts keys in any order and records
 * which properties were present in a bit mask. It then calls either the primary constructor or,
 * when something was absent, the Kotlin defaults constructor, which it finds by reflection and
 * caches in constructorRef. toJson writes all thirteen properties in a fixed order with the same
 * sub-adapters, so both directions agree on key names, including the JSON key floatWindowsVoList
 * for the floatWindowsList property.
 */
package cn.lanrivio.sdk.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class GameModelJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<GameModel>() {
  /**
   * selectName returns the position of a matched key in this list, so each name's index must match
   * its branch in fromJson; the key floatWindowsVoList at index 8 feeds floatWindowsList.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("bindEmailType",
      "heartInterval", "customerUrl", "privacyUrl", "noticeUrl", "indexIcon", "enablePrivacy",
      "floatWindowsStatus", "floatWindowsVoList", "enableDebug", "googleProductIds",
      "thirdPartyParams", "adUnitList")

  /**
   * Shared by bindEmailType and floatWindowsStatus; the trailing name argument only labels the
   * property in Moshi's error messages, so one adapter can serve several properties.
   */
  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
      "bindEmailType")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(),
      "heartInterval")

  /**
   * Reused for customerUrl, privacyUrl and noticeUrl, all of which accept a JSON null.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "customerUrl")

  private val nullableIndexIconModelAdapter: JsonAdapter<IndexIconModel?> =
      moshi.adapter(IndexIconModel::class.java, emptySet(), "indexIcon")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
      "enablePrivacy")

  /**
   * Types.newParameterizedType makes Moshi resolve an element adapter for FloatWindowModel instead
   * of treating the list as raw.
   */
  private val nullableListOfFloatWindowModelAdapter: JsonAdapter<List<FloatWindowModel>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, FloatWindowModel::class.java),
      emptySet(), "floatWindowsList")

  private val nullableListOfStringAdapter: JsonAdapter<List<String>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(),
      "googleProductIds")

  private val nullableThirdPartyParamsModelAdapter: JsonAdapter<ThirdPartyParamsModel?> =
      moshi.adapter(ThirdPartyParamsModel::class.java, emptySet(), "thirdPartyParams")

  private val nullableListOfAdMapModelAdapter: JsonAdapter<List<AdMapModel>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, AdMapModel::class.java),
      emptySet(), "adUnitList")

  @Volatile
  private var constructorRef: Constructor<GameModel>? = null

  /**
   * 31 is the exact length of GeneratedJsonAdapter(GameModel): 21 characters of prefix, 9 for the
   * name and 1 for the closing parenthesis.
   */
  override fun toString(): String = buildString(31) {
      append("GeneratedJsonAdapter(").append("GameModel").append(')')
    }

  /**
   * Every GameModel property has a default, so even an empty object {} yields a GameModel; a JSON
   * null in a non-null property throws JsonDataException through Util.
   */
  override fun fromJson(reader: JsonReader): GameModel {
    // These initial values are what the defaults constructor receives for unread properties; it
    // ignores any argument whose mask bit is set and applies the declared default.
    var bindEmailType: Int? = 0
    var heartInterval: Long? = 0L
    var customerUrl: String? = null
    var privacyUrl: String? = null
    var noticeUrl: String? = null
    var indexIcon: IndexIconModel? = null
    var enablePrivacy: Boolean? = false
    var floatWindowsStatus: Int? = 0
    var floatWindowsList: List<FloatWindowModel>? = null
    var enableDebug: Boolean? = false
    var googleProductIds: List<String>? = null
    var thirdPartyParams: ThirdPartyParamsModel? = null
    var adUnitList: List<AdMapModel>? = null
    // Each set bit marks a property that was not read and keeps its default value.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // A JSON null here throws instead of falling back to the default, because the property
          // is a non-null Int; only an absent key gets the default.
          bindEmailType = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("bindEmailType", "bindEmailType", reader)
          mask0 = mask0 and 0x1.inv()
        }
        1 -> {
          heartInterval = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("heartInterval", "heartInterval", reader)
          mask0 = mask0 and 0x2.inv()
        }
        2 -> {
          // A null from JSON still clears the bit, so an explicit null overrides any default
          // customerUrl declares.
          customerUrl = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x4.inv()
        }
        3 -> {
          privacyUrl = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x8.inv()
        }
        4 -> {
          noticeUrl = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x10.inv()
        }
        5 -> {
          indexIcon = nullableIndexIconModelAdapter.fromJson(reader)
          mask0 = mask0 and 0x20.inv()
        }
        6 -> {
          enablePrivacy = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("enablePrivacy", "enablePrivacy", reader)
          mask0 = mask0 and 0x40.inv()
        }
        7 -> {
          floatWindowsStatus = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("floatWindowsStatus", "floatWindowsStatus", reader)
          mask0 = mask0 and 0x80.inv()
        }
        8 -> {
          floatWindowsList = nullableListOfFloatWindowModelAdapter.fromJson(reader)
          mask0 = mask0 and 0x100.inv()
        }
        9 -> {
          enableDebug = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("enableDebug", "enableDebug", reader)
          mask0 = mask0 and 0x200.inv()
        }
        10 -> {
          googleProductIds = nullableListOfStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x400.inv()
        }
        11 -> {
          thirdPartyParams = nullableThirdPartyParamsModelAdapter.fromJson(reader)
          mask0 = mask0 and 0x800.inv()
        }
        12 -> {
          adUnitList = nullableListOfAdMapModelAdapter.fromJson(reader)
          mask0 = mask0 and 0x1000.inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // skipValue consumes the whole value, nested objects included; a reader set to
          // failOnUnknown throws here instead.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // mask0 starts as -1; reading all 13 keys clears bits 0x1 through 0x1000 and leaves ~0x1fff.
    // If heartInterval is absent, bit 0x2 stays set, the comparison fails and the defaults path
    // runs.
    if (mask0 == 0x1fff.inv()) {
      // All properties were read, so the primary constructor can be used.
      return GameModel(
          bindEmailType = bindEmailType as Int,
          heartInterval = heartInterval as Long,
          customerUrl = customerUrl,
          privacyUrl = privacyUrl,
          noticeUrl = noticeUrl,
          indexIcon = indexIcon,
          enablePrivacy = enablePrivacy as Boolean,
          floatWindowsStatus = floatWindowsStatus as Int,
          floatWindowsList = floatWindowsList,
          enableDebug = enableDebug as Boolean,
          googleProductIds = googleProductIds,
          thirdPartyParams = thirdPartyParams,
          adUnitList = adUnitList
      )
    } else {
      // Missing properties are filled by the synthetic defaults constructor.
      val localConstructor: Constructor<GameModel> = this.constructorRef
          ?: GameModel::class.java.getDeclaredConstructor(Int::class.javaPrimitiveType,
          Long::class.javaPrimitiveType, String::class.java, String::class.java, String::class.java,
          IndexIconModel::class.java, Boolean::class.javaPrimitiveType, Int::class.javaPrimitiveType,
          List::class.java, Boolean::class.javaPrimitiveType, List::class.java,
          ThirdPartyParamsModel::class.java, List::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // Arguments follow the signature looked up above: the 13 properties in declaration order,
      // then mask0, whose set bits select defaults, then null for the DefaultConstructorMarker
      // slot.
      return localConstructor.newInstance(
          bindEmailType,
          heartInterval,
          customerUrl,
          privacyUrl,
          noticeUrl,
          indexIcon,
          enablePrivacy,
          floatWindowsStatus,
          floatWindowsList,
          enableDebug,
          googleProductIds,
          thirdPartyParams,
          adUnitList,
          mask0,
          null
      )
    }
  }

  /**
   * Writes every property unconditionally; the top-level value must be non-null, and callers that
   * need null use nullSafe().
   */
  override fun toJson(writer: JsonWriter, value: GameModel?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("bindEmailType")
    intAdapter.toJson(writer, value.bindEmailType)
    writer.name("heartInterval")
    longAdapter.toJson(writer, value.heartInterval)
    writer.name("customerUrl")
    nullableStringAdapter.toJson(writer, value.customerUrl)
    writer.name("privacyUrl")
    nullableStringAdapter.toJson(writer, value.privacyUrl)
    writer.name("noticeUrl")
    nullableStringAdapter.toJson(writer, value.noticeUrl)
    writer.name("indexIcon")
    nullableIndexIconModelAdapter.toJson(writer, value.indexIcon)
    writer.name("enablePrivacy")
    booleanAdapter.toJson(writer, value.enablePrivacy)
    writer.name("floatWindowsStatus")
    intAdapter.toJson(writer, value.floatWindowsStatus)
    // Written under the same key fromJson reads, so toJson output parses back into
    // floatWindowsList.
    writer.name("floatWindowsVoList")
    nullableListOfFloatWindowModelAdapter.toJson(writer, value.floatWindowsList)
    writer.name("enableDebug")
    booleanAdapter.toJson(writer, value.enableDebug)
    writer.name("googleProductIds")
    nullableListOfStringAdapter.toJson(writer, value.googleProductIds)
    writer.name("thirdPartyParams")
    nullableThirdPartyParamsModelAdapter.toJson(writer, value.thirdPartyParams)
    writer.name("adUnitList")
    nullableListOfAdMapModelAdapter.toJson(writer, value.adUnitList)
    writer.endObject()
  }
}
