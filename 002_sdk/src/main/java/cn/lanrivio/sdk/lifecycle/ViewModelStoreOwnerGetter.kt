/*
 * Casts the producer's result to ViewModelStoreOwner; a null or other result throws at the cast.
 */
package cn.lanrivio.sdk.lifecycle

import androidx.lifecycle.ViewModelStoreOwner

class ViewModelStoreOwnerGetter(
    private val ownerProducer: Function0<Any?>
) : Function0<ViewModelStoreOwner> {
    override fun invoke(): ViewModelStoreOwner {
        return ownerProducer.invoke() as ViewModelStoreOwner
    }
}
