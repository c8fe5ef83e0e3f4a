/*
 * Maps Play Billing response codes to the user-facing texts in the app's resources; a code without
 * a text of its own falls back to a generic line that carries the number.
 */
package cn.lanrivio.sdk.ads

import com.android.billingclient.api.BillingClient.BillingResponseCode
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BillingErrorMessagesTest {
    @Test
    fun textPerResponseCode() {
        val ctx = RuntimeEnvironment.getApplication()
        fun text(code: Int) = BillingErrorMessages.getBillingErrorMessage(ctx, code)
        assertEquals("Payment cancelled", text(BillingResponseCode.USER_CANCELED))
        assertEquals("This item is not available", text(BillingResponseCode.ITEM_UNAVAILABLE))
        assertEquals("Network error during payment", text(BillingResponseCode.NETWORK_ERROR))
        assertEquals("You already own this item", text(BillingResponseCode.ITEM_ALREADY_OWNED))
        // DEVELOPER_ERROR is code 5 in the billing library and has no text of its own, so it gets
        // the generic form with 5 in it.
        assertEquals("Payment error (code 5)", text(BillingResponseCode.DEVELOPER_ERROR))
    }
}
