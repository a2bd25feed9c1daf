/*
 * Wraps the shared AES-CTR cipher for a 16-byte session key. seal returns a fresh IV followed by
 * the ciphertext. open rejects units too short to hold an IV before passing the slice to the
 * shared cipher. decryptInto decrypts with an IV the caller supplies, writing straight into an
 * existing buffer.
 */
package io.github.zalroza.openhc.core.hisight.crypto

import io.github.zalroza.openhc.core.common.MalformedMessageException

import java.security.SecureRandom

/**
 * AES-128 CTR，使用 16 字节会话密钥。
 */
class AesCtr(sessionKey: ByteArray) {
    /**
     * This block is declared above cipher, so the key length is checked before the shared cipher
     * is built.
     */
    init {
        require(sessionKey.size == KEY_BYTES) { "会话密钥必须是 16 字节" }
    }

    private val cipher = io.github.zalroza.openhc.core.common.crypto.AesCtr(sessionKey)

    /** 加密：16 字节初始向量 + 密文。 */
    fun seal(plain: ByteArray, random: SecureRandom): ByteArray =
        cipher.seal(random, plain)

    /** 按对端发来的单元解密；offset/length 让收包器可以直接传原始缓冲区。 */
    @Throws(MalformedMessageException::class)
    fun open(unit: ByteArray, offset: Int = 0, length: Int = unit.size - offset): ByteArray {
        if (length < IV_BYTES) throw MalformedMessageException("加密单元不足 16 字节，缺少 IV")
        return cipher.open(unit, offset, length)
    }

    /** 用给定的 IV 把 input 中的数据解密写入 output。 */
    fun decryptInto(
        iv: ByteArray,
        ivOffset: Int,
        input: ByteArray,
        inOffset: Int,
        length: Int,
        output: ByteArray,
        outOffset: Int,
    ) {
        cipher.transform(iv, ivOffset, input, inOffset, length, output, outOffset)
    }

    companion object {
        const val KEY_BYTES = 16
        const val IV_BYTES = 16
    }
}
