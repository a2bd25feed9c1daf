/*
 * Wraps the JDK AES/CFB/NoPadding cipher behind an encrypt and a decrypt call. Both go through one
 * private routine that checks the key and IV sizes and builds a fresh cipher for each call.
 */
package io.github.zalroza.openhc.core.common.crypto

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-128-CFB（`AES/CFB/NoPadding`，不填充），输出长度与输入相同。
 *
 * [encrypt]/[decrypt] 无状态：每次调用都用给定的 IV 重新初始化密码。
 */
object AesCfb {
    const val KEY_BYTES = 16
    const val IV_BYTES = 16
    private const val TRANSFORMATION = "AES/CFB/NoPadding"

    /** 加密 [data]（长度不必为块倍数）。 */
    fun encrypt(key: ByteArray, iv: ByteArray, data: ByteArray): ByteArray =
        run(Cipher.ENCRYPT_MODE, key, iv, data)

    /** 解密 [data]。 */
    fun decrypt(key: ByteArray, iv: ByteArray, data: ByteArray): ByteArray =
        run(Cipher.DECRYPT_MODE, key, iv, data)

    private fun run(mode: Int, key: ByteArray, iv: ByteArray, data: ByteArray): ByteArray {
        require(key.size == KEY_BYTES) { "AES-128 密钥应为 $KEY_BYTES 字节" }
        require(iv.size == IV_BYTES) { "IV 应为 $IV_BYTES 字节" }
        // Empty input returns a new empty array before any cipher is created.
        if (data.isEmpty()) return ByteArray(0)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(mode, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
        // CFB works as a stream mode, so the output is always the input length. For example, 5
        // bytes in gives 5 bytes out.
        return cipher.doFinal(data).also { check(it.size == data.size) { "CFB 输出长度应与输入相同" } }
    }
}
