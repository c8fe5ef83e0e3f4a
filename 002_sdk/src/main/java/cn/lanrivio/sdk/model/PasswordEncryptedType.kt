package cn.lanrivio.sdk.model

/**
 * 密码加密类型0:无加密 1:SHA256 2:KeyStore加密
 */
enum class PasswordEncryptedType(
    val value: Int
) {
    /**
     * The ints are the stored codes, so changing them changes how saved values are read.
     */
    NONE(0), SHA256(1), KEYSTORE(2);

    companion object {
        /**
         * 将传入的整数值转换为对应的PasswordEncryptedType
         *
         * @param type 需要转换的整数值
         * @return 对应type值的PasswordEncryptedType，如果type值无效，则返回默认值PasswordEncryptedType.NONE
         */
        fun fromValue(type: Int): PasswordEncryptedType =
            entries.find { it.value == type } ?: NONE
    }
}
