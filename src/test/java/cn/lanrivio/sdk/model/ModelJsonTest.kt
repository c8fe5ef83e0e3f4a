/*
 * Checks the Moshi adapters from MoshiProvider for GameModel, UserModel and the generic BaseModel
 * wrapper. It covers which JSON keys fill which properties, that an unknown key is skipped, that
 * absent fields take their defaults, and that a GameModel written and read back stays equal.
 */
package cn.lanrivio.sdk.model

import cn.lanrivio.sdk.ads.MoshiProvider
import com.squareup.moshi.Types
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ModelJsonTest {
    /**
     * One GameModel adapter is shared by the first and last tests.
     */
    private val gameAdapter = MoshiProvider.moshi.adapter(GameModel::class.java)

    @Test
    fun gameConfigKeepsAdUnitsAndDefaultsWhatIsMissing() {
        // The keys differ from the property names: floatWindowsVoList fills floatWindowsList, and
        // the unknown key must be skipped without an error.
        val game = gameAdapter.fromJson(
            """{"heartInterval":30,"customerUrl":"https://cs","googleProductIds":["p1","p2"],
               "floatWindowsVoList":[{"name":"cs","type":2,"h5Url":null}],
               "adUnitList":[{"code":"reward_1","adId":"ca-app-pub-1/2"}],"unknown":1}"""
        )!!
        // The JSON number 30 is read into a Long property.
        assertEquals(30L, game.heartInterval)
        assertEquals(listOf("p1", "p2"), game.googleProductIds)
        assertEquals(listOf(AdMapModel("reward_1", "ca-app-pub-1/2")), game.adUnitList)
        assertNull(game.floatWindowsList!![0].h5Url)
        // bindEmailType and isFloatWindowEnabled are absent from the JSON, so 1 and true are the
        // model's defaults.
        assertEquals(1, game.bindEmailType)
        assertEquals(true, game.isFloatWindowEnabled)
    }

    @Test
    fun serverReplyWrapsTheModelAndDefaultsItsCode() {
        // BaseModel is generic, so Moshi needs the full parameterized type to build an adapter for
        // its data field.
        val type = Types.newParameterizedType(BaseModel::class.java, GameModel::class.java)
        val adapter = MoshiProvider.moshi.adapter<BaseModel<GameModel>>(type)
        val reply = adapter.fromJson("""{"code":0,"msg":"ok","data":{"customerUrl":"https://cs"}}""")!!
        assertEquals(0, reply.code)
        assertEquals("https://cs", reply.data!!.customerUrl)
        val userType = Types.newParameterizedType(BaseModel::class.java, UserModel::class.java)
        val login = MoshiProvider.moshi.adapter<BaseModel<UserModel>>(userType).fromJson(
            """{"code":0,"msg":"ok","data":{"userName":"u1","token":"t1","thirdBind":true,"expireTime":99}}"""
        )!!.data!!
        // thirdBind fills isBindThird; the equality relies on every field left out here keeping
        // its default on both sides.
        assertEquals(UserModel(userName = "u1", token = "t1", isBindThird = true, expireTime = 99), login)
        val bare = adapter.fromJson("""{"data":null}""")!!
        // With code and msg absent, the wrapper falls back to -1 and "".
        assertEquals(-1, bare.code)
        assertEquals("", bare.msg)
    }

    @Test
    fun gameConfigWrittenAndReadBackIsEqual() {
        val game = GameModel(heartInterval = 9L, adUnitList = listOf(AdMapModel("c", "a")))
        assertEquals(game, gameAdapter.fromJson(gameAdapter.toJson(game)))
    }
}
