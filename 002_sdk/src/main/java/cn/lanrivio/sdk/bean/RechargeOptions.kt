package cn.lanrivio.sdk.bean

import com.squareup.moshi.JsonClass

/**
 * 记录每次充值的信息
 */
@JsonClass(generateAdapter = true)
data class RechargeOptions(

    //订单号
    var orderId :String="",

    //  服务器名称
    var serverName : String ="",

    /**
     * 服务器ID
     */
    var serverId : String ="",
    /**
     * 角色名称
     */
    var roleName : String ="",

    /**
     * 角色ID
     */
    var roleId : String ="",

    /**
     * 角色等级
     */
    var roleLevel :Int =0,
    /**
     * 充值项ID
     */
    var productId : String ="",
    /**
     * 充值项虚拟币数量，默认虚拟币和人民币为1:1
     */
    var ratio : Int = 1,

    /**
     * 充值项名称
     */

    var productName : String ="",
    /**
     * 扩展数据
     */
    var ext : String?=null
)
