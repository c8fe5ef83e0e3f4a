/*
 * Rebuilds the expected hash by hand: SHA-256 of the salt bytes followed by the password bytes,
 * rehashed 49,999 more times for 50,000 digests in all, then Base64-encoded. hashPassword must
 * match it even with spaces around the salt, and a different salt must change the result.
 */
package cn.lanrivio.sdk.crypto

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class PasswordHasherTest {
    @Test
    fun hashIsSaltedSha256Stretched50000Times() {
        val salt = Base64Util.encode("salt-of-u1".toByteArray())
        val digest = MessageDigest.getInstance("SHA-256")
        var expected = digest.digest("salt-of-u1".toByteArray() + "pass1234".toByteArray())
        repeat(49_999) { expected = digest.digest(expected) }

        assertEquals(Base64Util.encode(expected), PasswordHasher.hashPassword("pass1234", " $salt "))
        assertNotEquals(PasswordHasher.hashPassword("pass1234", salt), PasswordHasher.hashPassword("pass1234", Base64Util.encode("x".toByteArray())))
    }
}
