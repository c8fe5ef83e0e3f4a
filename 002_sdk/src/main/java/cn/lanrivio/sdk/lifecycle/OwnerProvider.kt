/*
 * Calls the given function on each use and casts its result to ViewModelStoreOwner; any other
 * result, null included, throws.
 */
package cn.lanrivio.sdk.lifecycle

import androidx.lifecycle.ViewModelStoreOwner

class OwnerProvider(
    private val provider: () -> Any?
) : () -> ViewModelStoreOwner {

    fun getOwner(): ViewModelStoreOwner {
        return provider() as ViewModelStoreOwner
    }

    override fun invoke(): ViewModelStoreOwner {
        return getOwner()
    }
}
