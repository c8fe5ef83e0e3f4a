/*
 * Feeds the view model's combined account flow into an AccountListCollector bound to the same
 * fragment; invoke suspends while collecting.
 */
package cn.lanrivio.sdk.lifecycle

import cn.lanrivio.sdk.bind.MainLoginFragment
import kotlinx.coroutines.CoroutineScope

internal class AccountStateCollector(
    private val fragment: MainLoginFragment
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        fragment.viewModel.combinedAccounts.collect(AccountListCollector(fragment))
    }
}
