/*
 * Central implementation of the SDK interface, driving setup, payment, role reporting and exit on
 * behalf of the game. initApplication prepares ContextProvider, the Room database, analytics and
 * lifecycle hooks. initSdk then runs, on a main-thread coroutine scope, device preparation, an
 * update check and the game-config load, and that load is what creates the billing manager. A
 * payment goes from recharge through prepareAndPay (server order, then billing launch) and comes
 * back through the billing listener into handlePurchase, which checks the result with the server
 * and closes the shared PaymentSession. Results reach the game through the callback held in
 * ContextProvider, so registerCallback should run before initSdk.
 *
 * Bundles SDK startup steps run from an activity: AdMob initialization followed by ad preloading,
 * config and version requests, emulator detection under a one-second limit, a GAID cached in
 * shared preferences (bingoSdkSetting), and shutdown.
 */
package cn.lanrivio.sdk.delegate

import android.app.Activity
import android.app.Application
import android.content.Context
import android.text.TextUtils
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.room.Room
import cn.lanrivio.sdk.R
import cn.lanrivio.sdk.account.AccountApi
import cn.lanrivio.sdk.account.RemoteApi
import cn.lanrivio.sdk.base.SdkInterface
import cn.lanrivio.sdk.bean.InitOptions
import cn.lanrivio.sdk.bean.RechargeOptions
import cn.lanrivio.sdk.bean.RoleEventOptions
import cn.lanrivio.sdk.bean.RoleEventType
import cn.lanrivio.sdk.billing.BillingListener
import cn.lanrivio.sdk.billing.GoogleBillingManager
import cn.lanrivio.sdk.callback.BingoExitCallBack
import cn.lanrivio.sdk.callback.BingoSDKCallBack
import cn.lanrivio.sdk.session2.ContextProvider
import cn.lanrivio.sdk.db.AppDataBase
import cn.lanrivio.sdk.emulator.EmulatorDetectionResult
import cn.lanrivio.sdk.emulator.EmulatorDetector
import cn.lanrivio.sdk.util2.trimOrEmpty
import cn.lanrivio.sdk.innner.bean.PayOrder
import cn.lanrivio.sdk.model.GameModel
import cn.lanrivio.sdk.network.ApiResult
import cn.lanrivio.sdk.network.RequestHelper
import cn.lanrivio.sdk.network.ServerConfig
import cn.lanrivio.sdk.payment.PaymentSession
import cn.lanrivio.sdk.crypto.DeviceCodeBuilder
import cn.lanrivio.sdk.impl.AppsFlyerTracker
import cn.lanrivio.sdk.impl.BingoDataLogger
import cn.lanrivio.sdk.impl.ChannelParamsLoader
import cn.lanrivio.sdk.ads.AdManager
import cn.lanrivio.sdk.ads.DialogHelper
import cn.lanrivio.sdk.ads.DialogLauncher
import cn.lanrivio.sdk.ads.PollingManager
import cn.lanrivio.sdk.ads.UserSessionManager
import cn.lanrivio.sdk.util.DeviceUtil
import cn.lanrivio.sdk.util.LogHelper
import cn.lanrivio.sdk.util.ThrottleUtils
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import java.util.UUID
import cn.lanrivio.sdk.BingoSdkCore
import cn.lanrivio.sdk.ads.GaidHelper
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.InitializationStatus
import kotlinx.coroutines.delay

/**
 * 业务类，业务委托代理
 * SDK核心实现类
 *
 * 整个SDK的"大脑",它的核心功能操作都在这里.
 */
class DelegateSdk : SdkInterface {

    /**
     * Created on first use; it serves the update check, role reports, payment-result queries and
     * the game-config fetch.
     */
    private val remoteApi by lazy { RemoteApi() }

