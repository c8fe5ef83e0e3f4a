/*
 * Implements the SDK entry points as asynchronous flows on a main-thread coroutine scope.
 * initApplication sets up the shared context, database and event routing. initSdk then loads
 * device info, checks for an update and loads the game config, which creates the billing wrapper,
 * loads reward ads and can start auto login. recharge creates a server order, makes sure Play
 * product details are cached, reports the recharge and launches billing; billing error events and
 * queryPayResult later close the payment through finishPayment. Shared state lives in
 * ContextProvider (callback, game model, product list, gaid) and in the payment fields below, and
 * initSdk throws when ContextProvider.isInitialized is false.
 */
package cn.lanrivio.sdk.session

import android.app.Activity
import android.app.Application
import android.content.Context
import android.text.TextUtils
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.room.Room
import cn.lanrivio.sdk.R
import cn.lanrivio.sdk.account.AccountApi
import cn.lanrivio.sdk.account.ServerApi
import cn.lanrivio.sdk.base.SdkInterface
import cn.lanrivio.sdk.bean.InitOptions
import cn.lanrivio.sdk.bean.RechargeOptions
import cn.lanrivio.sdk.bean.RoleEventOptions
import cn.lanrivio.sdk.bean.RoleEventType
import cn.lanrivio.sdk.billing.BillingClientWrapper
import cn.lanrivio.sdk.billing.BillingManager
import cn.lanrivio.sdk.callback.BingoExitCallBack
import cn.lanrivio.sdk.callback.BingoSDKCallBack
import cn.lanrivio.sdk.crypto.HashUtil
import cn.lanrivio.sdk.db.AppDataBase
import cn.lanrivio.sdk.dialog.CustomDialog
import cn.lanrivio.sdk.event.DefaultAppInitializer
import cn.lanrivio.sdk.event.EventListener
import cn.lanrivio.sdk.event.EventSource
import cn.lanrivio.sdk.ext.orBlank
import cn.lanrivio.sdk.innner.bean.PayOrder
import cn.lanrivio.sdk.model.GameModel
import cn.lanrivio.sdk.model.UpdateModel
import cn.lanrivio.sdk.network.ApiResult
import cn.lanrivio.sdk.network.RequestHelper
import cn.lanrivio.sdk.session2.ContextProvider
import cn.lanrivio.sdk.ads.DialogHelper
import cn.lanrivio.sdk.ui.ErrorMessageHelper
import cn.lanrivio.sdk.ui.InitTask
import cn.lanrivio.sdk.ui.PostConfigTask
import cn.lanrivio.sdk.ads.RewardedAdManager
import cn.lanrivio.sdk.ui.WebHelper
import cn.lanrivio.sdk.util.DeviceUtil
import cn.lanrivio.sdk.util.GAIDHelper
import cn.lanrivio.sdk.util.LogHelper
import cn.lanrivio.sdk.util.ThrottleUtils
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import java.util.UUID

/**
 * Payment state (paying, currentOrder, currentProduct, rechargeOptions, loadingDialog) is shared
 * by recharge, queryPayResult, handleBillingError and finishPayment, which all touch it from
 * coroutines on mainScope.
 */
class SdkDelegate : SdkInterface {
    /**
     * The first read runs ContextProvider.loadChannelImpl() and later reads reuse its result, so
     * the bare channelImpl reads in this class only force that load to happen.
     */
    private val channelImpl: ChannelImpl? by lazy { ContextProvider.loadChannelImpl() }
    
    private val repository by lazy { createRepository() }
    
    private val accountApi by lazy { createAccountApi() }

    /**
     * Bound to Dispatchers.Main and not tied to any activity lifecycle, so coroutines launched
     * here keep running after the calling activity goes away.
     */
    private val mainScope by lazy { createMainScope() }

    /**
     * Checked only by initSdk, to warn when registerCallback has not run yet.
     */
    private val hasCallback: Boolean
        get() = ContextProvider.callbackHolder.callback != null

    /**
     * Read from the holder on each access, so a callback registered later is still used by flows
     * already in progress; the null-safe calls drop events while none is set.
     */
    private val callback: BingoSDKCallBack?
        get() = ContextProvider.callbackHolder.callback

