/*
 * Passes every merged account list emitted by the fragment's view model to an AccountListCollector.
 */
package cn.lanrivio.sdk.bind

import cn.lanrivio.sdk.lifecycle.AccountListCollector

/**
 * Collects the state flow of the [MainLoginFragment]'s view model.
 */
internal class StateFlowCollector(private val fragment: MainLoginFragment) {
    public suspend fun collectFlow() {
        fragment.viewModel.combinedAccounts.collect(AccountListCollector(fragment))
    }

}
