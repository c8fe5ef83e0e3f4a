/*
 * The floating ball job: after a login the game's activity shows the ball; a tap opens the user center with the
 * bind-account entry and the game's float windows; its customer-service window opens that web page with the
 * user's token in the data handed to the page. Dragged, the ball sticks to the nearer edge; dropped on the close
 * area, it hides.
 */
package cn.lanrivio.sdk.floating

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import android.webkit.WebView
import androidx.core.view.children
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import cn.lanrivio.sdk.BingoSdkCore
import cn.lanrivio.sdk.R
import cn.lanrivio.sdk.TestHost
import cn.lanrivio.sdk.activity.BingoSupportActivity
import cn.lanrivio.sdk.activity.BingoSurfaceActivity
import cn.lanrivio.sdk.delegate.LifecycleDelegate
import cn.lanrivio.sdk.dialog.DialogController
import cn.lanrivio.sdk.model.FloatWindowModel
import cn.lanrivio.sdk.model.GameModel
import cn.lanrivio.sdk.model.UserModel
import cn.lanrivio.sdk.session2.ContextProvider
import cn.lanrivio.sdk.ui.WebViewCommunication
import cn.lanrivio.sdk.util.DeviceUtil
import cn.lanrivio.sdk.util.ThrottleUtils
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FloatingViewTest {

    @After
    fun tearDown() {
        DialogController.instance.clearAll()
        ContextProvider.sessionState.user = null
    }

    private fun windowViews(activity: FragmentActivity) =
        Shadow.extract<ShadowWindowManagerImpl>(activity.windowManager).views

    /** The game's activity: no ball before login, the ball after it. */
    private fun gameWithBall(): Pair<FragmentActivity, FloatingView> {
        ThrottleUtils.clearAllThrottleStates()
        ContextProvider.reset() // the ball's place is kept in the session
        ContextProvider.initDefault(RuntimeEnvironment.getApplication())
        val game = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val lifecycle = LifecycleDelegate()
        lifecycle.showFloatView(game)
        assertEquals(0, windowViews(game).count { it is FloatingView })

        ContextProvider.sessionState.accessToken = "t-1001"
        ContextProvider.sessionState.user = UserModel(userName = "guest1001", nickName = "Guest 1001", token = "t", expireTime = Long.MAX_VALUE)
        ContextProvider.sessionState.game = GameModel(
            floatWindowsStatus = 1,
            floatWindowsList = listOf(
                FloatWindowModel("service", 2, "https://cs.example.com/"),
                FloatWindowModel("notice", 3, "https://cs.example.com/notice"),
                FloatWindowModel("events", 4, "https://cs.example.com/events")
            )
        )
        lifecycle.showFloatView(game)
        shadowOf(Looper.getMainLooper()).idle()
        return game to TestHost.ball(game)
    }

    @Test
    fun ballShownAfterLoginOpensTheUserCenterAndItsCustomerServicePage() {
        val (game, ball) = gameWithBall()
        // how the ball looks: /tmp/floating_ball.png
        ball.measure(0, 0)
        ball.layout(0, 0, ball.measuredWidth, ball.measuredHeight)
        val bitmap = Bitmap.createBitmap(ball.measuredWidth, ball.measuredHeight, Bitmap.Config.ARGB_8888)
        ball.draw(Canvas(bitmap))
        File("/tmp/floating_ball.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        ball.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val userCenter = DialogController.instance.getShowingDialog()!!
        TestHost.drawShowingDialog("user_center_dialog")
        val windows = userCenter.getView(R.id.recycler_float_window) as RecyclerView
        // the bind-account entry first (the user has no third-party account bound), then the game's windows,
        // in two rows that show whole in the dialog of a portrait game
        assertEquals(4, windows.childCount)
        assertTrue(windows.children.all { it.bottom <= windows.height })

        windows.measure(0, 0)
        windows.layout(0, 0, 600, 400)
        windows.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.layout_main).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val page = Robolectric.buildActivity(BingoSupportActivity::class.java, shadowOf(game).nextStartedActivity).setup().get()
        val webView = page.findViewById<WebView>(R.id.bingo_webView)
        assertEquals("https://cs.example.com/", shadowOf(webView).lastLoadedUrl)
        // the page asks for its launch data (android.send(15)) and gets the user's token
        (shadowOf(webView).getJavascriptInterface("android") as WebViewCommunication.AndroidJavaScriptInterface).send(15, "")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("\"token\":\"t-1001\""))
    }

    @Test
    fun userCenterChangeAccountLogsOutAndOpensTheLogin() {
        val (game, ball) = gameWithBall()
        ball.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        DialogController.instance.getShowingDialog()!!.getView(R.id.tv_change_account).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(BingoSdkCore.isLogin())
        assertEquals(BingoSurfaceActivity::class.java.name, shadowOf(game).nextStartedActivity.component!!.className)
    }

    private fun touch(view: View, action: Int, x: Float, y: Float) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun ballDraggedSticksToTheNearerEdgeAndDroppedOnTheCloseAreaHides() {
        val (game, ball) = gameWithBall()
        val state = ContextProvider.sessionState.floatingState
        val (screenWidth, screenHeight) = DeviceUtil.getRealScreenSize(game)
        // dragged into the right half and let go: 1.5 s later it slides to the right edge, where its place is kept
        touch(ball, MotionEvent.ACTION_DOWN, 20f, 200f)
        touch(ball, MotionEvent.ACTION_MOVE, screenWidth * 0.7f, 200f)
        assertEquals(screenWidth * 0.7f - 20f, state.x.toFloat(), 1f)
        touch(ball, MotionEvent.ACTION_UP, screenWidth * 0.7f, 200f)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(screenWidth - ball.width, state.x)
        assertEquals(state.x, game.getSharedPreferences("bingoSdkSetting", 0).getInt("floating_view_x", -1))

        // dragged again, the close area shows at the bottom; over it, it says "release", and released there the ball hides
        touch(ball, MotionEvent.ACTION_DOWN, 300f, 200f)
        touch(ball, MotionEvent.ACTION_MOVE, 200f, 200f)
        touch(ball, MotionEvent.ACTION_MOVE, screenWidth / 2f, screenHeight - 60f)
        val closeText = windowViews(game).firstNotNullOf { it.findViewById<TextView>(R.id.tv_close) }
        assertEquals(game.getString(R.string.text_bingo_release_to_close_floating_window), closeText.text.toString())
        touch(ball, MotionEvent.ACTION_UP, screenWidth / 2f, screenHeight - 60f)
        assertEquals(0, windowViews(game).count { it is FloatingView })
        assertTrue(state.isRequireClose)

        // shown again, a short drag let go before it nears the close area leaves it shown
        ball.show(game)
        touch(ball, MotionEvent.ACTION_DOWN, 300f, 200f)
        touch(ball, MotionEvent.ACTION_MOVE, 200f, 200f)
        touch(ball, MotionEvent.ACTION_UP, 200f, 200f)
        assertEquals(1, windowViews(game).count { it is FloatingView })
    }
}
