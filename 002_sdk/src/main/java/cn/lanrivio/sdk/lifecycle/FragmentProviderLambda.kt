/*
 * Wraps one fragment as a provider function that always returns that same instance.
 */
package cn.lanrivio.sdk.lifecycle

import androidx.fragment.app.Fragment

/**
 * 将 fragment 包装为 () -> Fragment。
 */
class FragmentProviderLambda(
    private val fragment: Fragment
) : () -> Fragment {
    override operator fun invoke(): Fragment = fragment
}