    /**
     * In this class it is used only for server-side order creation in prepareAndPay.
     */
    private val accountApi by lazy { AccountApi() }
    /**
     * A SupervisorJob stops one failed coroutine from cancelling its siblings, and cancelScope
     * uses it to cancel every child at once.
     */
    private val supervisorJob = SupervisorJob()
    /**
     * Main.immediate lets a launch made from the main thread start at once without a dispatch, and
     * it keeps the dialog and Toast calls inside coroutines on the UI thread.
     */
    private val scope = CoroutineScope(supervisorJob + Dispatchers.Main.immediate)
    /**
     * Assigned only by initBilling after a successful game-config load, so getBillingListener
     * checks isInitialized before it reads this field.
     */
    private lateinit var billingManager: GoogleBillingManager
    /**
     * Holds the state of the payment in progress (order, options, product details, progress
     * dialog, paying flag). The lambda reads the registered callback each time it is needed, so a
     * callback set after construction is still used.
     */
    private var payState: PaymentSession = PaymentSession { ContextProvider.callback }
    /**
     * A single lazily built EventReporter that pairs the data logger with a list of trackers;
     * getEventReporter always returns this same instance.
     */
    private val moduleChain by lazy {
        LoggerBroadcaster(BingoDataLogger(), mutableListOf(AppsFlyerTracker()))
    }

    /**
     * Set to true only after the game config loads successfully, and set back to false when that
     * load fails.
     */
    private var gameLoaded = false

    fun isGameLoaded() = gameLoaded

    /**
     * Must be assigned from outside before roleEvent or recharge runs, because both read its login
     * delegate.
     */
    lateinit var compositeDelegate: SdkFacade

    /**
     * Written at the start of the initSdk coroutine; restoreFloatingPosition and the auto-login
     * check in loadGameConfig read it afterwards.
     */
    var initOptions: InitOptions? = null
        private set

    private fun hasCallback(): Boolean {
        return ContextProvider.callback != null
    }

    private fun getCallback(): BingoSDKCallBack? {
        return ContextProvider.callback
    }

    fun getEventReporter(): LoggerBroadcaster {
        return moduleChain
    }

    /**
     * Each call builds a new ChannelParamsLoader, so no instance is kept between calls.
     */
    fun getChannelProvider(): ChannelProvider {
        return ChannelParamsLoader()
    }

    /**
     * Returns null until initBilling has created the billing manager.
     */
    fun getBillingListener(): BillingListener? {
        if (!::billingManager.isInitialized) {
            return null
        }
        return billingManager.getBillingListener()
    }

    /**
     * 注册SDK回调接口
     */
    override fun registerCallback(callback: BingoSDKCallBack) {
        // Stores the game's callback wrapped together with this SDK instance, and every later
        // getCallback() returns that wrapper.
        ContextProvider.callback = CallbackWrapper(callback, this)
    }


    /**
     * 初始化SDK
     */
    override fun initSdk(activity: FragmentActivity, options: InitOptions) {
        // initApplication must have run, since the steps below depend on ContextProvider data.
        if (!ContextProvider.isReady) {
            throw IllegalStateException("initApplication must be called first")
        }
        // A missing callback only produces a toast and a log line; initialization still goes on,
        // and results sent through getCallback()? are then dropped.
        if (!hasCallback()) {
            Toast.makeText(
                activity,
                activity.getString(R.string.text_bingo_callback_not_register),
                Toast.LENGTH_SHORT
            ).show()
            LogHelper.e("SDK Callback not registered, please call registerCallback first")
        }
        // 协程启动初始化逻辑
        scope.launch {
            initOptions = options // 保存初始化选项
            // Runs before the update check so that the GAID, device code and emulator flag are
            // already stored when the server calls are made.
            prepareGameConfig(activity)
            // 将屏幕方向缓存到SdkContext
            ContextProvider.sessionState.screenOrientation = activity.resources.configuration.orientation
            // The network call runs on IO, and the code below resumes on Main to show dialogs.
            val result = withContext(Dispatchers.IO) {
                remoteApi.checkVersion(activity)
            }
            LogHelper.i("Checking update...")
            if (result is ApiResult.Success){
                val updateModel = result.data
                // An empty version description means there is no update, so the config loads
                // straight away. Otherwise the dialog's first action opens the store page and its
                // second loads the config in a new coroutine.
                if (TextUtils.isEmpty(updateModel.versionDesc)) {
                    loadGameConfig(activity)
                } else {
                    DialogHelper.showUpdateDialog(
                        activity,
                        updateModel,
                        {
                            DeviceUtil.openGooglePlayForUpdate(activity) { message ->
                                Toast.makeText(activity, message, Toast.LENGTH_SHORT)
                                    .show()
                            }
                        },
                        { scope.launch { loadGameConfig(activity) } }
                    )
                }
            }
            // A failed update check does not block startup, and the game config is still loaded.
            if (result is ApiResult.Failure){
                loadGameConfig(activity)
            }
        }
    }

