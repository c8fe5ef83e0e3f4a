/*
 * Drives GoogleBillingManager's purchase listener by hand. The test builds BillingResults and
 * Purchases, feeds them to the BillingClientWrapper that the manager exposes, and checks what
 * reaches its BillingCallback. A successful purchase comes through onPurchased, and a user cancel
 * comes through onError with the billing code and its text.
 */
package cn.lanrivio.sdk.billing

import android.os.Looper
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GoogleBillingManagerTest {
    @Test
    fun purchaseHandedToTheListenerReachesTheCallback() {
        // Under Robolectric no store answers: the test plays the store and hands its Purchase in.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        val seen = mutableListOf<String>()
        val manager = GoogleBillingManager(RuntimeEnvironment.getApplication(), scope, object : GoogleBillingManager.BillingCallback {
            override fun onPurchased(purchase: Purchase) { seen += "purchased ${purchase.orderId}" }
            override fun onError(errorCode: Int, errorMessage: String) { seen += "error $errorCode $errorMessage" }
            override fun onReady() {}
        })
        val wrapper = manager.getBillingListener() as BillingClientWrapper
        val ok = BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build()
        // Purchase parses this JSON, so orderId comes from its "orderId" field, and "sig" is the
        // signature.
        val purchase = Purchase("""{"orderId":"GPA.1","productId":"gem_1","purchaseState":0,"purchaseToken":"t"}""", "sig")
        wrapper.handlePurchases(ok, listOf(purchase))
        shadowOf(Looper.getMainLooper()).idle()
        val canceled = BillingResult.newBuilder().setResponseCode(BillingResponseCode.USER_CANCELED).build()
        wrapper.handlePurchases(canceled, null)
        shadowOf(Looper.getMainLooper()).idle()
        // The scope is cancelled so none of its coroutines outlive the test.
        scope.cancel()
        // USER_CANCELED is code 1, and "Payment cancelled" is the same text BillingErrorMessages
        // gives for that code.
        assertEquals(listOf("purchased GPA.1", "error 1 Payment cancelled"), seen)
    }
}