    private val eventRouter: EventRouter by lazy { buildEventRouter() }

    /**
     * Must be assigned from outside before recharge, roleEvent or an autoLogin config load read
     * getUserDelegate(); being lateinit, an earlier read throws.
     */
    lateinit var compositeDelegate: DelegateHub

    /**
     * Assigned only by initBilling after a successful config load; getBillingClient checks
     * isInitialized, while recharge and handleBillingError use it directly.
     */
    private lateinit var billingClientWrapper: BillingClientWrapper

    // 是否正在支付
    private var paying = false

    // 当前订单信息
    private var currentOrder: PayOrder? = null

    // 当前商品信息(计算价格时使用)
    private var currentProduct:ProductDetails? = null

    /**
     * Options of the latest recharge call; reportRecharge and logPurchase skip their reports while
     * it is null, and finishPayment does not clear it.
     */
    private var rechargeOptions:RechargeOptions? = null

    // 加载中
    private var loadingDialog:CustomDialog? = null

    /**
     * Reconnect budget for SERVICE_DISCONNECTED errors, counted down in handleBillingError and
     * shared by every payment made on this instance.
     */
    private var retryCount = 3

    // 是否配置加载完成
    var configLoaded = false
        /**
         * True only after a Success from loadGameConfig, and set back to false when a load fails.
         */
        private set

    // 初始化参数
    var initOptions: InitOptions? = null
        /**
         * Assigned inside the initSdk coroutine, so it stays null until that coroutine starts;
         * initDeviceInfo and loadGameConfig read it afterwards.
         */
        private set

    override fun registerCallback(callback: BingoSDKCallBack) {
        // Stored in the global ContextProvider holder rather than in this instance, so every
        // reader of callbackHolder sees the same callback.
        ContextProvider.callbackHolder.callback = callback
    }

    /**
     * Startup chain: device info, update check, then config load. A Success from checkUpdate goes
     * to showUpdateDialog, which loads the config unless the update is forced; a Failure loads the
     * config directly; any other result ends the chain without loading the config.
     */
    override fun initSdk(activity: AppCompatActivity, options: InitOptions) {
        LogHelper.i("DelegateSdk initSdk, channelImpl: $channelImpl")
        // Precondition: when this is false the method throws and launches nothing.
        if (ContextProvider.isInitialized){
            // A missing callback only warns; startup goes on, and results sent before
            // registerCallback runs reach nobody.
            if(!hasCallback){
                Toast.makeText(activity, activity.getString(R.string.text_bingo_callback_not_register), Toast.LENGTH_SHORT).show()
                LogHelper.e("SDK Callback not registered, please call registerCallback first")
            }
            mainScope.launch {
                initOptions = options
                initDeviceInfo(activity)
                // Keeps the activity's current Configuration orientation in ContextProvider for
                // use by other components.
                ContextProvider.get().orientation = activity.resources.configuration.orientation
                delay(50)
                channelImpl
                // 检查更新
                val result = withContext(Dispatchers.IO) {
                    // The network call runs on IO, and the coroutine resumes on Main so the
                    // dialogs below are shown on the UI thread.
                    repository.checkUpdate(activity)
                }
                LogHelper.i("检查更新")
                when (result) {
                    is ApiResult.Success -> {
                        showUpdateDialog(activity, result.data)
                    }
                    is ApiResult.Failure -> {
                        loadGameConfig(activity)
                    }
                    else -> {}
                }
            }
        }else{
            throw IllegalStateException("initApplication must be called first")
        }
    }

    /**
     * Reading eventRouter builds the router lazily if neither initApplication nor an earlier call
     * has done so.
     */
    override fun logCustomEvent(eventName: String, params: Map<String, Any>?) {
        eventRouter.logCustomEvent(eventName, params)
    }

    /**
     * Order matters: ContextProvider.init runs before the steps that use ContextProvider.get(),
     * and eventRouter.init gets the application here before loadGameConfig later calls
     * initWithActivity.
     */
    override fun initApplication(application: Application) {
        LogHelper.i("DelegateSdk initApplication")
        ContextProvider.init(application)
        getAppInitializer().init(application)
        initDatabase(application)
        eventRouter.init(application)
        initHook(application)

        // Forces the lazy channel implementation to load before the cache is cleared and InitTask
        // runs.
        channelImpl
        ContextProvider.clearCache()
        InitTask.run()
    }

