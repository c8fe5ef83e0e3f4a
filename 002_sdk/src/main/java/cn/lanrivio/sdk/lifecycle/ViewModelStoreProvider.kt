/*
 * Returns the ViewModelStore of the lazily supplied owner, reading owner.value, and so resolving
 * the owner, on each call.
 */
package cn.lanrivio.sdk.lifecycle

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

class ViewModelStoreProvider(
    private val owner: Lazy<ViewModelStoreOwner>
) : () -> ViewModelStore {

    fun getStore(): ViewModelStore {
        return owner.value.viewModelStore
    }

    override fun invoke(): ViewModelStore {
        return getStore()
    }
}
