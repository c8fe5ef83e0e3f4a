/*
 * Wraps Android Base64 with DEFAULT flags, and encode strips the line breaks that DEFAULT inserts.
 */
package cn.lanrivio.sdk.crypto


import android.util.Base64

object Base64Util {
    fun decode(str: String): ByteArray = Base64.decode(str, Base64.DEFAULT)

    fun encode(byteArray: ByteArray): String {
        return Base64.encodeToString(byteArray, Base64.DEFAULT).replace(Regex("[\\s*\t\n\r]"), "")
    }
}