    override fun exit(activity:AppCompatActivity, callback: BingoExitCallBack) {
        // Returns silently when the "exit" key is reported as throttled for the 1000 ms window, so
        // the exit callback is not called for that tap.
        if(ThrottleUtils.isThrottled("exit", 1000)) return
        LogHelper.i("DelegateSdk onExit")
        DialogHelper.showExitDialog(
            activity = activity,
            onCancel = {
                // 取消
                callback.onExit(false)
            },
            onConfirm = {
                // 确定
                activity.lifecycleScope.launch {
                    // Runs on the activity's lifecycleScope, so if that scope is already cancelled
                    // the true result is never delivered.
                    callback.onExit(true)
                }
            }
        )
    }

    /**
     * Flow: throttle, login check, server order, product details, event report, then the Play
     * billing launch. The game hears the result later through finishPayment, called here on early
     * failures and later from queryPayResult or handleBillingError.
     */
    override fun recharge(activity: AppCompatActivity, options: RechargeOptions) {
        // A throttled call returns without any callback to the game.
        if(ThrottleUtils.isThrottled("pay", 2000)) return
        // Login state comes from the user delegate, so compositeDelegate must be set before any
        // payment.
        if (!compositeDelegate.getUserDelegate().isLogin){
            LogHelper.i("用户未登录,无法进行支付")
            finishPayment(-1, activity.getString(R.string.text_bingo_user_not_login))
            Toast.makeText(activity, R.string.text_bingo_user_not_login, Toast.LENGTH_SHORT).show()
            return
        }
        mainScope.launch {
            // Set before the first suspension so that finishPayment, which only acts while paying
            // is true, can report a failure from any later step.
            paying = true
            // 显示加载
            loadingDialog = DialogHelper.showProgressDialog(
                message = activity.getString(R.string.text_bingo_processing),
                activity = activity
            )
            // Kept in a field because reportRecharge and logPurchase read it from there instead of
            // taking it as a parameter.
            rechargeOptions = options
            // 创建订单
            when(val result = withContext(Dispatchers.IO){
                repository.createPayOrder(activity, options)
            }){
                is ApiResult.Failure -> {
                    LogHelper.i("创建订单失败: ${result.msg}")
                    // 结束支付
                    finishPayment(1, result.msg)
                    return@launch
                }
                is ApiResult.Success -> {
                    LogHelper.i("创建订单成功: ${result.data}")
                    // Only Success assigns currentOrder; Special just logs and falls through to
                    // the null check below.
                    currentOrder = result.data
                }
                is ApiResult.Special -> {
                    LogHelper.i("特殊状态码处理: ${result.code}, ${result.msg}")
                }
            }
            // Copied into a local val so the non-null smart cast holds across the suspension
            // points that follow.
            val order = currentOrder
            if (order == null) {
                // 创建订单实在失败，无法继续支付流程
                LogHelper.i("创建订单失败,无法继续支付流程")
                return@launch
            }
            // 检查商品列表是否已查询
            if (!billingClientWrapper.isReady()) {
                LogHelper.i("Product details not queried, querying now...")
                // 等待连接完成
                val connected = billingClientWrapper.awaitConnected()
                if (!connected) {
                    // 结束支付
                    finishPayment(1, "Billing client not connected")
                    return@launch
                }
                // 获取商品ID列表
                val googleModel = ContextProvider.get().gameModel
                if (googleModel == null || googleModel.googleProductIds.isNullOrEmpty()) {
                    LogHelper.i("Game model is null, cannot proceed with payment")
                    // 结束支付
                    finishPayment(1, "Product ids is empty")
                    return@launch
                }
                // Queries every googleProductIds entry as INAPP, not only the ordered product, so
                // the cached list can serve later payments.
                val productList = queryProducts(googleModel.googleProductIds)
                if(productList.isEmpty()) {
                    LogHelper.i("No product details found, unable to proceed with payment")
                    return@launch
                }
                // Replaced as a whole so details from an earlier query are not mixed with the new
                // ones.
                ContextProvider.productList.apply {
                    clear()
                    addAll(productList)
                }
            }
            LogHelper.i("Starting payment process...")
            // Looks up by the server order's productId; for example an order for "gem_100" needs a
            // ProductDetails whose productId is "gem_100" in the cached list.
            val productDetails =  ContextProvider.productList.firstOrNull { it.productId == order.productId }
            if(productDetails == null) {
                // 结束支付
                finishPayment(1, "ProductId:${order.productId} not found or query failed")
                return@launch
            }
            currentProduct = productDetails
            val productName = productDetails.name
            // Null for products without a one-time offer; used here only for the log line.
            val productPrice = productDetails.oneTimePurchaseOfferDetails?.priceAmountMicros
            LogHelper.i("Product found: $productName, price: $productPrice")
            // Reported before billing is launched, so the recharge event is sent even if the
            // purchase is later cancelled in the Play dialog.
            reportRecharge(order, productDetails)
            val userName = ContextProvider.get().userModel?.userName ?: ""
            // The account id is the user name, or empty when no user model is present; offerToken
            // comes from the first subscription offer and stays null for one-time products, which
            // have no subscriptionOfferDetails.
            val request = BillingManager.PurchaseRequest(
                product = productDetails,
                order = order,
                obfuscatedAccountId = userName,
                offerToken = productDetails.subscriptionOfferDetails?.firstOrNull()?.offerToken
            )
            // The payment is not finished here: errors arrive through billingEvents collected in
            // initBilling, and server verification happens in queryPayResult.
            billingClientWrapper.launchBilling(
                activity = activity,
                request = request
            )
        }
    }

