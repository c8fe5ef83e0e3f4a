package cn.lanrivio.sdk.db

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import cn.lanrivio.sdk.dao.LogEventDao
import cn.lanrivio.sdk.dao.UserDao
import cn.lanrivio.sdk.model.LogEventModel
import cn.lanrivio.sdk.model.UserModel

/**
 * The SDK's database "bg_game_db": the accounts that logged in (user_info) and the logged events
 * waiting to be reported (log_event). Room creates AppDataBase_Impl for it.
 */
@Database(entities = [UserModel::class, LogEventModel::class], version = 2, exportSchema = false)
abstract class AppDataBase : RoomDatabase() {
    abstract fun userDao(): UserDao

    abstract fun logEventDao(): LogEventDao

    /**
     * The saved account of that name, or null when there is none or its token has expired.
     */
    suspend fun loadCachedUser(userName: String): UserModel? =
        userDao().findByUserName(userName)?.takeIf { it.expireTime > System.currentTimeMillis() }

    companion object {
        /**
         * Version 2 keeps the time of each account's last update, by which saved accounts are listed.
         */
        fun createMigration(): Migration = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE `user_info` ADD COLUMN `lastUpdate` INTEGER NOT NULL DEFAULT 0")
            }
        }
    }
}