    /**
     * 记录自定义事件
     */
    override fun logCustomEvent(eventName: String, params: Map<String, Any?>?) {
        // Forwards to the shared EventReporter with no extra processing.
        getEventReporter().logCustomEvent(eventName, params)
    }

    /**
     * 初始化Application
     */
    override fun initApplication(application: Application) {
        // ContextProvider.initDefault has to come first, because the database, event reporter and lifecycle
        // registration below all read ContextProvider.
        LogHelper.i("DelegateSdk initApplication")
        // 初始化上下文
        ContextProvider.initDefault(application)
        // 初始化埋点功能
        getChannelProvider().load(application)
        // 初始化本地数据库
        initDatabase(application)
        // 初始化日志功能
        getEventReporter().initApplication(application)
        // 初始化预留功能
        initReserved(application)
        // 注册生命周期监听
        ContextProvider.registerLifecycleCallbacks()
        PollingManager.registerLifecycleObserver()
        // 初始化SDK字集
        ContextProvider.applyLocale()
    }

    private fun initDatabase(application: Application) {
        // Builds the Room database under the fixed name with the migration from AppDataBase, then
        // stores it in ContextProvider for use elsewhere.
        val db = Room.databaseBuilder(application,
            AppDataBase::class.java,
            "bg_game_db")
            .addMigrations(AppDataBase.createMigration())
            .build()
        ContextProvider.sessionState.database = db
    }

    private fun initReserved(application: Application) {

    }

    /**
     * 退出SDK
     */
    override fun exit(activity: FragmentActivity, callback: BingoExitCallBack) {
        //添加防抖动
        if (ThrottleUtils.isThrottled("exit", 1 * 1000L)) {
            return
        }
        LogHelper.i("DelegateSdk onExit")
        // Closing the dialog reports onExit(false); confirming releases the SDK and reports
        // onExit(true), inside the activity's lifecycleScope, so it is skipped if that activity has
        // already been destroyed.
        DialogHelper.showExitDialog(activity,
            onDismiss = {
                callback.onExit(false)
            }, onButton = {
                activity.lifecycleScope.launch {
                    exitSdk(callback)
                }
            }
        )
    }

    /**
     * 角色事件上报
     */
    override fun roleEvent(
        activity: FragmentActivity,
        options: RoleEventOptions,
        eventType: RoleEventType
    ) {


        // Runs on Main; no report is sent for a user who is not logged in.
        scope.launch {
            val loginManager = this@DelegateSdk.compositeDelegate.userDelegate
            if (!loginManager.isLogin()) {
                LogHelper.i("用户未登录,无法进行角色事件上报")
                return@launch
            }


            // Converts each public role event type into the behavior name used for local event
            // logging.
            val eventName = when (eventType) {
                RoleEventType.ROLE_LOGIN -> BehaviorType.ROLE_LOGIN
                RoleEventType.ROLE_CREATE -> BehaviorType.CREATE_ROLE
                RoleEventType.ROLE_LEVEL_UP -> BehaviorType.LEVEL_ACHIEVED
            }
            val extras = mapOf(
                "roleId" to options.roleId,
                "roleName" to options.roleName,
                "roleLevel" to options.roleLevel,
                "serverId" to options.serverId,
                "serverName" to options.serverName,
                "roleCreateTime" to options.roleCreateTime,
                "roleLevelUpTime" to options.roleLevelUpTime
            )
            // The local behavior log is written before the server call and does not depend on the
            // server result.
            this@DelegateSdk.getEventReporter().logBehavior(eventName,
                options.roleLevel,
                extraMap = extras)

            // Keeps the latest role options in ContextProvider for later use by other parts of the SDK.
            ContextProvider.sessionState.roleEventOptions = options

            // The server report runs on IO, and its result is only logged with no callback to the
            // game.
            val result = withContext(Dispatchers.IO){
                accountApi.reportRoleEvent(activity, options, eventType)
            }
            if (result is ApiResult.Success){
                LogHelper.i("Role event success")
            }
            if (result is ApiResult.Failure){
                val code = result.code
                val message = result.msg
                LogHelper.i("Role event failed: code=$code, msg=$message")
            }

        }
    }

