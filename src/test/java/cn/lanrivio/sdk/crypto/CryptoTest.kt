/*
 * Checks that CipherUtil decrypts with the key it encrypted with, and that RsaUtil works with a
 * freshly generated 2048-bit RSA pair in both directions: the private key under
 * RSA/ECB/PKCS1Padding reads what RsaUtil encrypts with the public key, and RsaUtil reads with the
 * public key what the private key encrypted.
 */
package cn.lanrivio.sdk.crypto

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.security.KeyPairGenerator
import javax.crypto.Cipher

@RunWith(RobolectricTestRunner::class)
class CryptoTest {
    @Test
    fun aesRoundTripsWithTheSameKeyOnly() {
        val encrypted = CipherUtil.encrypt("{\"userName\":\"u1\"}", "0123456789abcdef")
        assertNotEquals("{\"userName\":\"u1\"}", encrypted)
        assertEquals("{\"userName\":\"u1\"}", CipherUtil.decrypt(encrypted, "0123456789abcdef"))
        // A wrong key may throw or return other text. runCatching turns a throw into null, and
        // either way the result must differ from the plaintext.
        val wrongKey = runCatching { CipherUtil.decrypt(encrypted, "fedcba9876543210") }.getOrNull()
        assertNotEquals("{\"userName\":\"u1\"}", wrongKey)
    }

    @Test
    fun rsaEncryptsForThePrivateKeyAndReadsWhatItSigned() {
        val pair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val publicKey = Base64Util.encode(pair.public.encoded)

        val encrypted = RsaUtil.encrypt("0123456789abcdef", publicKey)
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding").apply { init(Cipher.DECRYPT_MODE, pair.private) }
        assertEquals("0123456789abcdef", String(cipher.doFinal(Base64Util.decode(encrypted))))

        // The same cipher is re-initialised to encrypt with the private key.
        cipher.init(Cipher.ENCRYPT_MODE, pair.private)
        val fromServer = Base64Util.encode(cipher.doFinal("server key".toByteArray()))
        assertEquals("server key", RsaUtil.decrypt(fromServer, publicKey))
    }
}
