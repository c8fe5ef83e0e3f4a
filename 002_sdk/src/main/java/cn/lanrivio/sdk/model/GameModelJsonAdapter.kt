/*
 * Converts GameModel to and from JSON objects through Moshi. The constructor asks the supplied
 * Moshi instance for one delegate adapter per distinct field type, and fromJson and toJson reuse
 * these delegates for every field of that type. fromJson starts each local at the same default as
 * the data class and overwrites it only when its key is read. The model is built only after the
 * object closes, so absent keys keep their defaults. toJson writes the properties back in a fixed
 * key order.
 */
package cn.lanrivio.sdk.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class GameModelJsonAdapter(
  moshi: Moshi
) : JsonAdapter<GameModel>() {
  /**
   * The position of each name here is the index that selectName returns, so the branches in
   * fromJson must follow this exact order; floatWindowsVoList is the JSON key for
   * floatWindowsList.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("bindEmailType",
      "heartInterval", "customerUrl", "privacyUrl", "noticeUrl", "indexIcon", "enablePrivacy",
      "floatWindowsStatus", "floatWindowsVoList", "enableDebug", "googleProductIds",
      "thirdPartyParams", "adUnitId")

  /**
   * Shared by bindEmailType and floatWindowsStatus; the trailing string only names the field in
   * Moshi error messages.
   */
  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
      "bindEmailType")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(),
      "heartInterval")

  /**
   * One nullable string delegate serves customerUrl, privacyUrl and noticeUrl.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "customerUrl")

  private val nullableIndexIconModelAdapter: JsonAdapter<IndexIconModel?> =
      moshi.adapter(IndexIconModel::class.java, emptySet(), "indexIcon")

  /**
   * Shared by enablePrivacy and enableDebug; as a non-null Kotlin Boolean, a JSON null reaches the
   * elvis checks below.
   */
  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
      "enablePrivacy")

  /**
   * A List type built with Types.newParameterizedType keeps the element type, so each entry is
   * read as a FloatWindowModel and not as a raw map.
   */
  private val nullableListOfFloatWindowModelAdapter:
      JsonAdapter<List<FloatWindowModel>?> = moshi.adapter(Types.newParameterizedType(List::class.java,
      cn.lanrivio.sdk.model.FloatWindowModel::class.java), emptySet(), "floatWindowsList")

  private val nullableListOfStringAdapter: JsonAdapter<List<String>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(),
      "googleProductIds")

  private val nullableThirdPartyParamsModelAdapter: JsonAdapter<ThirdPartyParamsModel?> =
      moshi.adapter(ThirdPartyParamsModel::class.java, emptySet(), "thirdPartyParams")

  override fun toString(): String = buildString(31) {
      append("GeneratedJsonAdapter(").append("GameModel").append(')') }

  override fun fromJson(reader: JsonReader): GameModel {
    // These defaults mirror the GameModel constructor, so a field missing from the JSON ends up
    // with the same value as a default-constructed model.
    var bindEmailType: Int = 1
    var heartInterval: Long = 5L
    var customerUrl: String? = ""
    var privacyUrl: String? = ""
    var noticeUrl: String? = ""
    var indexIcon: IndexIconModel? = IndexIconModel()
    var enablePrivacy: Boolean = true
    var floatWindowsStatus: Int = 1
    var floatWindowsList: List<FloatWindowModel>? = null
    var enableDebug: Boolean = false
    var googleProductIds: List<String>? = emptyList<String>()
    var thirdPartyParams: ThirdPartyParamsModel? = ThirdPartyParamsModel()
    var adUnitId: String? = ""
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName matches the next key against options and returns its index, or -1 for a key
      // outside the list.
      when (reader.selectName(options)) {
        // A JSON null for a non-null primitive fails the whole parse with the field and JSON path
        // named, instead of falling back to the default; for example, {"bindEmailType":null}
        // throws.
        0 -> bindEmailType = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("bindEmailType",
            "bindEmailType", reader)
        1 -> heartInterval = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("heartInterval",
            "heartInterval", reader)
        // Nullable fields accept an explicit JSON null, which replaces the empty-string default
        // with null.
        2 -> customerUrl = nullableStringAdapter.fromJson(reader)
        3 -> privacyUrl = nullableStringAdapter.fromJson(reader)
        4 -> noticeUrl = nullableStringAdapter.fromJson(reader)
        5 -> indexIcon = nullableIndexIconModelAdapter.fromJson(reader)
        6 -> enablePrivacy = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("enablePrivacy",
            "enablePrivacy", reader)
        7 -> floatWindowsStatus = intAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("floatWindowsStatus", "floatWindowsStatus", reader)
        8 -> floatWindowsList = nullableListOfFloatWindowModelAdapter.fromJson(reader)
        9 -> enableDebug = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("enableDebug",
            "enableDebug", reader)
        10 -> googleProductIds = nullableListOfStringAdapter.fromJson(reader)
        11 -> thirdPartyParams = nullableThirdPartyParamsModelAdapter.fromJson(reader)
        12 -> adUnitId = nullableStringAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Duplicate keys are not rejected; the last value read for a key wins.
    return GameModel(
        bindEmailType = bindEmailType,
        heartInterval = heartInterval,
        customerUrl = customerUrl,
        privacyUrl = privacyUrl,
        noticeUrl = noticeUrl,
        indexIcon = indexIcon,
        enablePrivacy = enablePrivacy,
        floatWindowsStatus = floatWindowsStatus,
        floatWindowsList = floatWindowsList,
        enableDebug = enableDebug,
        googleProductIds = googleProductIds,
        thirdPartyParams = thirdPartyParams,
        adUnitId = adUnitId,
    )
  }

  override fun toJson(writer: JsonWriter, value: GameModel?) {
    // Null input is refused here; a caller that needs to write null must use a nullSafe wrapper.
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Nullable values are passed to the delegates as they are, so a null field is written as a
    // JSON null or dropped depending on the writer's serializeNulls setting.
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
    // Writes under floatWindowsVoList so that the output reads back into floatWindowsList through
    // index 8 in fromJson.
    writer.name("floatWindowsVoList")
    nullableListOfFloatWindowModelAdapter.toJson(writer, value.floatWindowsList)
    writer.name("enableDebug")
    booleanAdapter.toJson(writer, value.enableDebug)
    writer.name("googleProductIds")
    nullableListOfStringAdapter.toJson(writer, value.googleProductIds)
    writer.name("thirdPartyParams")
    nullableThirdPartyParamsModelAdapter.toJson(writer, value.thirdPartyParams)
    writer.name("adUnitId")
    nullableStringAdapter.toJson(writer, value.adUnitId)
    writer.endObject()
  }
}