    /**
     * 充值操作
     */
    override fun recharge(activity: FragmentActivity, options: RechargeOptions) {
        //添加防抖动
        if (ThrottleUtils.isThrottled("pay", 2 * 1000L)) {
            return
        }

        val loginManager = this@DelegateSdk.compositeDelegate.userDelegate
        // A user who is not logged in gets onPayFinished(-1, message) and a toast, and no
        // coroutine is started.
        if (!loginManager.isLogin()) {
            LogHelper.i("用户未登录,无法进行支付")
            val message = activity.getString(R.string.text_bingo_user_not_login)
            getCallback()?.onPayFinished(-1, message)
            Toast.makeText(activity, R.string.text_bingo_user_not_login, Toast.LENGTH_SHORT)
                .show()
            return
        }
        scope.launch {
            prepareAndPay(activity, options)
        }
    }

    private suspend fun prepareAndPay(
        activity: FragmentActivity,
        rechargeOptions: RechargeOptions
    ) {
        // Marks the session as paying before anything else, so a billing onError during this flow
        // can close the session.
        payState.active = true
        payState.rechargeOptions = rechargeOptions

        // 显示进度对话框
        val loadingMessage = activity.getString(R.string.text_bingo_processing)
        // The dialog is stored in the session so that finish and dismissProgress can close it
        // later.
        payState.dialog = DialogHelper.showProgressDialog(loadingMessage, activity = activity)

        try {
            // 调用后端API,创建订单
            val apiResult = withContext(Dispatchers.IO) {
                accountApi.createOrder(activity, rechargeOptions)
            }
            // A failed order creation ends the session with code 1 and the server message.
            if (apiResult is ApiResult.Failure) {
                LogHelper.i("创建订单失败: ${apiResult.msg}")
                /****
                 * 异常情况特殊处理
                 */
                payState.finish(1, apiResult.msg)
                return
            }
            if (apiResult is ApiResult.Success) {
                val payOrder = apiResult.data
                LogHelper.i("创建订单成功: $payOrder")
                // The order is stored in the session and read back from it, and handlePurchase
                // later reads that stored order.
                payState.payOrder = payOrder

                val order = payState.payOrder
                if (order == null) {
                    LogHelper.i("创建订单失败,无法继续支付流程")
                    /**
                     * 异常情况特殊处理
                     */
                    payState.finish(1, "Order creation failed")
                    return
                }

                //执行支付逻辑
                billingManager.launchPurchase(activity, order, rechargeOptions)
                //**** 订单请求上报
                // 获取商品详情
                val productDetails = billingManager.findProductDetails(order.productId)
                if (productDetails != null) {
                    payState.productDetails = productDetails // 缓存商品详情
                    reportPurchase(
                        order,
                        productDetails
                    )
                } else {
                    LogHelper.i("ProductId:${order.productId} not found for logCheckout")
                }
                return
            }
            /**
             * 特殊状态码处理
             */
            val logoutResult = apiResult as ApiResult.Special
            LogHelper.i("特殊状态码处理: ${logoutResult.code}, ${logoutResult.msg}")
            payState.finish(1, logoutResult.msg)
        } catch (e: Exception) {
            LogHelper.e("PrepareAndPay exception: ${e.message}")
            e.printStackTrace()
            notifyPayFailure(-1, "Payment preparation failed: ${e.message}")
        }
    }

    /**
     * 报告支付请求
     */
    private fun reportPurchase(order: PayOrder, productDetails: ProductDetails) {
        val offer = productDetails.oneTimePurchaseOfferDetails
        // The price is given in micros, so 4990000 becomes 4.99. A missing one-time offer gives
        // 0.0 and an empty currency.
        val price = (offer?.priceAmountMicros ?: 0L) / 1000000.0
        val currency = offer?.priceCurrencyCode ?: ""
        val rechargeOptions = payState.rechargeOptions
        if (rechargeOptions != null) {
            getEventReporter().logPaymentRequest(rechargeOptions, order, price, currency)
        } else {
            LogHelper.i("CurrentRechargeOptions is null")
        }
    }

    /**
     * 报告支付结果
     */
    private fun reportCheckout(order: PayOrder, productDetails: ProductDetails) {
        LogHelper.i("Do log purchase:${order.productId}")
        val offer = productDetails.oneTimePurchaseOfferDetails
        val price = (offer?.priceAmountMicros ?: 0L) / 1000000.0
        val currency = offer?.priceCurrencyCode ?: ""

        val rechargeOptions = payState.rechargeOptions
        if (rechargeOptions != null) {
            getEventReporter().logPaymentSuccess(rechargeOptions, order, price, currency)
        }

    }

