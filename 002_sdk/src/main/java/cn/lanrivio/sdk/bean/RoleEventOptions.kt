package cn.lanrivio.sdk.bean

import cn.lanrivio.sdk.util.TimeUtil

/**
 * 角色事件数据类
 */
data class RoleEventOptions(

    // 基础字段（非空）
    var serverName: String = "",        // 服务器名称
    var serverId: String = "",          // 服务器 ID
    var roleName: String = "",          // 角色名称
    var roleId: String = "",            // 角色 ID
    var balance: Long = 0L,             // 角色游戏币余额
    var roleLevel: Int = 0,             // 角色等级

    // 可选字段
    var vip: String? = "",              // VIP，可选
    var country: String? = "",          // 国家，可选
    var party: String? = "",            // 公会或阵营，可选
    var roleCreateTime: Long = 0L,      // 角色创建时间（时间戳）
    var roleLevelUpTime: Long = 0L,     // 角色升级时间（时间戳）
    var ext: String? = null             // 扩展字段，可选
) {

    /**
     * 格式化角色创建时间
     */
    fun formattedRoleCreateTime(): String {
        // A default of 0L is passed through unchanged, so an unset creation time is formatted like
        // any other timestamp.
        return TimeUtil.formatTimestamp(roleCreateTime)
    }

    /**
     * 格式化角色升级时间
     */
    fun formattedRoleLevelUpTime(): String {
        // Same as the creation time: the value is not checked before formatting, so 0L is
        // formatted as an ordinary timestamp.
        return TimeUtil.formatTimestamp(roleLevelUpTime)
    }
}
