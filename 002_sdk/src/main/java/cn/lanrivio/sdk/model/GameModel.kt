package cn.lanrivio.sdk.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * 游戏配置
 */
@JsonClass(generateAdapter = true)
data class GameModel(
  // 绑定邮箱设置：0为不启用，1为启用
  val bindEmailType: Int = 1,
  // 心跳包时间间隔
  val heartInterval: Long = 5L,
  // 客服地址
  val customerUrl: String? = "",
  // 隐私地址
  val privacyUrl: String? = "",
  // 公告地址
  val noticeUrl: String? = "",
  // 首页头像和游戏名
  val indexIcon: IndexIconModel? = IndexIconModel(),

  //是否需要打开隐私政策和隐私协议
  val enablePrivacy: Boolean = true,

  // 悬浮窗状态：0为停用，1为启用
  val floatWindowsStatus: Int = 1,

  // 悬浮窗配置列表
  @Json(name = "floatWindowsVoList")
  val floatWindowsList: List<FloatWindowModel>? = null,

  // 是否开启调试模式（日志）
  val enableDebug: Boolean = false,

  // 商品ID
  val googleProductIds: List<String>? = emptyList(),

  // 第三方参数
  val thirdPartyParams: ThirdPartyParamsModel? = ThirdPartyParamsModel(),

  // admob id
  val adUnitList: List<AdMapModel>? = emptyList()
) {
  /**
   * 检查是否启用浮窗（两个条件都满足）
   */
  val isFloatWindowEnabled: Boolean
    get() = floatWindowsStatus == 1 && floatWindowsList?.isNotEmpty() == true
}
