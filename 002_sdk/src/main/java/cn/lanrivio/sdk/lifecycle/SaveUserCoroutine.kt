/*
 * From a suspend function, runs the fragment's saveImage on the UserModel passed at construction.
 */
package cn.lanrivio.sdk.lifecycle

import cn.lanrivio.sdk.model.UserModel
import kotlinx.coroutines.CoroutineScope

internal class SaveUserCoroutine(
    private val fragment: QuickGameFragment,
    private val model: UserModel
) {
    suspend fun runIn(scope: CoroutineScope) {
        fragment.saveImage(model)
    }
}
