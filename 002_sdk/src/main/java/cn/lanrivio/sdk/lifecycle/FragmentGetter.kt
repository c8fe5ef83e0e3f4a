/*
 * Returns the fragment it was built with on every call.
 */
package cn.lanrivio.sdk.lifecycle

import androidx.fragment.app.Fragment

class FragmentGetter(
    private val fragment: Fragment
) : Function0<Fragment> {
    override fun invoke(): Fragment {
        return fragment
    }
}
