/*
 * Purchase order record; reading from JSON requires all three fields.
 */
package cn.lanrivio.sdk.innner.bean

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PayOrder(
    val orderNumber: String,
    /**
     * 商品id
     */
    val productId: String,
    val identification: String,
)
