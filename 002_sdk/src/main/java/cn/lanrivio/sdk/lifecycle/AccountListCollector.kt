/*
 * Copies each emitted account list into the login fragment's list and tells its adapter to redraw.
 */
package cn.lanrivio.sdk.lifecycle

import cn.lanrivio.sdk.bind.MainLoginFragment
import cn.lanrivio.sdk.model.UserModel
import cn.lanrivio.sdk.util.LogHelper
import kotlinx.coroutines.flow.FlowCollector

internal class AccountListCollector(
    private val fragment: MainLoginFragment
) : FlowCollector<List<UserModel>> {
    override suspend fun emit(value: List<UserModel>) {
        LogHelper.i("Merged account list updated, count: ${value.size}")
        // Clear then add replaces rather than appends, so an empty list empties it.
        fragment.accountList.clear()
        fragment.accountList.addAll(value)
        fragment.accountAdapter?.notifyDataSetChanged()
    }
}