    /**
     * The login check runs inside the coroutine on Main after the launch, so a logged-out call is
     * dropped with only a log line.
     */
    override fun roleEvent(
        activity: AppCompatActivity,
        options: RoleEventOptions,
        type: RoleEventType
    ) {
        mainScope.launch {
            if (!compositeDelegate.getUserDelegate().isLogin){
                LogHelper.i("用户未登录,无法进行角色事件上报")
                return@launch
            }
            // Used as an expression without else, so this when must cover every RoleEventType
            // value and each one maps to a single session event.
            val sessionEventType = when(type){
                RoleEventType.ROLE_LOGIN -> SessionEventType.ROLE_LOGIN
                RoleEventType.ROLE_CREATE -> SessionEventType.CREATE_ROLE
                RoleEventType.ROLE_LEVEL_UP -> SessionEventType.LEVEL_ACHIEVED
            }
            val eventParams = mapOf(
                "roleId" to options.roleId,
                "roleName" to options.roleName,
                "roleLevel" to options.roleLevel,
                "serverId" to options.serverId,
                "serverName" to options.serverName,
                "roleCreateTime" to options.roleCreateTime,
                "roleLevelUpTime" to options.roleLevelUpTime
            )
            // Logged through eventRouter before the server report, so the analytics event is sent
            // even if the server call below fails.
            eventRouter.logEvent(sessionEventType, options.roleLevel, params = eventParams)
            // Stored globally as the latest role, whatever the server result turns out to be.
            ContextProvider.get().roleOptions = options
            channelImpl
            // The server result is only logged; nothing goes back to the game through the
            // callback.
            when(val result = withContext(Dispatchers.IO){
                repository.reportRoleEvent(activity, options, type)
            }){
                is ApiResult.Success -> {
                    LogHelper.i("Role event success")
                }
                is ApiResult.Failure -> {
                    LogHelper.i("Role event failed: code=${result.code}, msg=${result.msg}")
                }
                else -> {}
            }
        }
    }

    override fun showRewardAd(activity: AppCompatActivity, rewardType: String) {
        // Login is judged here by the presence of userModel, unlike recharge and roleEvent, which
        // ask the user delegate's isLogin.
        if(ContextProvider.get().userModel == null) {
            // 未登录
            LogHelper.i("DelegateSdk Not login")
            callback?.onAdReward(false, null, 0, -1, "User not logged in")
            return
        }
        RewardedAdManager.showAd(activity, rewardType, callback)
    }

    override fun getSdkVersion(): String {
        return "overseas_0.0.1-alpha1"
    }

    override fun getSdkVersionCode(): Long {
        return 1000L
    }

