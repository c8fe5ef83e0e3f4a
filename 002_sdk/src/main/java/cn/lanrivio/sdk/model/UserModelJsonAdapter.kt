/*
 * Reads and writes UserModel as a JSON object with Moshi, using one delegate adapter per value
 * type, each looked up once when this adapter is built. fromJson matches each key against options
 * by position, stores the value in a local, and clears one bit of mask1 for each of the fourteen
 * constructor parameters it sees; unknown keys are skipped. When every parameter was seen it calls
 * the constructor directly. Otherwise it calls Kotlin's synthetic default constructor through
 * cached reflection, so absent parameters take their declared defaults. salt and register are not
 * constructor parameters and are assigned on the built instance afterwards, and toJson writes all
 * sixteen keys in the options order.
 */
package cn.lanrivio.sdk.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class UserModelJsonAdapter(moshi: Moshi) : JsonAdapter<UserModel>() {
    /**
     * selectName returns a position in this list, so the order here must match the when branches
     * in fromJson; index 11 is the JSON key thirdBind, which is read into the isBindThird property
     * and written back under the same key.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("userName",
        "nickName", "token", "password", "passwordEncryptedType", "iv", "mode", "headUrl",
        "expireTime", "email", "isBindEmail", "thirdBind", "registerType", "lastUpdate", "salt",
        "register")

    /**
     * Shared by userName, nickName and token; a JSON null from it is turned into an unexpectedNull
     * error in fromJson.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, setOf(),
        "userName")

    /**
     * Shared by every String? property, including salt; JSON null passes through as null.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        setOf(), "password")

    /**
     * Shared by passwordEncryptedType and isBindEmail.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, setOf(),
        "passwordEncryptedType")

    /**
     * Shared by expireTime and lastUpdate.
     */
    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, setOf(),
        "expireTime")

    /**
     * Shared by the thirdBind key and register.
     */
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, setOf(),
        "isBindThird")

    @Volatile
    private var constructorRef: Constructor<UserModel>? = null

    /**
     * Capacity 31 is the exact length of GeneratedJsonAdapter(UserModel): 21 + 9 + 1 characters.
     */
    override fun toString(): String = buildString(31) {
        append("GeneratedJsonAdapter(").append("UserModel").append(')')
    }

    override fun fromJson(reader: JsonReader): UserModel {
        var salt: String? = null
        // salt is not a constructor parameter and null is a valid value for it, so this flag, not
        // a null check, records whether the key appeared.
        var salt_set: Int = 0

        // register stays null when the key is absent; its adapter rejects JSON null, so null here
        // can only mean the key was missing.
        var register: Boolean? = null

        var userName: String? = null
        var nickName: String? = null
        var token: String? = null
        var password: String? = null
        // The primitive locals start at 0 or false rather than null so the reflective call below
        // can unbox them even when the key was absent; the constructor ignores those values
        // because their mask bits stay set.
        var passwordEncryptedType: Int? = 0
        var iv: String? = null
        var mode: String? = null
        var headUrl: String? = null
        var expireTime: Long? = 0L
        var email: String? = null
        var isBindEmail: Int? = 0
        var isBindThird: Boolean? = false
        var registerType: String? = null
        var lastUpdate: Long? = 0L
        // Each cleared bit marks a constructor parameter that was present in the JSON
        var mask1: Int = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // selectName leaves an unknown name unread, so both the name and its value are
                    // consumed before the loop moves on.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    userName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("userName",
                        "userName", reader)
                    // Bit 0 matches the first constructor parameter; each later branch clears the
                    // next bit, up to bit 13 (0x2000) for lastUpdate.
                    mask1 = mask1 and 0x1.inv()
                }
                1 -> {
                    nickName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("nickName",
                        "nickName", reader)
                    mask1 = mask1 and 0x2.inv()
                }
                2 -> {
                    token = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("token",
                        "token", reader)
                    mask1 = mask1 and 0x4.inv()
                }
                3 -> {
                    // A JSON null is accepted and still clears the bit, so an explicit null
                    // replaces the default for password.
                    password = nullableStringAdapter.fromJson(reader)
                    mask1 = mask1 and 0x8.inv()
                }
                4 -> {
                    passwordEncryptedType = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "passwordEncryptedType", "passwordEncryptedType", reader)
                    mask1 = mask1 and 0x10.inv()
                }
                5 -> {
                    iv = nullableStringAdapter.fromJson(reader)
                    mask1 = mask1 and 0x20.inv()
                }
                6 -> {
                    mode = nullableStringAdapter.fromJson(reader)
                    mask1 = mask1 and 0x40.inv()
                }
                7 -> {
                    headUrl = nullableStringAdapter.fromJson(reader)
                    mask1 = mask1 and 0x80.inv()
                }
                8 -> {
                    expireTime = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("expireTime",
                        "expireTime", reader)
                    mask1 = mask1 and 0x100.inv()
                }
                9 -> {
                    email = nullableStringAdapter.fromJson(reader)
                    mask1 = mask1 and 0x200.inv()
                }
                10 -> {
                    isBindEmail = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "isBindEmail", "isBindEmail", reader)
                    mask1 = mask1 and 0x400.inv()
                }
                11 -> {
                    isBindThird = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "isBindThird",
                        "thirdBind", reader)
                    mask1 = mask1 and 0x800.inv()
                }
                12 -> {
                    registerType = nullableStringAdapter.fromJson(reader)
                    mask1 = mask1 and 0x1000.inv()
                }
                13 -> {
                    lastUpdate = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "lastUpdate", "lastUpdate", reader)
                    mask1 = mask1 and 0x2000.inv()
                }
                14 -> {
                    salt = nullableStringAdapter.fromJson(reader)
                    // Set even when the value read is null, so an explicit "salt": null still
                    // overwrites the instance's salt.
                    salt_set = 1
                }
                15 -> {
                    register = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "register", "register", reader)
                }
            }
        }
        reader.endObject()
        // -16384 is 0xFFFFC000, with bits 0 to 13 all cleared, meaning all fourteen constructor
        // parameters were present. Omitting only nickName leaves bit 1 set, so mask1 is -16382 and
        // the reflective path runs instead.
        if (mask1 == -16384) {
            // The !! assertions hold because each non-null parameter's bit is cleared only after a
            // non-null value was read.
            val instance = UserModel(
                userName = userName!!, nickName = nickName!!, token = token!!, password = password,
                passwordEncryptedType = passwordEncryptedType!!, iv = iv, mode = mode,
                headUrl = headUrl, expireTime = expireTime!!, email = email, isBindEmail = isBindEmail!!,
                isBindThird = isBindThird!!, registerType = registerType,
                lastUpdate = lastUpdate!!
        )
        
            if (salt_set == 1) {
                instance.salt = salt
            }
            
            instance.register = if (register != null) {
                register
            } else {
                instance.register
            }
            
            return instance
        }
        // The synthetic constructor takes the fourteen parameters, then an Int bit mask and a
        // DefaultConstructorMarker; Kotlin uses the declared default for every parameter whose bit
        // is set.
        val localConstructor = this.constructorRef ?: UserModel::class.java.getDeclaredConstructor(
            String::class.java, String::class.java, String::class.java, String::class.java,
            Int::class.javaPrimitiveType, String::class.java, String::class.java, String::class.java,
            Long::class.javaPrimitiveType, String::class.java, Int::class.javaPrimitiveType,
            Boolean::class.javaPrimitiveType, String::class.java, Long::class.javaPrimitiveType,
            Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
            this.constructorRef = it
        }
        // mask1 goes in unchanged because its set bits are exactly the parameters missing from the
        // JSON; the final null fills the marker slot.
        val instance = localConstructor.newInstance(
            userName, nickName, token, password,
            passwordEncryptedType, iv, mode,
            headUrl, expireTime, email, isBindEmail,
            isBindThird, registerType, lastUpdate,
            mask1, null)

        if (salt_set == 1) {
            instance.salt = salt
        }

        instance.register = if (register != null) {
            register
        } else {
            instance.register
        }

        return instance
            }

            override fun toJson(writer: JsonWriter, value_: UserModel?) {
        // A null value is rejected rather than written; wrapping the adapter with nullSafe() makes
        // it emit JSON null instead.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("userName")
        stringAdapter.toJson(writer, value_.userName)
        writer.name("nickName")
        stringAdapter.toJson(writer, value_.nickName)
        writer.name("token")
        stringAdapter.toJson(writer, value_.token)
        writer.name("password")
        nullableStringAdapter.toJson(writer, value_.password)
        writer.name("passwordEncryptedType")
        intAdapter.toJson(writer, value_.passwordEncryptedType)
        writer.name("iv")
        nullableStringAdapter.toJson(writer, value_.iv)
        writer.name("mode")
        nullableStringAdapter.toJson(writer, value_.mode)
        writer.name("headUrl")
        nullableStringAdapter.toJson(writer, value_.headUrl)
        writer.name("expireTime")
        longAdapter.toJson(writer, value_.expireTime)
        writer.name("email")
        nullableStringAdapter.toJson(writer, value_.email)
        writer.name("isBindEmail")
        intAdapter.toJson(writer, value_.isBindEmail)
        // isBindThird is written under thirdBind, the same key fromJson reads, so this output
        // reads back through this adapter.
        writer.name("thirdBind")
        booleanAdapter.toJson(writer, value_.isBindThird)
        writer.name("registerType")
        nullableStringAdapter.toJson(writer, value_.registerType)
        writer.name("lastUpdate")
        longAdapter.toJson(writer, value_.lastUpdate)
            writer.name("salt")
            nullableStringAdapter.toJson(writer, value_.salt)
        writer.name("register")
            booleanAdapter.toJson(writer, value_.register)
        writer.endObject()
    }
    }
