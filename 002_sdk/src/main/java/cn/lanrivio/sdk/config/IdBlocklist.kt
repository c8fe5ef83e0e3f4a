/*
 * Advertising ids that name no device: the all-zero id that Google Play services hands out when the user
 * has deleted or opted out of the advertising id. GaidHelper treats them as no id.
 */
package cn.lanrivio.sdk.config

object IdBlocklist {
    fun specialIds(): Set<String> = setOf("00000000-0000-0000-0000-000000000000")
}
