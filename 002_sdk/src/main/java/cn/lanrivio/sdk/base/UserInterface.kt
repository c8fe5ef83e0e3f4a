/*
 * Declares login-state operations; logout's reLogin defaults to false, and forceLogout needs no
 * activity.
 */
package cn.lanrivio.sdk.base

import androidx.appcompat.app.AppCompatActivity

interface UserInterface {
    fun login(activity: AppCompatActivity)
    fun logout(activity: AppCompatActivity, reLogin: Boolean = false)
    fun forceLogout()
    fun isLogin(): Boolean
}
