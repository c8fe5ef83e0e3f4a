/*
 * Stores and loads UserModel records in the SQLite table `user_info` through Room's connection
 * API. The constructor builds three statement adapters: insert-or-replace, delete by userName, and
 * update by userName. Each adapter binds the entity's fields to fixed placeholder positions. The
 * suspend methods pass their work to performSuspending on the shared database. Writes use a write
 * transaction, and reads use a read-only connection. The two queries prepare a SELECT, resolve
 * column indexes by name, step through the rows to rebuild UserModel objects, and close the
 * statement in a finally block.
 */
package cn.lanrivio.sdk.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import cn.lanrivio.sdk.model.UserModel
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "RemoveRedundantQualifierName", "UNCHECKED_CAST", "LocalVariableName")
public class UserDaoImpl(
    __db: RoomDatabase,
) : UserDao {
    /**
     * The one database handle that every operation goes through, passed to performSuspending on
     * each call.
     */
    private val __db: RoomDatabase

    /**
     * Writes all fourteen columns. Because of OR REPLACE, a row that clashes with the new one on a
     * uniqueness constraint is removed and the new row takes its place, instead of the insert
     * failing.
     */
    private val __insertAdapterOfUserModel: EntityInsertAdapter<UserModel>

    /**
     * Matches rows on userName alone, so the entity's other fields play no part in what gets
     * deleted.
     */
    private val __deleteAdapterOfUserModel: EntityDeleteOrUpdateAdapter<UserModel>

    /**
     * Rewrites every column of the row whose userName equals the entity's. If no row matches,
     * nothing changes and no error is raised.
     */
    private val __updateAdapterOfUserModel: EntityDeleteOrUpdateAdapter<UserModel>
    init {
        this.__db = __db
        this.__insertAdapterOfUserModel = object : EntityInsertAdapter<UserModel>() {
            protected override fun createQuery(): String = "INSERT OR REPLACE INTO `user_info` (`userName`,`nickName`,`token`,`password`,`passwordEncryptedType`,`iv`,`mode`,`headUrl`,`expireTime`,`email`,`isBindEmail`,`isBindThird`,`registerType`,`lastUpdate`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

            // Placeholder positions 1 to 14 follow the column list in createQuery. Adding,
            // removing or reordering a column means changing both the SQL text and these indexes
            // together.
            protected override fun bind(statement: SQLiteStatement, entity: UserModel) {
                statement.bindText(1, entity.userName)
                statement.bindText(2, entity.nickName)
                statement.bindText(3, entity.token)
                // Nullable text fields bind SQL NULL when absent. Non-null fields such as
                // userName, nickName and token are bound directly.
                val _tmpPassword: String? = entity.password
                if (_tmpPassword == null) {
                    statement.bindNull(4)
                } else {
                    statement.bindText(4, _tmpPassword)
                }
                // SQLite integers are 64-bit, so Int fields are widened to Long before binding.
                statement.bindLong(5, entity.passwordEncryptedType.toLong())
                val _tmpIv: String? = entity.iv
                if (_tmpIv == null) {
                    statement.bindNull(6)
                } else {
                    statement.bindText(6, _tmpIv)
                }
                val _tmpMode: String? = entity.mode
                if (_tmpMode == null) {
                    statement.bindNull(7)
                } else {
                    statement.bindText(7, _tmpMode)
                }
                val _tmpHeadUrl: String? = entity.headUrl
                if (_tmpHeadUrl == null) {
                    statement.bindNull(8)
                } else {
                    statement.bindText(8, _tmpHeadUrl)
                }
                statement.bindLong(9, entity.expireTime)
                val _tmpEmail: String? = entity.email
                if (_tmpEmail == null) {
                    statement.bindNull(10)
                } else {
                    statement.bindText(10, _tmpEmail)
                }
                // isBindEmail is an Int on the model and is stored unchanged. It is not reduced to
                // 0 or 1, so a value such as 2 round-trips as 2.
                statement.bindLong(11, entity.isBindEmail.toLong())
                // isBindThird is a Boolean and is stored as 1 or 0. On read, any nonzero value
                // becomes true.
                val _tmp: Int = if (entity.isBindThird) 1 else 0
                statement.bindLong(12, _tmp.toLong())
                val _tmpRegisterType: String? = entity.registerType
                if (_tmpRegisterType == null) {
                    statement.bindNull(13)
                } else {
                    statement.bindText(13, _tmpRegisterType)
                }
                // The queries below rely on this column, and getAllUsers orders its results by it.
                statement.bindLong(14, entity.lastUpdate)
            }
        }
        this.__deleteAdapterOfUserModel = object : EntityDeleteOrUpdateAdapter<UserModel>() {
            protected override fun createQuery(): String = "DELETE FROM `user_info` WHERE `userName` = ?"

            protected override fun bind(statement: SQLiteStatement, entity: UserModel) {
                statement.bindText(1, entity.userName)
            }
        }
        this.__updateAdapterOfUserModel = object : EntityDeleteOrUpdateAdapter<UserModel>() {
            // There are fifteen placeholders here. The first fourteen are the SET values in insert
            // order, and the fifteenth is the WHERE key. With OR ABORT, a constraint violation
            // fails this statement.
            protected override fun createQuery(): String = "UPDATE OR ABORT `user_info` SET `userName` = ?,`nickName` = ?,`token` = ?,`password` = ?,`passwordEncryptedType` = ?,`iv` = ?,`mode` = ?,`headUrl` = ?,`expireTime` = ?,`email` = ?,`isBindEmail` = ?,`isBindThird` = ?,`registerType` = ?,`lastUpdate` = ? WHERE `userName` = ?"

            protected override fun bind(statement: SQLiteStatement, entity: UserModel) {
                // userName fills both position 1 and position 15 with the same value, so the key
                // column is rewritten to itself. A row can't be renamed through this statement,
                // because the lookup already uses the entity's current name. For example, an
                // entity with userName "a" updates only the row whose userName is "a".
                statement.bindText(1, entity.userName)
                statement.bindText(2, entity.nickName)
                statement.bindText(3, entity.token)
                val _tmpPassword: String? = entity.password
                if (_tmpPassword == null) {
                    statement.bindNull(4)
                } else {
                    statement.bindText(4, _tmpPassword)
                }
                statement.bindLong(5, entity.passwordEncryptedType.toLong())
                val _tmpIv: String? = entity.iv
                if (_tmpIv == null) {
                    statement.bindNull(6)
                } else {
                    statement.bindText(6, _tmpIv)
                }
                val _tmpMode: String? = entity.mode
                if (_tmpMode == null) {
                    statement.bindNull(7)
                } else {
                    statement.bindText(7, _tmpMode)
                }
                val _tmpHeadUrl: String? = entity.headUrl
                if (_tmpHeadUrl == null) {
                    statement.bindNull(8)
                } else {
                    statement.bindText(8, _tmpHeadUrl)
                }
                statement.bindLong(9, entity.expireTime)
                val _tmpEmail: String? = entity.email
                if (_tmpEmail == null) {
                    statement.bindNull(10)
                } else {
                    statement.bindText(10, _tmpEmail)
                }
                statement.bindLong(11, entity.isBindEmail.toLong())
                val _tmp: Int = if (entity.isBindThird) 1 else 0
                statement.bindLong(12, _tmp.toLong())
                val _tmpRegisterType: String? = entity.registerType
                if (_tmpRegisterType == null) {
                    statement.bindNull(13)
                } else {
                    statement.bindText(13, _tmpRegisterType)
                }
                statement.bindLong(14, entity.lastUpdate)
                // This is the WHERE key, and it must be the same userName bound at position 1.
                statement.bindText(15, entity.userName)
            }
        }
    }

    /**
     * Calls performSuspending with isReadOnly false and inTransaction true, so the insert runs on
     * a writable connection inside a transaction.
     */
    public override suspend fun insertUser(user: UserModel) {
        return performSuspending(__db, false, true) { _connection: SQLiteConnection ->
            this@UserDaoImpl.__insertAdapterOfUserModel.insert(_connection, user)
        }
    }

    /**
     * handle returns the number of affected rows, but this method discards it. An update for a
     * userName that isn't stored completes without any signal.
     */
    public override suspend fun updateUser(user: UserModel) {
        return performSuspending(__db, false, true) { _connection: SQLiteConnection ->
            this@UserDaoImpl.__updateAdapterOfUserModel.handle(_connection, user)
        }
    }

    /**
     * Returns every row, newest lastUpdate first. An empty table gives an empty list. Rows with
     * equal lastUpdate come back in no order the SQL guarantees.
     */
    public override suspend fun getAllUsers(): List<UserModel> {
        val _sql: String = "SELECT * FROM user_info ORDER BY lastUpdate DESC"
        // Calls performSuspending with isReadOnly true and inTransaction false, so this is a plain
        // read with no transaction.
        return performSuspending(__db, true, false) { _connection: SQLiteConnection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            // The finally block closes the statement even if a column lookup or a row read throws.
            try {
                // Indexes are looked up by name because SELECT * fixes no column order in this
                // code. A column missing from the table makes getColumnIndexOrThrow throw before
                // any row is read.
                val _columnIndexOfUserName: Int = getColumnIndexOrThrow(_stmt, "userName")
                val _columnIndexOfNickName: Int = getColumnIndexOrThrow(_stmt, "nickName")
                val _columnIndexOfToken: Int = getColumnIndexOrThrow(_stmt, "token")
                val _columnIndexOfPassword: Int = getColumnIndexOrThrow(_stmt, "password")
                val _columnIndexOfPasswordEncryptedType: Int = getColumnIndexOrThrow(_stmt, "passwordEncryptedType")
                val _columnIndexOfIv: Int = getColumnIndexOrThrow(_stmt, "iv")
                val _columnIndexOfMode: Int = getColumnIndexOrThrow(_stmt, "mode")
                val _columnIndexOfHeadUrl: Int = getColumnIndexOrThrow(_stmt, "headUrl")
                val _columnIndexOfExpireTime: Int = getColumnIndexOrThrow(_stmt, "expireTime")
                val _columnIndexOfEmail: Int = getColumnIndexOrThrow(_stmt, "email")
                val _columnIndexOfIsBindEmail: Int = getColumnIndexOrThrow(_stmt, "isBindEmail")
                val _columnIndexOfIsBindThird: Int = getColumnIndexOrThrow(_stmt, "isBindThird")
                val _columnIndexOfRegisterType: Int = getColumnIndexOrThrow(_stmt, "registerType")
                val _columnIndexOfLastUpdate: Int = getColumnIndexOrThrow(_stmt, "lastUpdate")
                val _result: MutableList<UserModel> = mutableListOf<UserModel>()
                // Each call to step moves to the next row and returns false once the rows run out,
                // which ends the loop.
                while (_stmt.step()) {
                    val _item: UserModel
                    val _tmpUserName: String
                    // userName, nickName and token are read with getText and no null check,
                    // because the model types them as non-null.
                    _tmpUserName = _stmt.getText(_columnIndexOfUserName)
                    val _tmpNickName: String
                    _tmpNickName = _stmt.getText(_columnIndexOfNickName)
                    val _tmpToken: String
                    _tmpToken = _stmt.getText(_columnIndexOfToken)
                    val _tmpPassword: String?
                    if (_stmt.isNull(_columnIndexOfPassword)) {
                        _tmpPassword = null
                    } else {
                        _tmpPassword = _stmt.getText(_columnIndexOfPassword)
                    }
                    val _tmpPasswordEncryptedType: Int
                    // The stored Long is narrowed with toInt, which keeps only the low 32 bits of
                    // a value outside the Int range.
                    _tmpPasswordEncryptedType = _stmt.getLong(_columnIndexOfPasswordEncryptedType).toInt()
                    val _tmpIv: String?
                    if (_stmt.isNull(_columnIndexOfIv)) {
                        _tmpIv = null
                    } else {
                        _tmpIv = _stmt.getText(_columnIndexOfIv)
                    }
                    val _tmpMode: String?
                    if (_stmt.isNull(_columnIndexOfMode)) {
                        _tmpMode = null
                    } else {
                        _tmpMode = _stmt.getText(_columnIndexOfMode)
                    }
                    val _tmpHeadUrl: String?
                    if (_stmt.isNull(_columnIndexOfHeadUrl)) {
                        _tmpHeadUrl = null
                    } else {
                        _tmpHeadUrl = _stmt.getText(_columnIndexOfHeadUrl)
                    }
                    val _tmpExpireTime: Long
                    _tmpExpireTime = _stmt.getLong(_columnIndexOfExpireTime)
                    val _tmpEmail: String?
                    if (_stmt.isNull(_columnIndexOfEmail)) {
                        _tmpEmail = null
                    } else {
                        _tmpEmail = _stmt.getText(_columnIndexOfEmail)
                    }
                    val _tmpIsBindEmail: Int
                    _tmpIsBindEmail = _stmt.getLong(_columnIndexOfIsBindEmail).toInt()
                    val _tmpIsBindThird: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfIsBindThird).toInt()
                    // Any nonzero value counts as true. For example, 1 gives true and 0 gives
                    // false.
                    _tmpIsBindThird = _tmp != 0
                    val _tmpRegisterType: String?
                    if (_stmt.isNull(_columnIndexOfRegisterType)) {
                        _tmpRegisterType = null
                    } else {
                        _tmpRegisterType = _stmt.getText(_columnIndexOfRegisterType)
                    }
                    val _tmpLastUpdate: Long
                    _tmpLastUpdate = _stmt.getLong(_columnIndexOfLastUpdate)
                    // The arguments are positional and must follow UserModel's constructor
                    // parameter order. Two adjacent String? fields swapped here would compile but
                    // load into the wrong properties.
                    _item = UserModel(_tmpUserName,_tmpNickName,_tmpToken,_tmpPassword,_tmpPasswordEncryptedType,_tmpIv,_tmpMode,_tmpHeadUrl,_tmpExpireTime,_tmpEmail,_tmpIsBindEmail,_tmpIsBindThird,_tmpRegisterType,_tmpLastUpdate)
                    // Rows are appended in the order SQLite returns them, which keeps the ORDER BY
                    // sequence.
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Returns the row whose userName equals the argument, or null if there is none.
     */
    public override suspend fun findByUserName(userName: String): UserModel? {
        val _sql: String = "SELECT * FROM user_info WHERE userName = ?"
        return performSuspending(__db, true, false) { _connection: SQLiteConnection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // SQLite parameter indexes start at 1, and this query has a single placeholder.
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, userName)
                val _columnIndexOfUserName: Int = getColumnIndexOrThrow(_stmt, "userName")
                val _columnIndexOfNickName: Int = getColumnIndexOrThrow(_stmt, "nickName")
                val _columnIndexOfToken: Int = getColumnIndexOrThrow(_stmt, "token")
                val _columnIndexOfPassword: Int = getColumnIndexOrThrow(_stmt, "password")
                val _columnIndexOfPasswordEncryptedType: Int = getColumnIndexOrThrow(_stmt, "passwordEncryptedType")
                val _columnIndexOfIv: Int = getColumnIndexOrThrow(_stmt, "iv")
                val _columnIndexOfMode: Int = getColumnIndexOrThrow(_stmt, "mode")
                val _columnIndexOfHeadUrl: Int = getColumnIndexOrThrow(_stmt, "headUrl")
                val _columnIndexOfExpireTime: Int = getColumnIndexOrThrow(_stmt, "expireTime")
                val _columnIndexOfEmail: Int = getColumnIndexOrThrow(_stmt, "email")
                val _columnIndexOfIsBindEmail: Int = getColumnIndexOrThrow(_stmt, "isBindEmail")
                val _columnIndexOfIsBindThird: Int = getColumnIndexOrThrow(_stmt, "isBindThird")
                val _columnIndexOfRegisterType: Int = getColumnIndexOrThrow(_stmt, "registerType")
                val _columnIndexOfLastUpdate: Int = getColumnIndexOrThrow(_stmt, "lastUpdate")
                val _result: UserModel?
                if (_stmt.step()) {
                    val _tmpUserName: String
                    _tmpUserName = _stmt.getText(_columnIndexOfUserName)
                    val _tmpNickName: String
                    _tmpNickName = _stmt.getText(_columnIndexOfNickName)
                    val _tmpToken: String
                    _tmpToken = _stmt.getText(_columnIndexOfToken)
                    val _tmpPassword: String?
                    if (_stmt.isNull(_columnIndexOfPassword)) {
                        _tmpPassword = null
                    } else {
                        _tmpPassword = _stmt.getText(_columnIndexOfPassword)
                    }
                    val _tmpPasswordEncryptedType: Int
                    _tmpPasswordEncryptedType = _stmt.getLong(_columnIndexOfPasswordEncryptedType).toInt()
                    val _tmpIv: String?
                    if (_stmt.isNull(_columnIndexOfIv)) {
                        _tmpIv = null
                    } else {
                        _tmpIv = _stmt.getText(_columnIndexOfIv)
                    }
                    val _tmpMode: String?
                    if (_stmt.isNull(_columnIndexOfMode)) {
                        _tmpMode = null
                    } else {
                        _tmpMode = _stmt.getText(_columnIndexOfMode)
                    }
                    val _tmpHeadUrl: String?
                    if (_stmt.isNull(_columnIndexOfHeadUrl)) {
                        _tmpHeadUrl = null
                    } else {
                        _tmpHeadUrl = _stmt.getText(_columnIndexOfHeadUrl)
                    }
                    val _tmpExpireTime: Long
                    _tmpExpireTime = _stmt.getLong(_columnIndexOfExpireTime)
                    val _tmpEmail: String?
                    if (_stmt.isNull(_columnIndexOfEmail)) {
                        _tmpEmail = null
                    } else {
                        _tmpEmail = _stmt.getText(_columnIndexOfEmail)
                    }
                    val _tmpIsBindEmail: Int
                    _tmpIsBindEmail = _stmt.getLong(_columnIndexOfIsBindEmail).toInt()
                    val _tmpIsBindThird: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfIsBindThird).toInt()
                    _tmpIsBindThird = _tmp != 0
                    val _tmpRegisterType: String?
                    if (_stmt.isNull(_columnIndexOfRegisterType)) {
                        _tmpRegisterType = null
                    } else {
                        _tmpRegisterType = _stmt.getText(_columnIndexOfRegisterType)
                    }
                    val _tmpLastUpdate: Long
                    _tmpLastUpdate = _stmt.getLong(_columnIndexOfLastUpdate)
                    // The row is rebuilt exactly as in getAllUsers, so a field mapping changed
                    // there has to be changed here as well.
                    _result = UserModel(_tmpUserName,_tmpNickName,_tmpToken,_tmpPassword,_tmpPasswordEncryptedType,_tmpIv,_tmpMode,_tmpHeadUrl,_tmpExpireTime,_tmpEmail,_tmpIsBindEmail,_tmpIsBindThird,_tmpRegisterType,_tmpLastUpdate)
                } else {
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    public companion object {
        // This DAO uses no type converters.
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
