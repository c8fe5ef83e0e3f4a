package cn.lanrivio.sdk.crypto


import android.util.Base64 as Base64Codec

object Base64Util {
    fun decode2(str: String): ByteArray = Base64Codec.decode(str, 0)

    fun encode(byteArray: ByteArray): String {
        return Base64Codec.encodeToString(byteArray, 0).replace(Regex("[\\s*\t\n\r]"), "")
    }
}
