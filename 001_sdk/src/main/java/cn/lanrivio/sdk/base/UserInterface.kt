/*
 * Declares login, logout with optional re-login, forced logout and a login-state query.
 */
package cn.lanrivio.sdk.base

import androidx.fragment.app.FragmentActivity

interface UserInterface {
    fun login(activity: FragmentActivity)
    fun logout(activity: FragmentActivity, reLogin: Boolean = false)
    fun forceLogout()
    fun isLogin(): Boolean
}
