/*
 * Holds the temporary state of one Google Play purchase and ends it in one of two ways: finish
 * reports the result once and clears everything, while reset clears everything without reporting.
 * Callers must set active to true, or finish reports nothing.
 */
package cn.lanrivio.sdk.payment

import cn.lanrivio.sdk.dialog2.CustomDialog
import cn.lanrivio.sdk.bean.RechargeOptions
import cn.lanrivio.sdk.callback.BingoSDKCallBack
import cn.lanrivio.sdk.innner.bean.PayOrder
import cn.lanrivio.sdk.util.LogHelper
import com.android.billingclient.api.ProductDetails

/**
 * 封装 Google Play 支付的临时状态
 *
 * 本类聚合了支付流程所需的全部临时状态，调用 [reset] 可一次性为所有
 * 字段赋值为 null 以释放引用。
 */
class PaymentSession(private val callbackProvider: () -> BingoSDKCallBack?) {

    /** 支付订单信息（产品 ID、订单号等） */
    var payOrder: PayOrder? = null

    /** Google Play 商品详细信息 */
    var productDetails: ProductDetails? = null

    /** 当前支付关联的充值选项 */
    var rechargeOptions: RechargeOptions? = null

    /** 支付过程中展示的加载弹窗 */
    var dialog: CustomDialog? = null

    /** 标记支付是否正在进行中 */
    var active: Boolean = false

    /**
     * 清空全部临时支付状态并关闭加载弹窗
     */
    fun reset() {
        // No callback is made here, even if a payment was still active.
        active = false
        payOrder = null
        productDetails = null
        rechargeOptions = null
        dialog?.dismiss()
        dialog = null
    }

    /**
     * 完成支付会话：回调业务方，关闭弹窗，重置临时状态
     *
     * @param code 错误码
     * @param message 提示信息
     */
    fun finish(code: Int, message: String) {
        // Prevents double reporting. After the first finish clears active, a second call, for
        // example from both an error path and a cancel path, only logs.
        if (!active) {
            LogHelper.i("PaymentSession.finish: session not active, skipping (code=${code})")
            return
        }
        // Cleared before the callback, so a finish call made again from inside onPayFinished is
        // skipped.
        active = false
        // The provider is asked at finish time, so the current callback is used. If it returns
        // null, the result is dropped but the state is still cleared.
        callbackProvider()?.onPayFinished(code, message)

        dialog?.dismiss()
        dialog = null
        payOrder = null
        productDetails = null
        rechargeOptions = null
    }
}
