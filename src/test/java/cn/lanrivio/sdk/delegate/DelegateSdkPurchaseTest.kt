package cn.lanrivio.sdk.delegate

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Binder
import android.os.Parcel
import android.view.View
import cn.lanrivio.sdk.BingoSdkCore
import cn.lanrivio.sdk.R
import cn.lanrivio.sdk.TestHost
import cn.lanrivio.sdk.activity.BingoSupportActivity
import cn.lanrivio.sdk.billing.BillingClientWrapper
import cn.lanrivio.sdk.dialog.DialogController
import cn.lanrivio.sdk.example.ExampleGameActivity
import cn.lanrivio.sdk.payment.PaymentSession
import cn.lanrivio.sdk.standin.SdkServerStandIn
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DelegateSdkPurchaseTest {
    private val server = SdkServerStandIn().start()
    private val storeAnswers = CountDownLatch(1)

    @After
    fun tearDown() {
        storeAnswers.countDown()
        DialogController.instance.clearAll()
        server.shutdown()
    }

    /**
     * The Play Store is installed but its billing service never answers while the test runs, so the billing
     * library stays connecting (as on a device while the store works) instead of reporting "disconnected".
     */
    private fun installSilentStore() {
        val app = RuntimeEnvironment.getApplication()
        val component = ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService")
        val bind = Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage(component.packageName)
        shadowOf(app.packageManager).addResolveInfoForIntent(bind, ResolveInfo().apply {
            serviceInfo = ServiceInfo().apply { packageName = component.packageName; name = component.className }
        })
        shadowOf(app).setComponentNameAndServiceForBindService(component, object : Binder() {
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int) =
                storeAnswers.await(60, TimeUnit.SECONDS).let { false }
        })
    }

    @Test
    fun purchaseFromTheStoreIsVerifiedWithTheServerRetriedOnceAndReportedPaid() {
        TestHost.startSdk(server.url)
        installSilentStore()
        val game = Robolectric.buildActivity(ExampleGameActivity::class.java)
        TestHost.startGameAndLogIn(game)

        game.get().recharge()
        val sdk = BingoSdkCore.getSdkDelegate()
        val session = DelegateSdk::class.java.getDeclaredField("payState").apply { isAccessible = true }.get(sdk) as PaymentSession
        TestHost.waitFor("the server's order") { session.payOrder != null }
        // The player pays in the store, which hands the purchase to the billing listener.
        val purchase = Purchase("""{"orderId":"GPA.7","productId":"${SdkServerStandIn.PRODUCT_ID}","purchaseState":0,"purchaseToken":"tok-7"}""", "sig")
        val ok = BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build()
        // The server cannot confirm it at first: the pay-query dialog offers a retry, which asks again.
        server.replyNextOn("/api/v1/pay/app/google/verifyPurchase", """{"code":500,"msg":"busy","data":null}""")
        (sdk.getBillingListener() as BillingClientWrapper).handlePurchases(ok, listOf(purchase))
        TestHost.waitFor("the pay-query dialog") {
            DialogController.instance.getShowingDialog()?.getWindow()?.decorView?.findViewById<View>(R.id.bingo_btn_retry) != null
        }
        // The player asks customer service first: its page comes over the game, then gives way to it again.
        val payQuery = DialogController.instance.getShowingDialog()!!
        payQuery.getView(R.id.tv_contact_service).performClick()
        game.pause()
        val page = Robolectric.buildActivity(BingoSupportActivity::class.java, shadowOf(game.get()).nextStartedActivity).setup()
        page.get().finish()
        page.pause()
        game.resume()
        page.stop().destroy()
        // The dialog is still there, unanswered, and its retry verifies again.
        assertSame(payQuery, DialogController.instance.getShowingDialog())
        assertTrue(payQuery.isShowing)
        payQuery.getView(R.id.bingo_btn_retry).performClick()

        TestHost.waitFor("onPayFinished") { game.get().received.any { it.startsWith("onPayFinished") } }
        assertEquals("onPayFinished(code=0, result=${SdkServerStandIn.ORDER_NUMBER})", game.get().received.last())
        game.pause().stop().destroy()
    }
}
