package cn.lanrivio.sdk.login_viewmodel

import cn.lanrivio.sdk.model.UserModel

class MergeUserListCoroutine {
    // Concatenates both lists, keeping the first entry for each user name.
    suspend fun runSuspend(
        leftList: List<UserModel>,
        rightList: List<UserModel>
    ): List<UserModel> {
        // add returns false on a repeated name, so left [a,b] plus right [b,c] yields a, left b,
        // c.
        val seen = mutableSetOf<String>()
        val result = mutableListOf<UserModel>()
        (leftList + rightList).forEach { model ->
            if (seen.add(model.userName)) {
                result.add(model)
            }
        }
        return result
    }
}
