/*
 * Converts between JSON objects and RechargeOptions with Moshi, reading and writing the ten
 * properties by name. fromJson fills one local per property and clears a bit in a mask for each
 * property it reads. That mask then picks between the plain constructor and a reflective call to
 * the Kotlin defaults constructor, which is looked up once and cached. toJson writes every
 * property in declaration order through the same delegate adapters, which are taken from the Moshi
 * instance at construction.
 */
package cn.lanrivio.sdk.bean

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

import java.lang.reflect.Constructor

class RechargeOptionsJsonAdapter(
    moshi: Moshi
) : JsonAdapter<RechargeOptions>() {
    /**
     * The order of these names fixes the index selectName returns: 0 is orderId and 9 is ext,
     * matching the when branches in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("orderId", "serverName",
            "serverId", "roleName", "roleId", "roleLevel", "productId", "ratio", "productName",
            "ext")

    /**
     * A null result from this adapter becomes an unexpectedNull error in fromJson, since every
     * String property except ext is non-null.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "orderId")

    /**
     * One primitive int adapter serves both roleLevel and ratio.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
            emptySet(), "roleLevel")

    /**
     * Used only for ext, the one property that may hold null.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "ext")

    /**
     * Holds the defaults constructor after the first lookup; concurrent first calls may each look
     * it up and store it, and volatile makes the stored reference visible to other threads.
     */
    @Volatile
    private var constructorRef: Constructor<RechargeOptions>? = null

    override fun toString(): String {
        return StringBuilder(37).apply {
            append("GeneratedJsonAdapter(").append("RechargeOptions").append(')')
        }.toString()
    }

    /**
     * A duplicate key overwrites the earlier value, an unknown key is skipped, and a JSON null for
     * any property but ext throws.
     */
    override fun fromJson(reader: JsonReader): RechargeOptions {
        var orderId: String? = null
        var serverName: String? = null
        var serverId: String? = null
        var roleName: String? = null
        var roleId: String? = null
        // The 0 here never reaches the object for an absent property: its mask bit stays set, so
        // the constructor applies the declared default, for example ratio 1.
        var roleLevel: Int? = 0
        var productId: String? = null
        var ratio: Int? = 0
        var productName: String? = null
        var ext: String? = null
        // Starts with all bits set; bit n is cleared once the property at options index n is read.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    orderId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("orderId",
                            "orderId", reader)
                    mask0 = mask0 and (1 shl 0).inv()
                }
                1 -> {
                    serverName = stringAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("serverName", "serverName", reader)
                    mask0 = mask0 and (1 shl 1).inv()
                }
                2 -> {
                    serverId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("serverId",
                            "serverId", reader)
                    mask0 = mask0 and (1 shl 2).inv()
                }
                3 -> {
                    roleName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("roleName",
                            "roleName", reader)
                    mask0 = mask0 and (1 shl 3).inv()
                }
                4 -> {
                    roleId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("roleId",
                            "roleId", reader)
                    mask0 = mask0 and (1 shl 4).inv()
                }
                5 -> {
                    roleLevel = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("roleLevel",
                            "roleLevel", reader)
                    mask0 = mask0 and (1 shl 5).inv()
                }
                6 -> {
                    productId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("productId",
                            "productId", reader)
                    mask0 = mask0 and (1 shl 6).inv()
                }
                7 -> {
                    ratio = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("ratio", "ratio",
                            reader)
                    mask0 = mask0 and (1 shl 7).inv()
                }
                8 -> {
                    productName = stringAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("productName", "productName", reader)
                    mask0 = mask0 and (1 shl 8).inv()
                }
                9 -> {
                    ext = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 9).inv()
                }
            }
        }
        reader.endObject()
        // Equal only when the low ten bits are all clear, meaning every property appeared. For
        // example, reading just orderId and ratio clears bits 0 and 7, leaving 0xffffff7e, so the
        // reflective branch runs.
        if (mask0 == 0xfffffc00.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            return RechargeOptions(
                orderId = orderId!!,
                serverName = serverName!!,
                serverId = serverId!!,
                roleName = roleName!!,
                roleId = roleId!!,
                roleLevel = roleLevel!!,
                productId = productId!!,
                ratio = ratio!!,
                productName = productName!!,
                ext = ext
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<RechargeOptions> =
                this.constructorRef ?:
                RechargeOptions::class.java.getDeclaredConstructor(String::class.java,
                        String::class.java, String::class.java, String::class.java,
                        String::class.java, Int::class.javaPrimitiveType, String::class.java,
                        Int::class.javaPrimitiveType, String::class.java, String::class.java,
                        Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                    // Caching the lookup lets later partial objects skip the reflection search.
                    this.constructorRef = it
                }
            // The mask is passed as the trailing Int. For each set bit, the Kotlin defaults
            // constructor ignores the argument given and uses the declared default, so the nulls
            // passed for missing Strings never reach the object.
            return localConstructor.newInstance(
                orderId,
                serverName,
                serverId,
                roleName,
                roleId,
                roleLevel,
                productId,
                ratio,
                productName,
                ext,
                mask0,
                /* DefaultConstructorMarker */ null)
        }
    }

    /**
     * A null value throws instead of writing JSON null; the message names nullSafe() as the
     * wrapper for that case.
     */
    override fun toJson(writer: JsonWriter, value: RechargeOptions?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Writes all ten names in the order the data class declares them; ext is passed through
        // even when it is null.
        writer.beginObject()
        writer.name("orderId")
        stringAdapter.toJson(writer, value.orderId)
        writer.name("serverName")
        stringAdapter.toJson(writer, value.serverName)
        writer.name("serverId")
        stringAdapter.toJson(writer, value.serverId)
        writer.name("roleName")
        stringAdapter.toJson(writer, value.roleName)
        writer.name("roleId")
        stringAdapter.toJson(writer, value.roleId)
        writer.name("roleLevel")
        intAdapter.toJson(writer, value.roleLevel)
        writer.name("productId")
        stringAdapter.toJson(writer, value.productId)
        writer.name("ratio")
        intAdapter.toJson(writer, value.ratio)
        writer.name("productName")
        stringAdapter.toJson(writer, value.productName)
        writer.name("ext")
        nullableStringAdapter.toJson(writer, value.ext)
        writer.endObject()
    }
}
