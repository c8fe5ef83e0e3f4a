/*
 * Encrypts with RSA and PKCS#1 v1.5 padding, using a Base64 X.509 public key. Decrypt parses the
 * key the same way and runs the cipher in decrypt mode on Base64 input. Each call parses the key
 * again.
 */
package cn.lanrivio.sdk.crypto

import java.security.KeyFactory
import java.security.PublicKey
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher

object RsaUtil {
    @JvmStatic
    fun encrypt(data: String, key: String): String {
        // String input is encoded as UTF-8 before encryption.
        return encrypt(data.toByteArray(), key)
    }

    @JvmStatic
    fun encrypt(dataByte: ByteArray, key: String): String {
        val keyBytes = Base64Util.decode(key)
        val keySpec = X509EncodedKeySpec(keyBytes)
        val keyFactory = KeyFactory.getInstance("RSA")
        val publicKey: PublicKey = keyFactory.generatePublic(keySpec)
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        cipher.init(Cipher.ENCRYPT_MODE, publicKey)
        // PKCS#1 padding caps the input at the key size minus 11 bytes, so a 2048-bit key takes at
        // most 245 bytes and longer data throws.
        return Base64Util.encode(cipher.doFinal(dataByte))
    }

    @JvmStatic
    fun decrypt(data: String, key: String): String {
        val dataBytes = Base64Util.decode(data)
        val keyBytes = Base64Util.decode(key)
        val keySpec = X509EncodedKeySpec(keyBytes)
        val keyFactory = KeyFactory.getInstance("RSA")
        val publicKey: PublicKey = keyFactory.generatePublic(keySpec)
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        cipher.init(Cipher.DECRYPT_MODE, publicKey)
        return String(cipher.doFinal(dataBytes))
    }
}
