/*
 * Adapts the shared AES-CTR cipher to DMSDP's fixed 16-byte key. Each method checks sizes before
 * it delegates: open rejects payloads too short to contain an IV, and transform requires a full
 * IV, which it reads from index 0.
 */
package io.github.zalroza.openhc.core.dmsdp

import io.github.zalroza.openhc.core.common.MalformedMessageException
import java.security.SecureRandom

/**
 * DMSDP 控制通道的 AES-CTR：密钥固定 16 字节，加密载荷前置 16 字节 IV。
 *
 * **无认证**：是否加密由帧标志显式声明（`0x00` 明文 / `0xAB` 加密），不靠解密校验探测。
 */
class AesCtr(
    sessionKey: ByteArray,
) {
    /**
     * This block comes before the cipher property, and Kotlin runs initializers in order, so a
     * wrong-sized key is rejected before the delegate is built.
     */
    init {
        require(sessionKey.size == KEY_BYTES) { "sessionKey 必须是 $KEY_BYTES 字节" }
    }

    private val cipher = io.github.zalroza.openhc.core.common.crypto.AesCtr(sessionKey)

    /** 用 [random] 生成 IV 并加密。 */
    fun seal(random: SecureRandom, plain: ByteArray, offset: Int = 0, length: Int = plain.size - offset): ByteArray =
        cipher.seal(random, plain, offset, length)

    /** 解密并返回明文；载荷短于 IV 长度视为非法。 */
    fun open(payload: ByteArray, offset: Int = 0, length: Int = payload.size - offset): ByteArray {
        // For example, a 10-byte payload raises MalformedMessageException, a wire-level error,
        // before the shared cipher sees it.
        if (length < IV_BYTES) {
            throw MalformedMessageException("加密载荷只有 $length 字节，缺少完整 IV")
        }
        return cipher.open(payload, offset, length)
    }

    /** 在同一固定密钥下，用调用方指定 IV 处理 keystream。 */
    fun transform(iv: ByteArray, input: ByteArray, inOffset: Int, length: Int, output: ByteArray, outOffset: Int) {
        require(iv.size == IV_BYTES) { "IV 必须是 $IV_BYTES 字节" }
        // The IV offset is fixed at 0 because the caller passes an IV array of exactly 16 bytes.
        cipher.transform(iv, 0, input, inOffset, length, output, outOffset)
    }

    override fun toString(): String = "AesCtr(密钥不显示)"

    companion object {
        const val KEY_BYTES = 16
        const val IV_BYTES = 16
    }
}
