/*
 * Passes every login state emitted by the fragment's view model to a LoginStateCollector.
 */
package cn.lanrivio.sdk.bind

/**
 * Collects the state flow of the [MainLoginFragment]'s view model.
 */
internal class StateFlowCollector(private val fragment: MainLoginFragment) {
    public suspend fun collectFlow() {
        fragment.viewModel.loginState.collect(LoginStateCollector(fragment))
    }

}
