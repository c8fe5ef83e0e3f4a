/*
 * A suspending block that logs in through AccountApi using the captured user model's userName and
 * token with the activity. It returns the Boolean the API reports.
 */
package cn.lanrivio.sdk.session

import androidx.appcompat.app.AppCompatActivity
import cn.lanrivio.sdk.account.AccountApi
import cn.lanrivio.sdk.model.UserModel
import kotlinx.coroutines.CoroutineScope

internal class TokenLoginLambda(
    private val accountApi: AccountApi,
    private val activity: AppCompatActivity,
    private val model: UserModel,
) : suspend (CoroutineScope) -> Boolean {

    override suspend fun invoke(scope: CoroutineScope): Boolean {
        return accountApi.loginWithAccount(activity, model.userName, "", model.token)
    }
}