    /**
     * 通知支付失败
     */
    private fun notifyPayFailure(code: Int, message: String) {
        payState.finish(code, message)
    }

    /**
     * 显示重试对话框
     */
    private fun showRetryDialog(
        activity: FragmentActivity,
        code: Int,
        message: String?,
        payOrder: PayOrder,
        purchase: Purchase
    ) {
        // Retry runs handlePurchase again with the same purchase, which repeats the server query
        // without a new purchase. Cancel closes the session with code 1, and the third action
        // opens customer service.
        DialogHelper.showPayQueryDialog(activity, code, message ?: "", payOrder.orderNumber, {
            handlePurchase(purchase)
        }, {
            notifyCancelled(activity, this)
        }, {
            openCustomerService(activity)
        })
    }

    /**
     * 通知用户取消支付
     */
    private fun notifyCancelled(activity: FragmentActivity, sdk: DelegateSdk) {
        val message = activity.getString(R.string.text_bingo_pay_user_cancelled)
        sdk.notifyPayFailure(1, message)
    }

    /**
     * 打开客服
     */
    private fun openCustomerService(activity: FragmentActivity) {
        // Uses the customer-service URL from the loaded game model, and an empty or missing URL
        // shows a toast and stops.
        val customerUrl = ContextProvider.sessionState.game?.customerUrl ?: ""
        if (TextUtils.isEmpty(customerUrl)) {
            Toast.makeText(activity, R.string.text_bingo_no_customer_service, Toast.LENGTH_SHORT)
                .show()
            return
        }

        // The request parameters built for the activity have the session token added and are
        // passed to the launcher as a string.
        val token = ContextProvider.sessionState.accessToken
        val params = RequestHelper.buildCommonParams(activity, true, true)
        params.put("token", token)
        DialogLauncher.openFullScreenWeb(activity, customerUrl, params.toString(), 1)
    }

    /**
     * 查询支付结果
     */
    fun handlePurchase(purchase: Purchase) {
        // 尝试获取上下文
        val activity = ContextProvider.sessionState.activityRef.get()
        if (activity == null) {
            // Without a current activity no dialog can be shown, so the session ends with code 1.
            LogHelper.i("当前上下文为空,无法查询支付结果")
            val message = ContextProvider.context.getString(R.string.text_bingo_current_context_null)
            notifyPayFailure(1, message)
            return
        }
        scope.launch {
            val payOrder = payState.payOrder
            // The order comes from prepareAndPay, and without it the query cannot be built, so the
            // session ends with code 1.
            if (payOrder == null) {
                LogHelper.i("当前订单为空,无法查询支付结果")
                payState.finish(1, "订单数据异常")
                return@launch
            }
            // 显示进度条
            val loadingMessage = activity.getString(R.string.text_bingo_processing)
            // The new dialog replaces the one held by the session, so later dismissals close this
            // one.
            payState.dialog = DialogHelper.showProgressDialog(loadingMessage, activity = activity)
            val apiResult = withContext(Dispatchers.IO) {
                accountApi.verifyPurchase(activity, purchase, payOrder)
            }
            // The current activity is read again after the IO call because it may have changed or
            // been destroyed while waiting. In that case the session ends with code 1 and no
            // dialog is touched.
            val latestActivity = ContextProvider.sessionState.activityRef.get()
            if (latestActivity == null || latestActivity.isFinishing || latestActivity.isDestroyed) {
                LogHelper.w("Activity was destroyed during payment query. Aborting Dialog updates.")
                payState.finish(1, "Activity destroyed")
                return@launch
            }
            if (apiResult is ApiResult.Success) {
                val result = apiResult.data
                LogHelper.i("查询支付结果成功: $result")
                // A successful check logs the checkout when product details were cached, then ends
                // the session with code 0 and the order id as the message.
                if (result.success) {
                    val productDetails = payState.productDetails

                    if (productDetails != null) {
                        reportCheckout(payOrder, productDetails)
                    }
                    // 通知支付成功
                    payState.finish(0, payOrder.orderNumber)
                }
                // 隐藏进度条
                dismissProgress(latestActivity)
            }
            if (apiResult is ApiResult.Failure) {
                val code = apiResult.code
                val message = apiResult.msg
                LogHelper.i("查询支付结果失败: $message")

                // 优先使用进度条所属的activity
                val owner = payState.dialog?.ownerActivity as? FragmentActivity ?: latestActivity
                // The session is left open here, and the retry dialog's actions later decide
                // whether it is retried, cancelled or passed to customer service.
                if (!owner.isFinishing && !owner.isDestroyed) {
                    showRetryDialog(owner, code, message, payOrder, purchase)
                    // 隐藏进度条
                    try {
                        payState.dialog?.dismiss()
                    } catch (e: Exception) {
                        LogHelper.e("Failed to dismiss progressDialog: ${e.message}")
                    }
                }
            }
            // For a special status code only the progress dialog is closed.
            if (apiResult is ApiResult.Special) {
                LogHelper.i("特殊状态码处理: ${apiResult.code}, ${apiResult.msg}")
                // 隐藏进度条
                dismissProgress(latestActivity)
            }

        }
    }

