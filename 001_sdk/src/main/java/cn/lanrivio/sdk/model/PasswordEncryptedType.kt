/*
 * Maps stored integer codes to password encryption kinds; unknown codes fall back to NONE.
 */
package cn.lanrivio.sdk.model

enum class PasswordEncryptedType(val value: Int) {
    NONE(0),
    SHA256(1),
    KEYSTORE(2);

    companion object {
        fun fromValue(type: Int) : PasswordEncryptedType {
            return entries.find { it.value == type } ?: NONE
        }
    }
}
