/*
 * Hashes a password with SHA-256, using the Base64-decoded uid as salt placed before the password.
 * The first digest is then hashed 49,999 more times, for 50,000 digests in all. The 32-byte result
 * is returned as 44 Base64 characters.
 */
package cn.lanrivio.sdk.crypto

import cn.lanrivio.sdk.util2.trimOrEmpty
import java.security.MessageDigest

object PasswordHasher {
    private fun deriveKey(password: String, salt: ByteArray): ByteArray {
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update(salt)
        digest.update(password.toByteArray())
        var currentKey = digest.digest()
        val iterations = 49999
        repeat(iterations) {
            digest.reset()
            currentKey = digest.digest(currentKey)
        }
        return currentKey
    }

    fun hashPassword(password: String, uid: String?): String {
        val uidBytes = Base64Util.decode(uid.trimOrEmpty())
        val derivedKey = deriveKey(password, uidBytes)
        return Base64Util.encode(derivedKey)
    }
}