    /**
     * 关闭进度条
     */
    private fun dismissProgress(activity: FragmentActivity) {
        // 非首次inApp 支付,需要判断是否是当前的activity
        val owner = payState.dialog?.ownerActivity as? FragmentActivity ?: activity
        // 已经退出或销毁，直接 return，不 dismiss
        if (owner.isFinishing || owner.isDestroyed) {
            return
        }
        // 否则才执行 dismiss
        try {
            payState.dialog?.dismiss()
        } catch (e: Exception) {
            LogHelper.e("Failed to dismiss progressDialog: ${e.message}")
        }
    }

    /**
     * 显示激励视频广告
     */
    override fun showRewardAd(activity: FragmentActivity, code: String, customData: String) {
        // Hands the current callback, which may be null, to the ad manager so it can report the ad
        // result.
        AdManager.showAdByCode(activity, code, customData, getCallback())
    }

    /**
     * 销毁方法 - 取消所有协程和资源
     */
    fun cancelScope() {
        LogHelper.i("DelegateSdk cancelScope")
        // cancelChildren cancels running coroutines but leaves the supervisor job active, so the
        // scope can still launch after this call.
        supervisorJob.cancelChildren()
        payState.reset()
    }

    /**
     * 获取SDK版本
     */
    override fun getSdkVersion(): String {
        // The version name and the version code are separate hard-coded values and have to be
        // changed together.
        return "overseas_1.0.3"
    }

    override fun getSdkVersionCode(): Long {
        return 10003
    }

    override fun isTestServer(): Boolean {
       // Forwards to ServerConfig.
       return ServerConfig.isTestServer()
    }

    /**
     * 请求游戏必要的配置信息
     * 1.GAID
     * 2.浮窗位置(最新收集)
     */
    private suspend fun prepareGameConfig(activity: FragmentActivity) {
        // 启动异步任务组
        coroutineScope {
            // 浮窗位置初始化
            restoreFloatingPosition(activity)
            //GAID 与模拟器检测异步获取
            val gaidDeferred = async(Dispatchers.IO) {
                getCachedOrFetchGaid(activity)
            }
            // Emulator detection runs on Default while the GAID lookup runs on IO. The GAID is
            // awaited first because the device code is built from it.
            val emulatorDeferred = async(Dispatchers.Default) {
                checkEmulatorEnv(activity)
            }
            val gaid = gaidDeferred.await()
            ContextProvider.sessionState.gaid = gaid
            DeviceUtil.loadDeviceCode(gaid)
            val (emuResult, info) = emulatorDeferred.await()

            // Emulator info is stored only for IsEmulator, and an Unknown result is counted as a
            // real device.
            val isEmu = when (emuResult) {
                is EmulatorDetectionResult.IsEmulator -> {
                    LogHelper.i("Detected emulator: $info")
                    ContextProvider.sessionState.emulatorDetail = info
                    true
                }

                is EmulatorDetectionResult.NotEmulator -> {
                    LogHelper.i("Real device: $info")
                    false
                }

                is EmulatorDetectionResult.Unknown -> {
                    LogHelper.i("Unknown: ${emuResult.reason}")
                    // 出现异常,默认设置为非模拟器,避免误判
                    false
                }
            }
            ContextProvider.sessionState.emulator = isEmu
        }
    }