    /**
     * Each call creates a new DefaultAppInitializer; the channelImpl read only forces the lazy
     * load and does not change the returned object.
     */
    fun getAppInitializer(): AppInitializer {
        val initializer = DefaultAppInitializer()
        channelImpl
        return initializer
    }

    fun getEventRouter(): EventRouter {
        return eventRouter
    }

    /**
     * 构建事件处理器，配置事件源和监听器
     */
    private fun buildEventRouter(): EventRouter {
        // Builds a router with one default listener; because eventRouter is lazy, this runs on the
        // first use from initApplication, logCustomEvent or getEventRouter.
        val source = EventSource()
        val listeners = mutableListOf<EventListener>(EventListener())
        return EventRouter(source = source, listeners = listeners)
    }

    /**
     * 创建主线程作用域，用于UI相关的协程操作
     */
    private fun createMainScope(): CoroutineScope {
        return CoroutineScope(Dispatchers.Main)
    }

    /**
     * 创建AccountApi实例
     */
    private fun createAccountApi(): AccountApi {
        return AccountApi()
    }

    /**
     * 创建ServerApi实例
     */
    private fun createRepository(): ServerApi {
        return ServerApi()
    }

    // ----------------- 初始化流程 -----------------

    /**
     * 读取悬浮窗初始位置，并加载 gaid 与设备码
     */
    private suspend fun initDeviceInfo(activity: AppCompatActivity) {
        // A default of -1, -1 means no preferred position; negative values fall through to the
        // screen centre below.
        val defaultLocation = initOptions?.defaultFloatingLocation ?: intArrayOf(-1, -1)
        LogHelper.i("getSpData: key=floating_view_x,  prefName=bingoSdkSetting")
        // Saved values win over InitOptions, which apply only when nothing was stored; the keys
        // are read exactly as written, with a lowercase x and an uppercase Y.
        var x = activity.getSharedPreferences("bingoSdkSetting", Context.MODE_PRIVATE)
            .getInt("floating_view_x", defaultLocation[0])
        LogHelper.i("getSpData: key=floating_view_Y,  prefName=bingoSdkSetting")
        var y = activity.getSharedPreferences("bingoSdkSetting", Context.MODE_PRIVATE)
            .getInt("floating_view_Y", defaultLocation[1])
        val floatingViewState = ContextProvider.get().floatingViewState
        val screenWidth = DeviceUtil.getScreenWidth(activity)
        val screenHeight = DeviceUtil.getScreenHeight(activity)
        // 未保存过位置时默认居中
        if (x < 0) {
            // Example: on a 1080x2400 screen with nothing saved and no default, the floating view
            // starts at (540, 1200).
            x = screenWidth / 2
        }
        if (y < 0) {
            y = screenHeight / 2
        }
        floatingViewState.x = x
        floatingViewState.y = y
        LogHelper.i("FloatingView initial position: x=$x, y=$y")
        ErrorMessageHelper.init(activity)
        LogHelper.i("getSpData: key=gaid,  prefName=bingoSdkSetting")
        // The cast holds because the default passed is a non-null empty string.
        val savedGaid = activity.getSharedPreferences("bingoSdkSetting", Context.MODE_PRIVATE)
            .getString("gaid", "") as String
        // A stored gaid is reused so the device code stays the same across launches; only the
        // first run fetches one.
        if (!TextUtils.isEmpty(savedGaid)) {
            ContextProvider.get().gaid = savedGaid
            LogHelper.i("DelegateSdk get gaid from sp: $savedGaid")
            DeviceUtil.loadDeviceCode(savedGaid)
        } else {
            // Whatever fetchGaid returns, real or a random fallback, is stored, so later launches
            // keep using that same value.
            val gaid = fetchGaid()
            activity.getSharedPreferences("bingoSdkSetting", Context.MODE_PRIVATE)
                .edit()
                .putString("gaid", gaid)
                .apply()
            ContextProvider.get().gaid = gaid
            LogHelper.i("Gaid获取结束,开始生成新设备码")
            DeviceUtil.loadDeviceCode(gaid)
        }
        // Launched as its own coroutine so ad setup does not hold up the update check in initSdk.
        mainScope.launch {
            RewardedAdManager.init(activity)
        }
    }

