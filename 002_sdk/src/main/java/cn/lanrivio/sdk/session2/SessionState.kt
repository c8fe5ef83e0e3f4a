/*
 * Mutable per-session state: tokens, user, game, language, a main-thread coroutine scope, unread
 * counters, device data and screen orientation. ContextProvider holds one instance, and its reset
 * swaps that instance for a new one from create(). The orientation enum is the single source for
 * orientation: activityOrientation turns it into an ActivityInfo request constant, and
 * orientationValue turns it into a Configuration constant. Only orientationValue uses
 * fallbackOrientation. activityRef is weak, so the state does not keep a screen alive, and only
 * setActivity can change it.
 */
package cn.lanrivio.sdk.session2

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import androidx.fragment.app.FragmentActivity
import cn.lanrivio.sdk.ads.ExpiryTracker
import cn.lanrivio.sdk.bean.RoleEventOptions
import cn.lanrivio.sdk.bean.ScreenOrientation
import cn.lanrivio.sdk.db.AppDataBase
import cn.lanrivio.sdk.dialog.FloatingViewState
import cn.lanrivio.sdk.login_viewmodel.LogViewModel
import cn.lanrivio.sdk.model.GameModel
import cn.lanrivio.sdk.model.UserModel
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

class SessionState {
    /**
     * 数据库
     */
    var database: AppDataBase? = null
    var signSha1: String = ""
    /**
     * 用户信息
     */
    var user: UserModel? = null
    /**
     * 短参数
     */
    var accessToken: String = ""
    /**
     * 长参数
     */
    var sessionKey: String = ""

    /**
     * 语言
     */
    var language: Pair<String, String?> = "zh" to "TW"
    /**
     * 协程作用域
     */
    val scope: CoroutineScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * 全局事件
     */
    lateinit var globalViewModel: LogViewModel

    /**
     * 是否激活状态
     */
    var isActive: Boolean = false

    /**
     * 游戏信息
     */
    var game: GameModel? = null
    /**
     * 当前登录产品的第几个账号
     */
    var index: Int = 0
    /**
     * 最大登录产品个数
     */
    var count: Int = 0
    var floatingState: FloatingViewState = FloatingViewState()

    /**
     * Empty when no game is set or when the game has no float window list.
     */
    val floatWindows
        get() = game?.floatWindowsList ?: emptyList()
    /**
     * 角色事件数据
     */
    val events: MutableList<Any> = mutableListOf()
    var roleEventOptions: RoleEventOptions? = null
    /**
     * Starts out empty, and get() can return null at any time once the activity has been
     * collected, so callers must handle null.
     */
    var activityRef: WeakReference<FragmentActivity> = WeakReference(null)
        private set

    /**
     * 当前页面
     */
    fun setActivity(activity: FragmentActivity) {
        // A finishing or destroyed activity is never stored, so a screen that is closing cannot
        // become the target for dialogs.
        if (activityRef.get() == activity || activity.isFinishing || activity.isDestroyed) return
        activityRef = WeakReference(activity)
    }

    /**
     * 是否处于锁定状态
     */
    /** Google advertising id, and the device code sent with every request. */
    var gaid: String = ""
    var deviceCode: String = ""

    /** The emulator check's verdict and what it found, sent as simulator / emuParam. */
    var emulator: Boolean = false
    var emulatorDetail: String = ""

    var loginState: Int = 0

    /** True while the force-offline dialog is on screen, so a second one is not opened. */
    var forceOffline: Boolean = false

    /** Keys of the periodic jobs that run (heartbeat, unread counts, log reports ...). */
    val scheduledTasks: MutableSet<String> = mutableSetOf()

    var floatingUnreadCount: Int = 0
    var customerServiceUnreadCount: Int = 0
    var unreadMsgCount: Int = 0
    var unreadNoticeCount: Int = 0

    /** The current Configuration.orientation of the game's screen. */
    var screenOrientation: Int = Configuration.ORIENTATION_UNDEFINED

    var isLocked:Boolean = false
    var isFlagged: Boolean = false
    var lastError:String = ""
    val expiryTracker: ExpiryTracker = ExpiryTracker()
    /**
     * 屏幕方向统一管理
     */
    var orientation: ScreenOrientation = ScreenOrientation.UNDEFINED
    // 仅UNDEFINED时使用
    var fallbackOrientation: Int = Configuration.ORIENTATION_LANDSCAPE

    /**
     * 对外使用的方向状态检测
     */
    val isOrientationDefined: Boolean
        get() = orientation != ScreenOrientation.UNDEFINED
    /**
     * 根据orientation动态计算Activity方向常量
     */
    val activityOrientation: Int
        get() = when (orientation) {
            ScreenOrientation.PORTRAIT -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            // SENSOR_LANDSCAPE accepts both landscape directions, whereas portrait is fixed to one
            // direction; UNDEFINED leaves the choice to the user's setting.
            ScreenOrientation.LANDSCAPE -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            ScreenOrientation.UNDEFINED -> ActivityInfo.SCREEN_ORIENTATION_USER
        }
    /**
     * 获取屏幕方向值
     */
    val orientationValue: Int
        get() = when (orientation) {
            ScreenOrientation.PORTRAIT -> Configuration.ORIENTATION_PORTRAIT
            ScreenOrientation.LANDSCAPE -> Configuration.ORIENTATION_LANDSCAPE
            // For example, with UNDEFINED and the default fallback this gives
            // ORIENTATION_LANDSCAPE, while activityOrientation gives SCREEN_ORIENTATION_USER for
            // the same state.
            ScreenOrientation.UNDEFINED -> fallbackOrientation
        }
    companion object {
        /**
         * Each call builds a new state with default fields and its own new coroutine scope.
         */
        fun create() = SessionState()
    }
}
