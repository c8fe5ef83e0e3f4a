/*
 * Checks request encryption. encrypt() turns a JSON object into k, an RSA-wrapped key, and v, an
 * AES payload. Random keys are new on each call and round-trip through CipherUtil.
 */
package cn.lanrivio.sdk.network

import cn.lanrivio.sdk.crypto.Base64Util
import cn.lanrivio.sdk.crypto.CipherUtil
import cn.lanrivio.sdk.network.RequestHelper.encrypt
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RequestHelperTest {
    @Test
    fun requestBodyIsAnRsaWrappedKeyAndAnAesPayload() {
        val body = JSONObject().put("userName", "u1").put("password", "secret").encrypt()!!
        assertEquals(setOf("k", "v"), body.keys().asSequence().toSet())
        // An RSA-2048 block carries the key; the payload is AES blocks, and neither shows the text.
        assertEquals(256, Base64Util.decode(body.getString("k")).size)
        // A length that is a multiple of 16 matches padded AES blocks.
        assertEquals(0, Base64Util.decode(body.getString("v")).size % 16)
        assertNotEquals(true, body.toString().contains("secret"))
    }

    @Test
    fun eachRequestKeyIsFreshAndDecryptsWhatItEncrypted() {
        val key = RequestHelper.generateRandomKey(16)
        assertEquals(16, key.length)
        // Two calls giving the same 16 characters is very unlikely, not impossible.
        assertNotEquals(key, RequestHelper.generateRandomKey(16))
        // Decrypting with the same key restores the exact text.
        assertEquals("{\"a\":1}", CipherUtil.decrypt(CipherUtil.encrypt("{\"a\":1}", key), key))
    }
}