    /**
     * 获取 gaid，超时或失败时使用 UUID 生成
     */
    private suspend fun fetchGaid(): String {
        // Waits at most 1000 ms, since withTimeoutOrNull yields null on timeout; a null or empty
        // result falls back to a hash of a random UUID.
        val startTime = System.currentTimeMillis()
        val result = withTimeoutOrNull(1000L) {
            GAIDHelper.getGaid(ContextProvider.context)
        }
        LogHelper.i("GAIDHelper result: $result, 耗时: ${System.currentTimeMillis() - startTime}ms")
        if (!TextUtils.isEmpty(result)) {
            // result is non-null here because TextUtils.isEmpty treats null as empty, so orBlank
            // only converts the nullable type.
            return result.orBlank()
        }
        val randomGaid = HashUtil.hash(UUID.randomUUID().toString())
        LogHelper.i("GAID获取失败,使用UUID生成随机gaid: $randomGaid")
        return randomGaid
    }

    /**
     * An empty versionDesc is treated as no update and goes straight to loading the config.
     */
    private fun showUpdateDialog(activity: AppCompatActivity, model: UpdateModel) {
        val title = activity.getString(R.string.text_bingo_game_update_title)
        val confirmText = activity.getString(R.string.text_bingo_open_play_store)
        if (TextUtils.isEmpty(model.versionDesc)) {
            mainScope.launch {
                loadGameConfig(activity)
            }
            return
        }
        // A missing forceUpdate counts as optional. A forced update gives a dialog that cannot be
        // cancelled, and its confirm opens the store without loading the config, so startup stops
        // there.
        val forceUpdate = model.forceUpdate ?: false
        DialogHelper.showAlert(
            message = model.versionDesc.orBlank(),
            title = title,
            confirmText = confirmText,
            cancelable = !forceUpdate,
            showCancel = !forceUpdate,
            activity = activity,
            autoDismiss = true,
            onCancel = {
                mainScope.launch {
                    loadGameConfig(activity)
                }
            },
            onConfirm = {
                DeviceUtil.openGooglePlayForUpdate(activity) { msg ->
                    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
                }
                // 非强制更新时继续加载配置
                if (!forceUpdate) {
                    mainScope.launch {
                        loadGameConfig(activity)
                    }
                }
            }
        )
    }

    /**
     * Only Success and Failure are handled; a Special result leaves configLoaded as it was and
     * shows nothing.
     */
    private suspend fun loadGameConfig(activity: AppCompatActivity) {
        val result = withContext(Dispatchers.IO) {
            repository.loadGameConfig(activity)
        }
        if (result is ApiResult.Success) {
            val model = result.data
            LogHelper.i("Load game config success: $model")
            configLoaded = true
            // Stored before initBilling so that recharge can later read googleProductIds from
            // ContextProvider.
            ContextProvider.get().gameModel = model
            // Each successful load creates a new BillingClientWrapper with its own collectors and
            // replaces the previous reference.
            initBilling(activity, model)
            initRewardAd(activity)
            eventRouter.initWithActivity(activity)
            PostConfigTask().run()
            LogHelper.i("should auto login: ${initOptions?.autoLogin == true}")
            // Auto login starts only after the config succeeds, so compositeDelegate must be
            // assigned by this point.
            if (initOptions?.autoLogin == true) {
                compositeDelegate.getUserDelegate().autoLogin(activity)
            }
        }
        if (result is ApiResult.Failure) {
            val msg = result.msg
            LogHelper.i("Load game config failed,code: ${result.code} , msg: $msg")
            val message = activity.getString(R.string.text_bingo_sdk_init_failed, msg)
            configLoaded = false
            val retryText = activity.getString(R.string.text_bingo_retry)
            // The dialog offers only a retry, which runs this method again in a new coroutine; the
            // number of retries is not limited.
            DialogHelper.showAlert(
                message = message,
                confirmText = retryText,
                activity = activity,
                onConfirm = {
                    mainScope.launch {
                        loadGameConfig(activity)
                    }
                }
            )
        }
    }

