/*
 * Declares Room access to user_info and adds an upsert that looks a user up by userName, then
 * updates or inserts the record. Both paths overwrite lastUpdate with the current time. mergeUser
 * decides whether the stored password and its type, iv and mode survive an update.
 */
package cn.lanrivio.sdk.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import cn.lanrivio.sdk.model.UserModel
import cn.lanrivio.sdk.util.LogHelper

@Dao
public interface UserDao {
    @Insert
    public suspend fun insertUser(user: UserModel)

    @Update
    public suspend fun updateUser(user: UserModel)

    @Query("SELECT * FROM user_info WHERE userName = :userName LIMIT 1")
    public suspend fun findByUserName(userName: String): UserModel?

    @Query("SELECT * FROM user_info")
    public suspend fun getAllUsers(): List<UserModel>

    /**
     * The caller's lastUpdate is always replaced. mergeSensitive only matters when a matching
     * userName already exists.
     */
    public suspend fun upsertUser(user: UserModel, mergeSensitive: Boolean = true) {
        // If several rows share a userName, the query's LIMIT 1 returns only one of them to merge
        // against.
        val current = findByUserName(user.userName)
        if (current != null) {
            // Merge with the existing record, possibly keeping its stored credentials
            val merged = mergeUser(user, current, mergeSensitive)
            LogHelper.i("Updating existing user: ${user.userName}")
            // 更新记录
            updateUser(merged.copy(lastUpdate = System.currentTimeMillis()))
        } else {
            // Insert new user
            LogHelper.i("Inserting new user: ${user.userName}")
            insertUser(user.copy(lastUpdate = System.currentTimeMillis()))
        }
    }

    private fun mergeUser(
        newUser: UserModel,
        current: UserModel,
        mergeSensitive: Boolean
    ): UserModel {
        // mergeSensitive: if true and the new password is null/empty, keep the current password, its type, iv and mode
        val keepCurrentPassword = mergeSensitive && (newUser.password.isNullOrEmpty())
        return if (keepCurrentPassword) {
            newUser.copy(
                password = current.password,
                passwordEncryptedType = current.passwordEncryptedType,
                iv = current.iv,
                mode = current.mode,
            )
        } else {
            // All fields come from newUser, so a non-empty password arrives with its own type, iv
            // and mode, and none of the stored ones are kept.
            newUser
        }
    }
}
