/*
 * The login screen job: a typed password logs in through the stand-in server (salt, then
 * login) and reports code 0; closing the screen without a login reports the cancel code 1.
 */
package cn.lanrivio.sdk.bind

import android.widget.EditText
import androidx.fragment.app.FragmentActivity
import cn.lanrivio.sdk.R
import cn.lanrivio.sdk.TestHost
import cn.lanrivio.sdk.session2.ContextProvider
import cn.lanrivio.sdk.standin.SdkServerStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainLoginFragmentTest {
    private val server = SdkServerStandIn().start()
    private val logins = mutableListOf<Pair<Int, String>>()
    private lateinit var activity: FragmentActivity

    @Before
    fun setUp() {
        TestHost.startSdk(server.url)
        TestHost.recordLogins(logins)
        activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction()
            .add(android.R.id.content, MainLoginFragment.newInstance(null))
            .commitNow()
    }

    @After
    fun tearDown() {
        ContextProvider.callback = null
        ContextProvider.channelParam.extraMap.clear()
        server.shutdown()
    }

    @Test
    fun passwordLoginReportsTheUserAndClosingWithoutLoginReportsCancel() {
        activity.findViewById<EditText>(R.id.bingo_et_account).setText(SdkServerStandIn.USER_NAME)
        activity.findViewById<EditText>(R.id.bingo_et_password).setText("secret123")
        activity.findViewById<android.view.View>(R.id.bingo_btn_login).performClick()
        // The view model calls the server on the IO dispatcher and posts back to the main looper.
        TestHost.waitFor("onLoginFinished") { logins.isNotEmpty() }

        assertEquals(0, logins.single().first)
        assertTrue(logins.single().second.contains(SdkServerStandIn.USER_NAME))
        // The typed password is hashed with the account's salt before the login request.
        assertTrue(server.takeRequest()!!.path!!.endsWith("/model/user/salt"))
        assertTrue(server.takeRequest()!!.path!!.endsWith("/account/login"))
        assertTrue(activity.isFinishing)

        val second = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        second.supportFragmentManager.beginTransaction()
            .add(android.R.id.content, MainLoginFragment.newInstance(null))
            .commitNow()
        second.findViewById<android.view.View>(R.id.bingo_iv_close).performClick()

        assertEquals(1 to second.getString(R.string.text_bingo_login_cancel), logins.last())
        assertTrue(second.isFinishing)
    }
}