    private fun initRewardAd(activity: Activity) {
        // Runs on a new IO scope, not on mainScope, so ad loading happens off the main thread.
        CoroutineScope(Dispatchers.IO).launch {
            RewardedAdManager.loadRewardAd(activity)
        }
    }

    private fun initDatabase(application: Application) {
        // The database is stored in ContextProvider for other components; AppDataBase.migration is
        // applied when an older schema is opened.
        val database = Room.databaseBuilder(application, AppDataBase::class.java, "bg_game_db")
            .addMigrations(AppDataBase.migration)
            .build()
        ContextProvider.get().database = database
    }

    private fun initHook(application: Application) {}

    // ----------------- 事件上报 -----------------

    private fun reportRecharge(order: PayOrder, productDetails: ProductDetails) {
        val oneTimeOffer = productDetails.oneTimePurchaseOfferDetails
        // Converts micros to currency units: 4990000 micros gives 4.99; a missing one-time offer
        // reports 0.0 with an empty currency code.
        val priceValue = (oneTimeOffer?.priceAmountMicros ?: 0) / 1_000_000.0
        val currencyCode = oneTimeOffer?.priceCurrencyCode ?: ""
        rechargeOptions?.let {
            eventRouter.reportRecharge(
                rechargeOptions = it,
                order = order,
                price = priceValue,
                currency = currencyCode
            )
        } ?: run {
            LogHelper.i("CurrentRechargeOptions is null")
        }
    }

    /**
     * 日志事件，用于上报支付信息
     */
    private fun logPurchase(order: PayOrder, productDetails: ProductDetails) {
        // Uses the same price conversion as reportRecharge but runs only after a confirmed server
        // result in queryPayResult, and stays silent while rechargeOptions is null.
        LogHelper.i("Do log purchase:${order.productId}")
        val oneTimeOffer = productDetails.oneTimePurchaseOfferDetails
        val priceValue = (oneTimeOffer?.priceAmountMicros ?: 0) / 1_000_000.0
        val currencyCode = oneTimeOffer?.priceCurrencyCode ?: ""
        rechargeOptions?.let {
            eventRouter.logPurchase(
                rechargeOptions = it,
                order = order,
                price = priceValue,
                currency = currencyCode
            )
        }
    }

    //--------------- 支付 -----------------

    private fun finishPayment(code: Int, msg: String) {
        // Guarded by paying, so only the first finish of a payment reaches the callback and later
        // calls are ignored; callers here pass 0 with the order id on success and 1 on failure.
        if (paying) {
            callback?.onPayFinished(code, msg)
            paying = false
            loadingDialog?.dismiss()
            currentOrder = null
            currentProduct = null
        }
    }

