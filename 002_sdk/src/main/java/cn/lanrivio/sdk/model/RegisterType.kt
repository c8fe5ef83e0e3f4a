/*
 * Maps register-type strings to enum entries, falling back to ACCOUNT for null or unrecognised
 * values.
 */
package cn.lanrivio.sdk.model

/**
 * 註冊類型
 */
enum class RegisterType(val value: String) {
    ACCOUNT("account"),
    GOOGLE("google"),
    FACEBOOK("facebook");

    companion object {
        /**
         * 根据value 获取RegisterType
         */
        fun fromValue(type: String?): RegisterType {
            return entries.find { it.value == type } ?: ACCOUNT
        }
    }
}
