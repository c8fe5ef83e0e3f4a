/*
 * Wraps one fixed Fragment as a zero-argument function, so each call returns that same instance.
 */
package cn.lanrivio.sdk.lifecycle

import androidx.fragment.app.Fragment

class FragmentProvider(
    private val fragment: Fragment
) : () -> Fragment {

    fun getFragment(): Fragment {
        return fragment
    }

    override fun invoke(): Fragment {
        return getFragment()
    }
}
