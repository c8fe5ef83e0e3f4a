/*
 * Room's implementation of AppDataBase: an open delegate creates, drops and checks the user_info
 * and log_event tables, and the DAO getters hand out UserDaoImpl and LogEventDaoImpl objects bound
 * to this database. When the database opens, Room calls createAllTables for a new file, or runs
 * the migrations and then onValidateSchema for an older one, and then calls onOpen, which starts
 * the invalidation tracker. The tracker watches both tables, so observing queries such as
 * LogEventDao.observeEvents run again after writes. The SQL in createAllTables and the expected
 * columns in onValidateSchema describe one schema and must change together with the entities and
 * the version number 2.
 */
package cn.lanrivio.sdk.db

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import cn.lanrivio.sdk.dao.LogEventDao
import cn.lanrivio.sdk.dao.LogEventDaoImpl
import cn.lanrivio.sdk.dao.UserDao
import cn.lanrivio.sdk.dao.UserDaoImpl
import kotlin.reflect.KClass

@Suppress("RemoveRedundantQualifierName", "UNCHECKED_CAST")
public class AppDataBase_Impl : AppDataBase() {
  /**
   * Built on first use, so each database instance has one UserDaoImpl; Kotlin's default lazy is
   * synchronized, so concurrent first calls still build only one.
   */
  private val _userDao: Lazy<UserDao> = lazy {
    UserDaoImpl(this)
  }

  private val _logEventDao: Lazy<LogEventDao> = lazy {
    LogEventDaoImpl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Both hash arguments are the same identity hash, which createAllTables also writes to
    // room_master_table so that a later open can compare it with the schema this class expects.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(2,
        "5edc52a7be2406273cd369b2c2b8c33b", "5edc52a7be2406273cd369b2c2b8c33b") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // userName is the primary key, so saving an account with a name already stored hits that
        // row rather than adding a second one.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `user_info` (`userName` TEXT NOT NULL, `nickName` TEXT NOT NULL, `token` TEXT NOT NULL, `password` TEXT, `passwordEncryptedType` INTEGER NOT NULL, `iv` TEXT, `mode` TEXT, `headUrl` TEXT, `expireTime` INTEGER NOT NULL, `email` TEXT, `isBindEmail` INTEGER NOT NULL, `isBindThird` INTEGER NOT NULL, `registerType` TEXT, `lastUpdate` INTEGER NOT NULL, PRIMARY KEY(`userName`))")
        // AUTOINCREMENT means SQLite never reuses an id, even after rows are deleted, so ids
        // passed to deleteByIds cannot point at a newer event.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `log_event` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `eventName` TEXT NOT NULL, `eventTime` INTEGER NOT NULL, `userId` TEXT, `orderNumber` TEXT, `ext` TEXT)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // The single row uses the fixed id 42; INSERT OR REPLACE overwrites it rather than adding
        // another row.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '5edc52a7be2406273cd369b2c2b8c33b')")
      }

      // Drops only the two entity tables; Room calls this when it falls back to rebuilding the
      // database instead of migrating.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `user_info`")
        connection.execSQL("DROP TABLE IF EXISTS `log_event`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Without this call the invalidation tracker never starts, and Flow queries would not emit
      // again after writes.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Runs after migrations: for each table it builds the expected columns, reads the real ones
      // from the database, and returns false with an expected and found text on the first
      // difference, after which Room refuses to open the database.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsUserInfo: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The arguments are name, SQL type, NOT NULL and primary key position; userName is the
        // only key column, at position 1, and no column declares a default value.
        _columnsUserInfo.put("userName", TableInfo.Column("userName", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserInfo.put("nickName", TableInfo.Column("nickName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserInfo.put("token", TableInfo.Column("token", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserInfo.put("password", TableInfo.Column("password", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserInfo.put("passwordEncryptedType", TableInfo.Column("passwordEncryptedType", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserInfo.put("iv", TableInfo.Column("iv", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserInfo.put("mode", TableInfo.Column("mode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserInfo.put("headUrl", TableInfo.Column("headUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserInfo.put("expireTime", TableInfo.Column("expireTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserInfo.put("email", TableInfo.Column("email", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserInfo.put("isBindEmail", TableInfo.Column("isBindEmail", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserInfo.put("isBindThird", TableInfo.Column("isBindThird", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserInfo.put("registerType", TableInfo.Column("registerType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserInfo.put("lastUpdate", TableInfo.Column("lastUpdate", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The two empty sets mean the table is expected to have no foreign keys and no indices.
        val _infoUserInfo: TableInfo = TableInfo("user_info", _columnsUserInfo, mutableSetOf(), mutableSetOf())
        val _existingUserInfo: TableInfo = read(connection, "user_info")
        if (!_infoUserInfo.equals(_existingUserInfo)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |user_info(cn.lanrivio.sdk.model.UserModel).
              | Expected:
              |""".trimMargin() + _infoUserInfo + """
              |
              | Found:
              |""".trimMargin() + _existingUserInfo)
        }
        // log_event is checked only if user_info matched, so one failure reports one table.
        val _columnsLogEvent: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsLogEvent.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLogEvent.put("eventName", TableInfo.Column("eventName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLogEvent.put("eventTime", TableInfo.Column("eventTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLogEvent.put("userId", TableInfo.Column("userId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLogEvent.put("orderNumber", TableInfo.Column("orderNumber", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLogEvent.put("ext", TableInfo.Column("ext", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _infoLogEvent: TableInfo = TableInfo("log_event", _columnsLogEvent, mutableSetOf(), mutableSetOf())
        val _existingLogEvent: TableInfo = read(connection, "log_event")
        if (!_infoLogEvent.equals(_existingLogEvent)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |log_event(cn.lanrivio.sdk.model.LogEventModel).
              | Expected:
              |""".trimMargin() + _infoLogEvent + """
              |
              | Found:
              |""".trimMargin() + _existingLogEvent)
        }
        // Reached only when both tables match.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * No shadow tables or views are tracked, only the two entity tables.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "user_info", "log_event")
  }

  public override fun clearAllTables() {
    // The false tells Room that no foreign keys need special handling while the rows of both
    // tables are deleted.
    super.performClear(false, "user_info", "log_event")
  }

  /**
   * Room checks that the converters UserDaoImpl lists are available to the database; LogEventDao
   * needs none.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(UserDao::class, UserDaoImpl.getRequiredConverters())
    _typeConvertersMap.put(LogEventDao::class, emptyList())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * No auto migrations are declared, so the step from version 1 to 2 depends on a manual Migration
   * such as AppDataBase.createMigration.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun userDao(): UserDao = _userDao.value

  /**
   * Returns the same lazily built instance on every call.
   */
  public override fun logEventDao(): LogEventDao = _logEventDao.value
}
