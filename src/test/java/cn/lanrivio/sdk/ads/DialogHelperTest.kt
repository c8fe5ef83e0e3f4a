/*
 * Exercises DialogHelper's dialogs on a real FragmentActivity and reads each one back through the
 * dialog that DialogController.instance reports as showing. Each test shows a dialog, draws it,
 * taps its buttons through click and checks which callbacks ran, in what order, and whether the
 * dialog stays up. The last two tests check how the controller ties a dialog to its own screen and
 * to the dialog it replaced.
 */
package cn.lanrivio.sdk.ads

import android.os.Looper
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import cn.lanrivio.sdk.R
import cn.lanrivio.sdk.TestHost
import cn.lanrivio.sdk.dialog.DialogController
import cn.lanrivio.sdk.model.UpdateModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import cn.lanrivio.sdk.util.ThrottleUtils
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import cn.lanrivio.sdk.session2.ContextProvider

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DialogHelperTest {
    /**
     * It is built at construction, so each test method gets its own activity.
     */
    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

    @Before
    fun setUp() {
        // Click throttles are process-wide and keyed by name; each test starts with none.
        ThrottleUtils.clearAllThrottleStates()
    }

    // how the showing dialog looks: /tmp/<name>.png
    private fun draw(name: String) = TestHost.drawShowingDialog(name)

    private fun click(id: Int) {
        // The tap goes to whichever dialog the controller holds as showing, and the idle then runs
        // posted dismissals and callbacks before the test checks them.
        DialogController.instance.getShowingDialog()!!.getView(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun exitDialogReportsConfirmOrCloseOnce() {
        val events = mutableListOf<String>()
        DialogHelper.showExitDialog(activity, onDismiss = { events += "stay" }, onButton = { events += "exit" })
        draw("exit_dialog")
        // Confirm fires only onButton, so the dismissal that follows does not add "stay".
        click(R.id.bingo_btn_confirm)
        assertEquals(listOf("exit"), events)

        DialogHelper.showExitDialog(activity, onDismiss = { events += "stay" }, onButton = { events += "exit" })
        // Cancel fires only onDismiss, so each dialog reports exactly one of its two callbacks.
        click(R.id.bingo_btn_cancel)
        assertEquals(listOf("exit", "stay"), events)
    }

    @Test
    fun optionalUpdateContinuesOnceAndForcedUpdateStays() {
        var updates = 0
        var continues = 0
        // The first lambda counts the update action and the second counts going on with the game.
        DialogHelper.showUpdateDialog(activity, UpdateModel(versionDesc = NOTES, forceUpdate = false), { updates++ }, { continues++ })
        draw("update_dialog")
        // the notes' HTML is read once: its line breaks stay
        val notes = DialogController.instance.getShowingDialog()!!.getView(R.id.bingo_tv_msg) as TextView
        assertTrue(notes.text.startsWith("Version 1.1\n- Two new worlds with 40 levels\n"))
        click(R.id.bingo_btn_known)
        // On an optional update, one tap on the known button counts both an update and a continue.
        assertEquals(1 to 1, updates to continues)

        DialogHelper.showUpdateDialog(activity, UpdateModel(versionDesc = "2.0", forceUpdate = true), { updates++ }, { continues++ })
        click(R.id.bingo_btn_known)
        // A forced update counts the update but not a continue, and its dialog stays on screen.
        assertEquals(2 to 1, updates to continues)
        assertTrue(DialogController.instance.getShowingDialog()!!.isShowing)
    }

    @Test
    fun loadingShowsItsTextUntilClosedAndTipsReportTheirButton() {
        val events = mutableListOf<String>()
        // showProgressDialog returns a nullable dialog, and !! fails the test if none was made.
        val loading = DialogHelper.showProgressDialog("Logging in...", activity = activity, onDismiss = { events += "loaded" })!!
        draw("loading_dialog")
        assertEquals("Logging in...", (loading.getView(R.id.bingo_tv_msg) as TextView).text.toString())
        // a cancelable loading dialog goes on back
        loading.onBackPressed()
        assertFalse(loading.isShowing)

        val tips = DialogHelper.showCustomDialog("Bound.\nWelcome back.", title = "Account", button = "Got it", activity = activity,
            onDismiss = { events += "closed" }, onButton = { events += "button" })!!
        draw("tips_dialog")
        assertEquals("Account", (tips.getView(R.id.bingo_tv_title) as TextView).text.toString())
        // plain text (not HTML) shows as it stands
        assertEquals("Bound.\nWelcome back.", (tips.getView(R.id.bingo_tv_msg) as TextView).text.toString())
        assertEquals("Got it", (tips.getView(R.id.bingo_btn_known) as TextView).text.toString())
        click(R.id.bingo_btn_known)
        // The loading dialog's dismissal came first; the tips button then reports its press before
        // the dialog's close.
        assertEquals(listOf("loaded", "button", "closed"), events)
        assertFalse(tips.isShowing)
    }

    @Test
    fun payQueryDialogSendsToCustomerServiceAndRetriesOnce() {
        val events = mutableListOf<String>()
        DialogHelper.showPayQueryDialog(activity, 500, "timeout", "SO1",
            onPositive = { events += "retry" }, onNeutral = { events += "cancel" }, onNegative = { events += "service" })
        val shown = DialogController.instance.getShowingDialog()!!
        draw("pay_query_dialog")
        assertEquals(activity.getString(R.string.text_bingo_pay_order_number, "SO1"), (shown.getView(R.id.tv_order_number) as TextView).text.toString())
        click(R.id.tv_contact_service)
        // Contacting customer service fires onNegative and leaves the dialog up, so retry can
        // still be tapped.
        assertTrue(shown.isShowing)
        click(R.id.bingo_btn_retry)
        // onNeutral is not called on this path.
        assertEquals(listOf("service", "retry"), events)
        assertFalse(shown.isShowing)
    }

    @Test
    fun forceOfflineDialogKeepsTheSessionFlagWhileShown() {
        DialogHelper.showForceOfflineDialog(activity, "signed in elsewhere")
        // The flag is set when the dialog shows and is cleared only after the dismissal has run on
        // the main looper.
        assertTrue(ContextProvider.sessionState.forceOffline)
        DialogHelper.dismissForceOfflineDialogIfShown(activity)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(ContextProvider.sessionState.forceOffline)
    }

    @Test
    fun aDialogShownAgainStaysWhenTheOneItReplacedCloses() {
        DialogHelper.showCustomDialog("Saved.", activity = activity)
        // The second show replaces the first, and the first dialog's closing, run by idle, must
        // not take the new dialog with it.
        val again = DialogHelper.showCustomDialog("Saved again.", activity = activity)!!
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(again.isShowing)
    }

    @Test
    fun eachOfTwoScreensOfOneClassClosesOnlyItsOwnDialogWhenDestroyed() {
        val first = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        val second = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        // Both activities are attached to the controller as separate screens of the same class.
        DialogController.instance.onActivityAttached(first.get())
        DialogController.instance.onActivityAttached(second.get())
        val tips = DialogHelper.showCustomDialog("Bound.", activity = second.get())!!
        first.destroy()
        // Destroying the screen that does not own the dialog leaves it showing; only destroying
        // its own screen closes it.
        assertTrue(tips.isShowing)
        second.destroy()
        assertFalse(tips.isShowing)
    }

    /**
     * The notes mark line breaks with <br>, which the update dialog turns into newlines.
     */
    private companion object {
        // update notes as a game writes them: a few lines
        const val NOTES = "Version 1.1<br>- Two new worlds with 40 levels<br>- Faster loading on older phones<br>" +
            "- Friends list and gifts<br>- Many fixes"
    }
}
