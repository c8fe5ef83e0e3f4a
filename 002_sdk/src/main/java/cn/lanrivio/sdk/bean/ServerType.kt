/*
 * Maps integer server type codes to enum constants.
 */
package cn.lanrivio.sdk.bean

/**
 * 服务器类型
 */
enum class ServerType(val value: Int) {
    /**
     * 测试服
     */
    TEST(1),

    /**
     * 正式服
     */
    PRODUCTION(3);

    companion object {
        fun fromValue(value: Int): ServerType {
            // An unmatched code such as 2 or 0 falls back to TEST.
            return values().find { it.value == value } ?: TEST
        }
    }
}
