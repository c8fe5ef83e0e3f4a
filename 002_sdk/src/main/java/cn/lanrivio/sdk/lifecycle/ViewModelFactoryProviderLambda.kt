/*
 * Picks the ViewModelProvider.Factory for a lazily resolved owner, with the fragment as a fallback
 * source.
 */
package cn.lanrivio.sdk.lifecycle

import androidx.fragment.app.Fragment
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import kotlin.Lazy

/**
 * 优先使用 owner 的默认工厂，否则使用 fragment 的默认工厂。
 */
class ViewModelFactoryProviderLambda(
    private val fragment: Fragment,
    private val owner: Lazy<ViewModelStoreOwner>
) : () -> ViewModelProvider.Factory {
    override operator fun invoke(): ViewModelProvider.Factory {
        // Reading owner.value forces the Lazy; the fragment's factory is used only when the owner
        // does not implement HasDefaultViewModelProviderFactory.
        return (owner.value as? HasDefaultViewModelProviderFactory)?.defaultViewModelProviderFactory
            ?: fragment.defaultViewModelProviderFactory
    }
}