    /**
     * 1.恢复 FloatingView 位置到 floatingState
     */
    private fun restoreFloatingPosition(activity:FragmentActivity) {
        // Coordinates come from preferences, with the initOptions defaults or -1 as fallback. Any
        // negative value is replaced by the screen centre, so on a 1080-wide screen with nothing
        // saved x becomes 540. Both keys must match the writer's spelling exactly, including the
        // capital Y.
        val defaultXY = initOptions?.defaultFloatingLocation ?: intArrayOf(-1, -1)
        val prefs = activity.getSharedPreferences("bingoSdkSetting", Context.MODE_PRIVATE)
        val prefName = "bingoSdkSetting"
        LogHelper.i("getSpData: key=floating_view_x,  prefName=$prefName")
        // defaultXY must have at least two elements, since indexes 0 and 1 are read.
        var x = prefs.getInt("floating_view_x", defaultXY[0])
        LogHelper.i("getSpData: key=floating_view_Y,  prefName=$prefName")
        var y = prefs.getInt("floating_view_Y", defaultXY[1])

        val floatingState = ContextProvider.sessionState.floatingState
        val screenWidth = DeviceUtil.getScreenWidth(activity)
        val screenHeight = DeviceUtil.getScreenHeight(activity)

        if (x < 0) x = screenWidth / 2
        if (y < 0) y = screenHeight / 2

        floatingState.x = x
        floatingState.y = y

        LogHelper.i("FloatingView initial position: x=$x, y=$y")
    }

    /**
     * 2.获取 GAID
     */
    private suspend fun fetchGaid(): String {
        val startTime = System.currentTimeMillis()
        // The first attempt is limited to 1000 ms, and on a timeout gaidResult is null.
        val gaidResult = withTimeoutOrNull(1000) {
            gaidFetchOnIo()
        }
        LogHelper.i("GAIDHelper result: $gaidResult, 耗时: ${System.currentTimeMillis() - startTime}ms")
        // A null or empty result falls back to generating from a new random UUID, which runs
        // without a timeout. Otherwise the value is trimmed.
        return if (!TextUtils.isEmpty(gaidResult)) {
            gaidResult.trimOrEmpty()
        } else {
            val uuid = UUID.randomUUID().toString()
            DeviceCodeBuilder.hashNonce(uuid).also {
                LogHelper.i("GAID获取失败,使用UUID生成随机gaid: $it")
            }
        }
    }


    /**
     * 加载游戏配置
     */
    private suspend fun loadGameConfig(activity: FragmentActivity) {

        // On success the order matters: the model is stored before billing is created, and
        // onInitFinished(0, "") is sent last, so a recharge made after that callback finds
        // billingManager ready.
        val apiResult = withContext(Dispatchers.IO) {
            remoteApi.requestSeaConfig(activity)
        }
        if (apiResult is ApiResult.Success) {
            val gameConfig = apiResult.data
            LogHelper.i("Load game config success: $gameConfig")
            // 标记游戏配置已加载
            gameLoaded = true
            ContextProvider.sessionState.game = gameConfig
            //初始化谷歌支付
            initBilling(gameConfig)
            // 2.启动异步任务
            startBackgroundWork(activity, gameConfig)
            //3.初始化日志
            getEventReporter().attachActivity(activity)
            UserSessionManager().startLogReport()

            //自动登录操作
            LogHelper.i("should auto login: ${initOptions?.autoLogin == true}")
            // Auto-login runs only when the init options explicitly enable it; a null initOptions
            // counts as disabled.
            if (initOptions?.autoLogin == true) {
                this@DelegateSdk.compositeDelegate.userDelegate.tryAutoLogin(activity)
            }
            //4.回调初始化完成
            getCallback()?.onInitFinished(0, "")
            return
        }
        // On failure the game is told the server code and message before a retry dialog with the
        // localized failure text is shown.
        if (apiResult is ApiResult.Failure){
            val code = apiResult.code
            val message = apiResult.msg
            LogHelper.i("Load game config failed,code: $code , msg: $message")
            getCallback()?.onInitFinished(code, message)
            val message1 = activity.getString(R.string.text_bingo_sdk_init_failed, message)
            gameLoaded = false
            val retry = activity.getString(R.string.text_bingo_retry)
            DialogHelper.showCustomDialog(
                message1,
                button = retry,
                activity = activity,
                onButton = {
                    scope.launch {
                        this@DelegateSdk.loadGameConfig(activity)
                    }
                }
            )

        }
    }


