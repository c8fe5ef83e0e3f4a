/*
 * Checks that two LoadingIndicatorViews on the default indicator keep their own indicator state.
 * The large view is laid out last, so the small view's indicator must still call back to the small
 * view and stay 40 wide.
 */
package cn.lanrivio.sdk.view

import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoadingIndicatorViewTest {
    @Test
    fun twoViewsOnTheDefaultIndicatorEachDrawTheirOwn() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val small = LoadingIndicatorView(activity)
        val large = LoadingIndicatorView(activity)
        small.layout(0, 0, 40, 40)
        large.layout(0, 0, 100, 100)
        // the small view is the one redrawn for its indicator, sized to it
        assertSame(small, small.getIndicator()!!.callback)
        assertEquals(40, small.getIndicator()!!.getBoundsWidth())
    }
}
