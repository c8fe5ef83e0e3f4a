/*
 * Wraps an owner producer as a function that calls the producer again on every invoke, caching
 * nothing.
 */
package cn.lanrivio.sdk.lifecycle

import androidx.lifecycle.ViewModelStoreOwner

/**
 * 将 ViewModelStoreOwner 提供者包装为 () -> ViewModelStoreOwner。
 */
class OwnerProviderLambda(
    private val ownerProducer: () -> ViewModelStoreOwner
) : () -> ViewModelStoreOwner {
    override operator fun invoke(): ViewModelStoreOwner = ownerProducer()
}