    /**
     * 初始化谷歌支付
     */
    private fun initBilling(gameConfig: GameModel) {
        // Each successful config load builds a new manager that uses the application context and
        // this class's scope, so billing coroutines are cancelled by cancelScope.
        billingManager = GoogleBillingManager(ContextProvider.context,
            scope,
            object : GoogleBillingManager.BillingCallback {
                override fun onPurchased(purchase: Purchase) {
                    LogHelper.i("Google Pay Success: ${purchase.orderId}")
                    // A successful purchase goes straight to server verification in
                    // handlePurchase.
                    this@DelegateSdk.handlePurchase(purchase)
                }

                override fun onError(code: Int, message: String) {
                    LogHelper.e("Billing Error: $code - $message")
                    // Billing errors close the session only while a payment is running, and at
                    // other times they are just logged.
                    if (this@DelegateSdk.payState.active) {
                        this@DelegateSdk.payState.finish(1, message)
                    }
                }

                override fun onReady() {
                    LogHelper.i("Billing Manager Ready")
                }
            })
        // Starts billing with the product ids from the game config, so only those products can be
        // looked up later through getProductDetails.
        billingManager.syncPurchases(gameConfig.googleProductIds)
    }

    /**
     * 启动后台任务
     */

    private fun startBackgroundWork(activity: Activity, gameConfig: GameModel) {
        initAdMob(activity, gameConfig)
    }


    /**
     * 初始化广告SDK，完成后预加载游戏配置中的广告位
     */
    fun initAdMob(activity: Activity, game: GameModel) {
        MobileAds.initialize(activity) { status ->
            onAdMobInitialized(game, activity, status)
        }
    }

    /**
     * Runs as the MobileAds completion callback and does not read status; ads are preloaded only
     * when the game lists at least one ad unit.
     */
    private fun onAdMobInitialized(game: GameModel, activity: Activity, status: InitializationStatus) {
        LogHelper.i("DelegateSdk init adMob finished")
        val idList = game.adUnitList?.map { it.adId }
        val hasIds = !idList.isNullOrEmpty()
        if (hasIds) {
            // The isNullOrEmpty check above guarantees idList is non-null here.
            AdManager.preloadAds(activity, idList!!)
        } else
            LogHelper.i("No ad unit ids found in game config")
    }

    suspend fun reloadGameConfig(activity: FragmentActivity) = loadGameConfig(activity)


    suspend fun checkVersion(activity: FragmentActivity) =
        remoteApi.checkVersion(activity)

    /**
     * 检测模拟器环境。
     * 使用 EmulatorDetector + 1s 超时；超时返回 Unknown。
     */
    suspend fun checkEmulatorEnv(
        activity: FragmentActivity
    ): Pair<EmulatorDetectionResult, String> {
        // If detection runs past 1000 ms the block is cancelled and yields null, so the fallback
        // returns an Unknown result paired with "Timeout".
        return withTimeoutOrNull(1000L) {
            val detector = EmulatorDetector(activity)
            val result = detector.detect()
            result to detector.describe()
        } ?: (EmulatorDetectionResult.Unknown("Detection Timeout") to "Timeout")
    }

    /**
     * 读取缓存的GAID；没有缓存时重新获取并保存。
     */
    suspend fun getCachedOrFetchGaid(activity: FragmentActivity): String {
        LogHelper.i("getSpData: key=gaid,  prefName=bingoSdkSetting")
        val sp = activity.getSharedPreferences("bingoSdkSetting", Context.MODE_PRIVATE)
        // A missing key gives the empty default, which counts as no cached value and leads to a
        // fresh fetch.
        var gaid = sp.getString("gaid", "")!!
        return if (!TextUtils.isEmpty(gaid)) {
            LogHelper.i("DelegateSdk get gaid from sp: $gaid")
            gaid
        } else {
            gaid = fetchGaid()
            val editor = sp.edit()
            editor.putString("gaid", gaid)
            // apply writes in the background, so the new value is returned without waiting for the
            // write.
            editor.apply()
            LogHelper.i("Gaid获取结束,开始生成新设备码")
            gaid
        }
    }

    //退出SDK
    suspend fun exitSdk(onExit: BingoExitCallBack) {
        BingoSdkCore.getInstance().release()
        // Waits 200 ms after release before reporting success to the callback.
        delay(200L)
        onExit.onExit(true)
    }

    private suspend fun gaidFetchBlock(): String = GaidHelper().getGaid(ContextProvider.context).orEmpty()

    /**
     * Runs the advertising-id lookup on the IO dispatcher.
     */
    private suspend fun gaidFetchOnIo(): String = withContext(Dispatchers.IO) {
        gaidFetchBlock()
    }
}
