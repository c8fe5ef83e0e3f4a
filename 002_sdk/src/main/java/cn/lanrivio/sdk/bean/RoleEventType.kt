package cn.lanrivio.sdk.bean

/**
 * 角色事件类型枚举
 * ROLE_CREATE：角色创建事件（31）
 * ROLE_LOGIN：角色登录事件（32）
 * ROLE_LEVEL_UP：角色升级事件（35）
 */
enum class RoleEventType(val eventId: Int) {
    /**
     * The eventId values are not contiguous (33 and 34 are skipped), so never derive them from
     * ordinal.
     */
    ROLE_CREATE(31),       // 角色创建事件
    ROLE_LOGIN(32),        // 角色登录事件
    ROLE_LEVEL_UP(35)      // 角色升级事件
}
