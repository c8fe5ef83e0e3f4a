/*
 * Wraps an Android Dialog whose window size comes from ScreenRatio values. The constructor removes
 * the title, clears the background and lets the window extend under the system bars. Callers then
 * chain setContentLayout, the view setters and updateLayout. updateLayout reads the real screen
 * size and orientation, derives width and height, and applies them to the window;
 * refreshOrientation reruns it after a rotation. Dismissal fans out to every lambda added with
 * addDismissListener.
 */
package cn.lanrivio.sdk.dialog2

import cn.lanrivio.sdk.dialog.ScreenRatio
import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import cn.lanrivio.sdk.session2.ContextProvider
import cn.lanrivio.sdk.util.DeviceUtil
import cn.lanrivio.sdk.util.LogHelper
import kotlin.math.min

class CustomDialog(
    private val activity: Activity,
    private val screenRatio: ScreenRatio,
    theme: Int = 0
) : Dialog(activity, theme) {
    /**
     * Cache of id to view, filled by getView and never cleared, so views found before a second
     * setContentLayout call stay cached.
     */
    private val views = mutableMapOf<Int, View>()
    private val dismissListeners = mutableListOf<() -> Unit>()
    private val pendingListeners = mutableListOf<() -> Unit>()
    private var tag: String = ""

    companion object {
        private fun notifyDismiss(dialog: CustomDialog, di: DialogInterface) {
            dialog.notifyDismiss(di)
        }
    }

    init {
        // The platform dismiss listener runs each lambda from addDismissListener in the order they
        // were added.
        super.setOnDismissListener { di -> notifyDismiss(this, di) }
        // The SDK's layout is the whole dialog: no (empty) title bar above it.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setCancelable(true)
        // Back press still closes the dialog, but taps on the area around it do not.
        setCanceledOnTouchOutside(false)
        initWindowFlags()
    }

    private fun initWindowFlags() {

        window?.apply {
            // These flags let the window extend under the status and navigation bars instead of
            // being inset by them.
            setFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
            )
            setFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
            )
            setFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
            )
        }
    }

    private fun isRatioInvalid(isLandscape: Boolean): Boolean {
        return if (isLandscape) {
            screenRatio.landscapePrimaryRatio < 0 || screenRatio.landscapeSecondaryRatio < 0
        } else {
            screenRatio.portraitPrimaryRatio < 0 || screenRatio.portraitSecondaryRatio < 0
        }
    }

    private fun calculateDialogDimensions(screenRatio: ScreenRatio): Pair<Int, Int> {
        val rawScreenSize = DeviceUtil.getRealScreenSize(activity)
        val screenWidth = rawScreenSize.first
        val screenHeight = rawScreenSize.second
        val isLandscape = DeviceUtil.isLandScape(activity.resources.configuration.orientation)
        LogHelper.i("SimpleDialog get dialog size: isLandscape:$isLandscape , screenRatio: $screenRatio")
        // -2 equals ViewGroup.LayoutParams.WRAP_CONTENT, so a negative ratio for the current
        // orientation leaves the window sized to its content.
        if (isRatioInvalid(isLandscape)) {
            return -2 to -2
        }

        // Both orientations scale from the shorter screen side. On a 1080x2340 portrait screen,
        // primary 0.8 and secondary 0.5 give width 864 and height 432; in landscape, primary 0.8
        // and secondary 1.5 give height 864 and width 1296.
        val smallerScreenDimension = min(screenWidth, screenHeight)
        return if (isLandscape) {
            val primaryRatio = (smallerScreenDimension * screenRatio.landscapePrimaryRatio).toInt()
            (primaryRatio * screenRatio.landscapeSecondaryRatio).toInt() to primaryRatio
        } else {
            val primaryRatio = (smallerScreenDimension * screenRatio.portraitPrimaryRatio).toInt()
            primaryRatio to (primaryRatio * screenRatio.portraitSecondaryRatio).toInt()
        }
    }

    fun setTag(tag: String) {
        this.tag = tag
    }

    fun dialogId(): String = tag

    fun hostActivity(): Activity = activity

    fun addDismissListener(listener: () -> Unit): CustomDialog {
        dismissListeners += listener
        return this
    }

    fun addPendingListener(listener: () -> Unit): CustomDialog {
        pendingListeners += listener
        return this
    }

    fun setContentLayout(layoutId: Int): CustomDialog {
        setContentView(layoutInflater.inflate(layoutId, null))
        return this
    }

    /**
     * Looks up the view on first use and caches it, so setContentLayout must be called first;
     * throws IllegalArgumentException if no view has that id.
     */
    fun getView(id: Int): View {
        return views.getOrPut(id) { findViewById(id) ?: throw IllegalArgumentException("View with ID $id not found") }
    }

    fun setClickListener(id: Int, onClick: (View) -> Unit): CustomDialog {
        getView(id).setOnClickListener { 
            onClick(it)
        }
        return this
    }

    fun setText(id: Int, text: String): CustomDialog {
        // Throws ClassCastException if the id belongs to a view that is not a TextView.
        getView(id).let { view ->
            (view as android.widget.TextView).text = text
        }
        return this
    }

    fun setVisibility(id: Int, visibility: Int): CustomDialog {
        getView(id).visibility = visibility
        return this
    }

    fun updateLayout(): CustomDialog {
        val (dialogWidth, dialogHeight) = calculateDialogDimensions(screenRatio)
        LogHelper.i("SimpleDialog setLayout: dialog size: ($dialogWidth, $dialogHeight)")
        window?.setLayout(dialogWidth, dialogHeight)
        return this
    }

    /**
     * 通知所有 dismiss 监听器
     */
    private fun notifyDismiss(di: DialogInterface) {
        dismissListeners.forEach { it.invoke() }
    }

    /**
     * 供外部调用，处理横竖屏切换
     */
    fun refreshOrientation() {
        LogHelper.i("SimpleDialog updateScreenOrientation")
        updateLayout()
    }
}
