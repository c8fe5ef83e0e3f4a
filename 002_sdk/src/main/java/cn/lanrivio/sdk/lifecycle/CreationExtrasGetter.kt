package cn.lanrivio.sdk.lifecycle

import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras

class CreationExtrasGetter(
    private val extrasProducer: (() -> CreationExtras)?,
    private val viewModelOwner: Lazy<ViewModelStoreOwner>
) : Function0<CreationExtras> {
    override fun invoke(): CreationExtras {
        // An explicit producer takes priority over the owner's defaults.
        val extras = extrasProducer?.invoke()
        return extras ?: run {
            val owner = viewModelOwner.value
            // Owners without a default factory fall back to empty extras.
            val cast = owner as? HasDefaultViewModelProviderFactory
            cast?.defaultViewModelCreationExtras ?: CreationExtras.Empty
        }
    }
}
