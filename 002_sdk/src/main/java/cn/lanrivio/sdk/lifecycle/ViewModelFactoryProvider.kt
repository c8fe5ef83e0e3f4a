/*
 * Supplies the ViewModelProvider.Factory for creating ViewModels, preferring the owner's default
 * factory over the fragment's own.
 */
package cn.lanrivio.sdk.lifecycle

import androidx.fragment.app.Fragment
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner

class ViewModelFactoryProvider(
    private val fragment: Fragment,
    private val owner: Lazy<ViewModelStoreOwner>
) : () -> ViewModelProvider.Factory {

    fun getFactory(): ViewModelProvider.Factory {
        // The lazy owner is resolved here; an owner without a default factory falls back to the
        // fragment's factory.
        val factory = owner.value as? HasDefaultViewModelProviderFactory
        return factory?.defaultViewModelProviderFactory
            ?: fragment.defaultViewModelProviderFactory
    }

    override fun invoke(): ViewModelProvider.Factory {
        return getFactory()
    }
}
