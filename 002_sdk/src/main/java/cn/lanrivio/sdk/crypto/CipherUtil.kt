/*
 * Encrypts strings with AES in CBC mode with PKCS5 padding and decrypts them again; ciphertext
 * travels as Base64 text. Both directions take the key as raw bytes or as a string turned into
 * UTF-8 bytes, then check it and build a new Cipher per call. The IV comes from deriveIv, so
 * encrypt and decrypt must get the same key bytes to agree.
 */
package cn.lanrivio.sdk.crypto

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object CipherUtil {
    @JvmStatic
    fun encrypt(str: String, key: String): String {
        return encrypt(str, key.toByteArray())
    }

    @JvmStatic
    fun encrypt(str: String, keyBytes:ByteArray): String {
        if (keyBytes.isEmpty()) throw IllegalArgumentException("Empty key")
        if (str.isEmpty()) throw IllegalArgumentException("Empty string")
        // Only 16 or 32 byte keys pass; a 24-byte key is rejected here even though AES accepts it.
        // With a 16-byte key k0..k15, deriveIv gives k15..k0; with 32 bytes it gives k31..k16.
        if (keyBytes.size != 16 && keyBytes.size != 32)
            throw IllegalArgumentException("Aes key should be 16 bytes(128bits) or 32 bytes(256bits) , but now is ${keyBytes.size} bytes")
        val iv = deriveIv(keyBytes)
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(
            Cipher.ENCRYPT_MODE,
            SecretKeySpec(keyBytes, "AES"),
            IvParameterSpec(iv, 0, iv.size)
        )
        val plainText = str.toByteArray()
        // Padding rounds the output up to the next multiple of 16, so a 5-byte plaintext gives 16
        // bytes and a 16-byte plaintext gives 32.
        val cipherText = cipher.doFinal(plainText, 0, plainText.size)
        return Base64Util.encode(cipherText)
    }

    @JvmStatic
    fun decrypt(str: String, key: String): String {
        return decrypt(str, key.toByteArray())
    }

    @JvmStatic
    fun decrypt(str: String, keyBytes: ByteArray): String {
        if (keyBytes.isEmpty()) throw IllegalArgumentException("Empty key")
        if (str.isEmpty()) throw IllegalArgumentException("Empty string")
        if (keyBytes.size != 16 && keyBytes.size != 32)
            throw IllegalArgumentException("Aes key should be 16 bytes(128bits) or 32 bytes(256bits)")
        val iv = deriveIv(keyBytes)
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(keyBytes, "AES"),
            IvParameterSpec(iv, 0, iv.size)
        )
        // Malformed Base64 throws here, before decryption starts.
        val original = Base64Util.decode(str)
        // A wrong key or damaged input usually fails the padding check in doFinal and throws,
        // rather than returning garbled text.
        return String(cipher.doFinal(original, 0, original.size))
    }

    // IV is the first 16 bytes of the reversed key
    private fun deriveIv(keyBytes: ByteArray) = keyBytes.reversedArray().sliceArray(0 until 16)
}
