/*
 * Wraps the JCA AES-GCM cipher with a 128-bit tag. Encrypt throws on a bad key or nonce, while
 * decrypt checks lengths first and turns every crypto failure into null. Each call builds its own
 * Cipher, so calls share no state.
 */
package io.github.zalroza.openhc.core.auth.crypto

import java.security.GeneralSecurityException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AEAD：AES-GCM，16 字节校验标签。
 *
 * 输出布局为「密文 ‖ 16 字节标签」；解密校验失败时直接返回 `null`，不区分是哪一处字节被篡改。
 */
internal object AesGcm {
    internal const val TAG_LENGTH = 16

    /** @throws java.security.GeneralSecurityException 密钥或随机数长度非法时抛出。*/
    fun encrypt(key: ByteArray, nonce: ByteArray, aad: ByteArray, plain: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // TAG_LENGTH is in bytes but GCMParameterSpec takes bits, so the tag length passed is 16 *
        // 8 = 128.
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_LENGTH * 8, nonce))
        if (aad.isNotEmpty()) cipher.updateAAD(aad)
        return cipher.doFinal(plain)
    }

    /**
     * 认证解密；长度非法、标签校验失败时返回 `null`。不抛异常，使调用方只需判空。
     */
    fun decrypt(key: ByteArray, nonce: ByteArray, aad: ByteArray, cipherAndTag: ByteArray): ByteArray? {
        if (key.size != 16 && key.size != 24 && key.size != 32) return null
        // Input shorter than 16 bytes has no room for the tag, so it cannot be valid.
        if (nonce.isEmpty() || cipherAndTag.size < TAG_LENGTH) return null
        return try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_LENGTH * 8, nonce))
            if (aad.isNotEmpty()) cipher.updateAAD(aad)
            cipher.doFinal(cipherAndTag)
        } catch (e: GeneralSecurityException) {
            null
        }
    }
}
