/*
 * Exercises the Room database directly and through LogRepository. Users are upserted by user name
 * and loaded from the cache only while unexpired, and events are paged by time and deleted by id.
 * DAO calls go through io, which blocks the test thread on Dispatchers.IO because Room rejects
 * main-thread queries by default. The last test sets ContextProvider.sessionState.database, which
 * LogRepository reads, and then polls until its asynchronous writes settle.
 */
package cn.lanrivio.sdk.db

import android.os.Looper
import androidx.room.Room
import org.robolectric.RuntimeEnvironment
import cn.lanrivio.sdk.ads.LogRepository
import cn.lanrivio.sdk.model.LogEventDataModel
import cn.lanrivio.sdk.model.LogEventModel
import cn.lanrivio.sdk.model.UserModel
import cn.lanrivio.sdk.session2.ContextProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppDataBaseTest {
    // Built as DelegateSdk.initApplication builds it.
    private val db = Room.databaseBuilder(RuntimeEnvironment.getApplication(), AppDataBase::class.java, "bg_game_db")
        .addMigrations(AppDataBase.createMigration())
        .build()

    /**
     * Every test instance builds its own database in the field initialiser, and each one is closed
     * after its test.
     */
    @After
    fun close() = db.close()

    private fun <T> io(block: suspend () -> T): T = runBlocking { withContext(Dispatchers.IO) { block() } }

    @Test
    fun savedUserIsFoundAgainAndKeepsItsPasswordOnTokenLogin() = io {
        // The expiry is a minute ahead, so both users count as live.
        val later = System.currentTimeMillis() + 60_000
        db.userDao().upsertUser(UserModel(userName = "a", token = "t1", password = "hash", passwordEncryptedType = 1, expireTime = later))
        // The pauses keep the three writes at distinct times.
        Thread.sleep(5)
        db.userDao().upsertUser(UserModel(userName = "b", token = "t2", expireTime = later))
        Thread.sleep(5)
        // The same user name updates the row: the token becomes t3, while the empty password
        // leaves the stored "hash" in place, and the list still has two users.
        db.userDao().upsertUser(UserModel(userName = "a", token = "t3", password = "", expireTime = later))

        val a = db.userDao().findByUserName("a")!!
        assertEquals("t3", a.token)
        assertEquals("hash", a.password)
        assertEquals(listOf("a", "b"), db.userDao().getAllUsers().map { it.userName })
        assertEquals("t3", db.loadCachedUser("a")!!.token)
    }

    @Test
    fun expiredOrUnknownUserIsNotLoaded() = io {
        db.userDao().upsertUser(UserModel(userName = "old", token = "t", expireTime = System.currentTimeMillis() - 1000))
        assertNull(db.loadCachedUser("old"))
        assertNull(db.loadCachedUser("nobody"))
    }

    @Test
    fun eventsAreReadNewestFirstUpToTheLimitAndDeletedById() = io {
        val dao = db.logEventDao()
        // Events go in out of time order (10, 30, 20, 40) so that the sorting is tested.
        listOf(10L, 30L, 20L, 40L).forEach { dao.insert(LogEventModel(eventName = "e$it", eventTime = it, data = LogEventDataModel(userId = "u"))) }

        // A bound of 35 leaves out e40, newest-first order gives 30 then 20, and the limit of 2
        // drops e10.
        val page = dao.observeEvents(35L, 2).first()
        assertEquals(listOf("e30", "e20"), page.map { it.eventName })
        assertEquals("u", page[0].data!!.userId)

        // deleteByIds returns the number of rows removed; e40 and e10 remain, newest first.
        assertEquals(2, dao.deleteByIds(page.map { it.id }))
        assertEquals(listOf("e40", "e10"), dao.observeEvents(100L, 10).first().map { it.eventName })
    }

    @Test
    fun loggedEventsAreStoredReadForReportAndDeletedAfterIt() {
        // LogRepository writes to the database held in the session state.
        ContextProvider.sessionState.database = db
        val now = System.currentTimeMillis()
        LogRepository.logEvent("purchase", now - 2_000L, LogEventDataModel(orderNumber = "o1"))
        LogRepository.logEvent("check_out", now - 1_000L)
        // Events past the 30-day retention are dropped when the next one is stored.
        LogRepository.logEvent("stale", now - 31L * 24 * 60 * 60 * 1000)
        // The writes run one after another off the main thread: wait for the state they end in.
        val stored = awaitLogs { logs -> logs.map { it.eventName } == listOf("check_out", "purchase") }

        LogRepository.deleteLogs(stored)
        awaitLogs { it.isEmpty() }
    }

    /**
     * Tries up to 100 times, about 20 ms apart. Each try idles the main looper so posted work
     * runs, then reads up to 30 events before now. It returns the first list that passes done and
     * throws if none does.
     */
    private fun awaitLogs(done: (List<LogEventModel>) -> Boolean): List<LogEventModel> {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            val logs = io { LogRepository.queryLogs(System.currentTimeMillis(), 30).first() }
            if (done(logs)) return logs
            Thread.sleep(20)
        }
        throw AssertionError("logs never reached the expected state")
    }
}
