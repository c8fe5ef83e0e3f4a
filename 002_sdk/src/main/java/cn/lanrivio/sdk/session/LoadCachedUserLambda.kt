/*
 * A suspending block that looks up a stored user by key through the user DAO and returns it only
 * while unexpired.
 */
package cn.lanrivio.sdk.session

import cn.lanrivio.sdk.db.AppDataBase
import cn.lanrivio.sdk.model.UserModel
import kotlinx.coroutines.CoroutineScope

internal class LoadCachedUserLambda(
    private val base: AppDataBase,
    private val key: String,
) : suspend (CoroutineScope) -> UserModel? {

    override suspend fun invoke(scope: CoroutineScope): UserModel? {
        val cached = base.userDao().findUser(key)
        // An expired cached user counts as no user
        return cached?.takeIf { it.expireTime > System.currentTimeMillis() }
    }
}
