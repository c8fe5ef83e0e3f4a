package cn.lanrivio.sdk.crypto

import cn.lanrivio.sdk.util2.bytesToHex
import java.security.MessageDigest

/**
 * Hex digests of ids: the device code and request ids are the 32-character MD5 of a GAID or a
 * UUID, and a sign-in nonce is the SHA-256 of its raw value.
 */
object DeviceCodeBuilder {
    fun build(source: String): String =
        MessageDigest.getInstance("MD5").digest(source.toByteArray()).bytesToHex()

    fun hashNonce(rawNonce: String): String =
        MessageDigest.getInstance("SHA-256").digest(rawNonce.toByteArray()).bytesToHex()
}
