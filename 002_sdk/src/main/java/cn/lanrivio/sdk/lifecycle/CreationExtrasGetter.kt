/*
 * Returns the producer's CreationExtras when a producer is given, otherwise the lazy owner's
 * default extras.
 */
package cn.lanrivio.sdk.lifecycle

import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras

class CreationExtrasGetter(
    private val extrasProducer: (() -> CreationExtras)?,
    private val viewModelOwner: Lazy<ViewModelStoreOwner>
) : Function0<CreationExtras> {
    override fun invoke(): CreationExtras {
        return extrasProducer?.invoke() ?: run {
            // An owner without a default factory yields CreationExtras.Empty; reading value first
            // resolves the lazy owner.
            val factory = viewModelOwner.value as? HasDefaultViewModelProviderFactory
            factory?.defaultViewModelCreationExtras ?: CreationExtras.Empty
        }
    }
}
