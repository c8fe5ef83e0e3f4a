/*
 * Builds the CreationExtras used when a ViewModel is created, resolving the owner lazily.
 */
package cn.lanrivio.sdk.lifecycle

import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras
import kotlin.Lazy

/**
 * 优先使用 extrasProducer 的结果，否则使用 owner 的默认 CreationExtras，再否则使用 Empty。
 */
class CreationExtrasProviderLambda(
    private val extrasProducer: (() -> CreationExtras?)?,
    private val owner: Lazy<ViewModelStoreOwner>
) : () -> CreationExtras {
    override operator fun invoke(): CreationExtras {
        // A missing producer and a producer that returns null both fall through, and only then is
        // owner.value forced.
        extrasProducer?.invoke()?.let { return it }
        val factory = owner.value as? HasDefaultViewModelProviderFactory
        // An owner that does not implement HasDefaultViewModelProviderFactory gets
        // CreationExtras.Empty.
        return if (factory != null) factory.defaultViewModelCreationExtras else CreationExtras.Empty
    }
}
