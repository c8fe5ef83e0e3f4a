/*
 * A suspending block that forwards a role event, with its options and type, to the account API
 * obtained from SdkDelegate. It returns that call's result untyped as Any?.
 */
package cn.lanrivio.sdk.session

import androidx.appcompat.app.AppCompatActivity
import cn.lanrivio.sdk.bean.RoleEventOptions
import cn.lanrivio.sdk.bean.RoleEventType
import kotlinx.coroutines.CoroutineScope

internal class RoleEventCoroutine(
    private val sdk: SdkDelegate,
    private val activity: AppCompatActivity,
    private val options: RoleEventOptions,
    private val type: RoleEventType,
) : suspend (CoroutineScope) -> Any? {

    override suspend fun invoke(scope: CoroutineScope): Any? {
        return sdk.accountApi().reportRoleEvent(activity, options, type)
    }
}
