/*
 * Encrypts strings with AES keys kept in the Android Keystore and decrypts them back, using GCM on
 * API 23 and above and CBC below. encrypt picks the mode, fetches or creates the key for that
 * mode, lets the cipher generate the IV, and returns the Base64 ciphertext, the Base64 IV and the
 * mode. Callers must keep all three and pass them unchanged to decrypt. Errors are caught and
 * returned as Failure or null rather than thrown.
 */
package cn.lanrivio.sdk.ads

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import android.util.Base64
import cn.lanrivio.sdk.util.LogHelper
import java.security.KeyStore
import java.security.spec.AlgorithmParameterSpec
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.IvParameterSpec

/**
 * 密码加解密
 */
object KeystoreCrypto {

    /**
     * Stored next to the ciphertext; it picks both the key alias and the cipher transformation, so
     * decrypt must receive the same value encrypt returned.
     */
    enum class CipherMode {
        CBC,
        GCM;

        companion object {
            /**
             * Case-insensitive through Locale.ROOT, so "gcm" gives GCM; null or any other text
             * gives null.
             */
            fun parse(value: String?): CipherMode? {
                return when (value?.uppercase(Locale.ROOT)) {
                    "CBC" -> CBC
                    "GCM" -> GCM
                    else -> null
                }
            }
        }
    }

    sealed class CryptoResult {
        data class Success(
            val encrypted: String, val iv: String, val mode: CipherMode
        ) : CryptoResult()

        data class Failure(val msg: String?) : CryptoResult()
    }

    /**
     * The mode for new encryptions depends only on the running API level; data written on an older
     * device keeps its own mode through the Success result.
     */
    private fun defaultMode(): CipherMode {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            CipherMode.GCM
        } else {
            CipherMode.CBC
        }
    }

    // --- 密钥获取/生成 ---
    private fun getOrCreateKey(context: Context, mode: CipherMode): SecretKey {
        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // Each mode has its own alias because a keystore key is generated for a single block mode
        // and padding.
        val alias = if (mode == CipherMode.GCM) "password_encryption_key_gcm"
        else "password_encryption_key_cbc"
        // An existing key is reused, so every call in the same mode uses one key and earlier
        // ciphertexts stay decryptable.
        if (ks.containsAlias(alias)) {
            return ks.getKey(alias, null) as SecretKey
        }

        val keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        val spec = KeyGenParameterSpec.Builder(
            alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        ).setBlockModes(
            if (mode == CipherMode.GCM) KeyProperties.BLOCK_MODE_GCM
            else KeyProperties.BLOCK_MODE_CBC
        ).setEncryptionPaddings(
            if (mode == CipherMode.GCM) KeyProperties.ENCRYPTION_PADDING_NONE
            else KeyProperties.ENCRYPTION_PADDING_PKCS7
        ).setUserAuthenticationRequired(false).setRandomizedEncryptionRequired(true)
            .apply {
                // 只有在特定版本且支持时才尝试 StrongBox
                if (SdkFeatureGate.isAtLeastPie() && supportsStrongBox(context)) {
                    // StrongBox is requested only when the Pie gate and the system feature both
                    // allow it.
                    try {
                        setIsStrongBoxBacked(true)
                    } catch (e: StrongBoxUnavailableException) {
                        // 降级处理，忽略异常
                    }
                }
            }.build()

        // generateKey also stores the new key under the alias, which is what the containsAlias
        // check finds on later calls.
        keyGen.init(spec)
        return keyGen.generateKey()
    }

    private fun supportsStrongBox(context: Context): Boolean {
        // Returns false below Pie without querying the package manager.
        return if (SdkFeatureGate.isAtLeastPie()) {
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE)
        } else false
    }

    fun encrypt(context: Context, data: String): CryptoResult {
        return runCatching {
            val mode = defaultMode()
            val cipher = Cipher.getInstance(
                if (mode == CipherMode.GCM) "AES/GCM/NoPadding" else "AES/CBC/PKCS7Padding"
            )
            // 初始化密钥时由系统内部处理 IV 随机性
            val secretKey = getOrCreateKey(context, mode)
            // No IV is passed here; because randomized encryption is required, the cipher creates
            // a fresh IV on each call.
            cipher.init(Cipher.ENCRYPT_MODE, secretKey)

            // This IV is returned with the result, and decrypt needs it to rebuild the cipher
            // state.
            val iv = cipher.iv // 注意：此时 cipher 已 init，iv 是系统生成的
            val encryptedBytes = cipher.doFinal(data.toByteArray(Charsets.UTF_8))

            CryptoResult.Success(
                encrypted = Base64.encodeToString(encryptedBytes, Base64.DEFAULT),
                iv = Base64.encodeToString(iv, Base64.DEFAULT),
                mode = mode
            )
        }.getOrElse {
            // Errors are logged at info level, and encrypt does not throw.
            LogHelper.i("KeystoreCrypto encrypt error: ${it.message}")
            // Failure carries the cause text, or "unknown" when there is no cause, along with the
            // exception message.
            CryptoResult.Failure("cause: ${it.cause?.toString() ?: "unknown"}; message: ${it.message}")
        }
    }

    /**
     * Any bad Base64, wrong IV, mismatched mode or failed GCM tag check throws inside runCatching,
     * so the method returns null.
     */
    fun decrypt(context: Context, data: String, iv: String, mode: CipherMode): String? {
        return runCatching {
            val transformation =
                if (mode == CipherMode.GCM) "AES/GCM/NoPadding" else "AES/CBC/PKCS7Padding"
            val cipher = Cipher.getInstance(transformation)
            val secretKey = getOrCreateKey(context, mode)

            val ivSpec: AlgorithmParameterSpec = if (mode == CipherMode.GCM) {
                // 128 is the GCM authentication tag length in bits.
                GCMParameterSpec(128, Base64.decode(iv, Base64.DEFAULT))
            } else {
                IvParameterSpec(Base64.decode(iv, Base64.DEFAULT))
            }

            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec)
            val decryptedBytes = cipher.doFinal(Base64.decode(data, Base64.DEFAULT))
            String(decryptedBytes, Charsets.UTF_8)
        }.getOrNull()
    }

    /**
     * 扩展函数：字符串加密
     */
    fun String.encryptString(context: Context): CryptoResult {
        // Extension form of encrypt with the receiver string as the plaintext.
        return encrypt(context, this)
    }
}
