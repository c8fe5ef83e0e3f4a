/*
 * Shared constants: lowercase hex digits and a list holding the nil UUID.
 */
package cn.lanrivio.sdk.util2

object UuidHelper {

    /**
     * 十六进制字符表。
     */
    val hexDigits = "0123456789abcdef".toCharArray()

    /**
     * 无效的 UUID
     */
    val nilUuids: List<String> = listOf("00000000-0000-0000-0000-000000000000")
}