    private fun initBilling(activity: Activity, model: GameModel) {
        // Built on the application context rather than the activity, so the wrapper does not keep
        // the activity.
        billingClientWrapper = BillingClientWrapper(activity.applicationContext)
        mainScope.launch {
            // collectLatest cancels an unfinished handleBillingError when a newer event arrives;
            // only Error events are acted on.
            billingClientWrapper.billingEvents.collectLatest { event ->
                if (event is BillingManager.BillingEvent.Error) {
                    handleBillingError(event)
                }
            }
        }
        mainScope.launch {
            // Connecting runs in a separate coroutine, so it starts alongside the event collector
            // above instead of after it.
            val result = billingClientWrapper.connect()
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                LogHelper.i("Billing client connected")
            }
        }
    }

    private suspend fun queryProducts(productIds: List<String>): List<ProductDetails> {
        LogHelper.i("Query all product details: $productIds")
        return billingClientWrapper.queryProductDetails(productIds, BillingManager.ProductType.INAPP)
    }

    /**
     * Builds the user message from the code and appends debugMessage when present, for example
     * "Network error" with "timeout" becomes "Network error (timeout)"; detail adds the source for
     * logs only.
     */
    private suspend fun handleBillingError(error: BillingManager.BillingEvent.Error) {
        var message = ErrorMessageHelper.getMessage(error.code)
        if (!TextUtils.isEmpty(error.debugMessage)) {
            message = "$message (${error.debugMessage})"
        }
        val detail = "$message (来源: ${error.source}, 详情: ${error.debugMessage})"
        when (error.code) {
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
                LogHelper.i("服务断开连接，正在重试: $detail")
                // Reconnects without finishing the payment while the budget lasts; with 3 left,
                // the first three disconnects reconnect and the fourth ends the payment with code
                // 1.
                if (retryCount <= 0) {
                    LogHelper.i("服务连接重试次数已用完")
                    finishPayment(1, message)
                } else {
                    billingClientWrapper.connect()
                    retryCount--
                }
            }
            // This code is logged without calling finishPayment.
            BillingClient.BillingResponseCode.DEVELOPER_ERROR -> {
                LogHelper.i("Developer error, 状态码: 5")
                return
            }
            else -> {
                LogHelper.i("未处理错误: $detail")
                // Every other code, including a user cancel, ends the payment with code 1 and the
                // built message.
                finishPayment(1, message)
            }
        }
    }

    private fun showPayResultDialog(
        activity: AppCompatActivity,
        code: Int,
        msg: String,
        order: PayOrder,
        purchase: Purchase
    ) {
        // The first action re-verifies the same purchase with the server, the second finishes as
        // user-cancelled, and the third opens customer service without finishing the payment.
        DialogHelper.showPayResultDialog(
            activity,
            code,
            msg,
            order.orderId,
            { queryPayResult(purchase) },
            { finishPayment(1, activity.getString(R.string.text_bingo_pay_user_cancelled)) },
            { openCustomerService(activity) }
        )
    }

    private fun openCustomerService(activity: AppCompatActivity) {
        // Needs customerUrl from the loaded game model; the page is opened with the request params
        // plus the session token, passed as a string.
        val customerUrl = ContextProvider.get().gameModel?.customerUrl ?: ""
        if (TextUtils.isEmpty(customerUrl)) {
            Toast.makeText(activity, R.string.text_bingo_no_customer_service, Toast.LENGTH_SHORT).show()
            return
        }
        val token = ContextProvider.get().token
        val params = RequestHelper.buildParams(activity, true, true)
        params.put("token", token)
        WebHelper.open(activity, customerUrl, params.toString(), 1)
    }

    fun getBillingClient(): BillingManager? {
        // Null until the first successful config load creates the wrapper.
        if (!::billingClientWrapper.isInitialized) {
            return null
        }
        return billingClientWrapper
    }

    fun queryPayResult(purchase: Purchase) {
        // Uses the activity held in ContextProvider, which may already be gone by the time the
        // purchase result comes back.
        val activity = ContextProvider.get().currentActivity.get()
        if (activity == null) {
            LogHelper.i("当前上下文为空,无法查询支付结果")
            finishPayment(1, ContextProvider.context.getString(R.string.text_bingo_current_context_null))
            return
        }
        mainScope.launch {
            // Depends on recharge having set currentOrder and on no earlier finishPayment having
            // cleared it.
            val order = currentOrder
            if (order == null) {
                LogHelper.i("当前订单为空,无法查询支付结果")
                finishPayment(1, "订单数据异常")
                return@launch
            }
            loadingDialog = DialogHelper.showProgressDialog(
                message = activity.getString(R.string.text_bingo_processing),
                activity = activity
            )
            when (val result = withContext(Dispatchers.IO) {
                accountApi.queryPayResult(activity, purchase, order)
            }) {
                is ApiResult.Success -> {
                    val payResult = result.data
                    LogHelper.i("查询支付结果成功: $payResult")
                    // Only a successful payResult logs the purchase and finishes with code 0 and
                    // the order id; otherwise the dialog is just dismissed.
                    if (payResult.isSuccess) {
                        currentProduct?.let { logPurchase(order, it) }
                        finishPayment(0, order.orderId)
                    }
                    loadingDialog?.dismiss()
                }
                is ApiResult.Failure -> {
                    LogHelper.i("查询支付结果失败: ${result.msg}")
                    // On failure the payment stays open and the result dialog decides whether to
                    // retry, cancel or contact support.
                    showPayResultDialog(activity, result.code, result.msg, order, purchase)
                    loadingDialog?.dismiss()
                }
                is ApiResult.Special -> {
                    LogHelper.i("特殊状态码处理: ${result.code}, ${result.msg}")
                    loadingDialog?.dismiss()
                }
            }
        }
    }
}
