/*
 * Builds AES counter mode by hand on top of an ECB cipher. transform ECB-encrypts successive
 * counter blocks to make the keystream and XORs it into the output, one segment of up to 4096
 * bytes at a time. seal and open add or strip the 16-byte IV prefix around that core. Each
 * instance reuses one counter array and two 4096-byte buffers across calls, so concurrent calls on
 * the same instance would overwrite each other's state.
 */
package io.github.zalroza.openhc.core.common.crypto

import io.github.zalroza.openhc.core.common.MalformedMessageException
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * AES-128-CTR（128 位计数器，大端递增）。
 *
 * 密文单元 = `IV ‖ AES-CTR(密钥, 初始计数块=IV, 明文)`，计数器是整个 16 字节块按大端整体递增。
 * 无填充，长度保留。
 *
 * 密钥流按最多 4096 字节一段生成：先填好该段的计数器块，再以 ECB 一次加密得到密钥流。
 */
class AesCtr(key: ByteArray) {

    /**
     * Runs before the ecb initializer below, because Kotlin runs init blocks and property
     * initializers in declaration order. A bad key therefore fails here, before any cipher is
     * built.
     */
    init {
        require(key.size == KEY_BYTES) { "AES-128 密钥必须是 $KEY_BYTES 字节" }
    }

    /** 绑定本实例密钥的 AES/ECB 加密器，用于加密计数器块以生成密钥流。 */
    private val ecb: Cipher = Cipher.getInstance("AES/ECB/NoPadding").apply {
        init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"))
    }

    /** 当前计数器及按段复用的计数器块、密钥流缓冲。 */
    private val counter = ByteArray(BLOCK_BYTES)
    /**
     * Each buffer holds 256 blocks, exactly one segment of counters or keystream.
     */
    private val counterBlocks = ByteArray(CHUNK_BYTES)
    private val keystream = ByteArray(CHUNK_BYTES)

    /** 将 [input] 的 [length] 字节从 [inOffset] 起 XOR 密钥流，写入 [output] 自 [outOffset]。 */
    fun transform(
        iv: ByteArray, ivOffset: Int, input: ByteArray, inOffset: Int, length: Int,
        output: ByteArray, outOffset: Int,
    ) {
        // The IV needs 16 readable bytes starting at ivOffset.
        require(ivOffset >= 0 && ivOffset <= iv.size - BLOCK_BYTES) {
            "IV 范围非法: ivOffset=$ivOffset size=${iv.size}"
        }
        requireRange(input, inOffset, length, "输入")
        requireRange(output, outOffset, length, "输出")
        if (length == 0) return

        // The counter restarts from the IV on every call, so no counter state carries over between
        // calls.
        System.arraycopy(iv, ivOffset, counter, 0, BLOCK_BYTES)
        var processed = 0
        while (processed < length) {
            val segment = minOf(CHUNK_BYTES, length - processed)
            // The block count rounds up: a 20-byte tail needs 2 blocks, and the last 12 keystream
            // bytes go unused. Only the final segment can be partial.
            val segmentBlocks = (segment + BLOCK_BYTES - 1) / BLOCK_BYTES
            repeat(segmentBlocks) { block ->
                System.arraycopy(counter, 0, counterBlocks, block * BLOCK_BYTES, BLOCK_BYTES)
                increment(counter)
            }
            // ECB 加密计数器块即得密钥流；随后逐字节异或。
            ecb.doFinal(counterBlocks, 0, segmentBlocks * BLOCK_BYTES, keystream, 0)
            val sourceBase = inOffset + processed
            val destinationBase = outOffset + processed
            repeat(segment) { i ->
                output[destinationBase + i] = (input[sourceBase + i].toInt() xor keystream[i].toInt()).toByte()
            }
            processed += segment
        }
    }

    /** 用 [random] 生成随机 IV、加密 [plain]，返回 `IV ‖ 密文`。 */
    fun seal(random: SecureRandom, plain: ByteArray, offset: Int = 0, length: Int = plain.size - offset): ByteArray {
        requireRange(plain, offset, length, "明文")
        val iv = ByteArray(IV_BYTES).also { random.nextBytes(it) }
        return ByteArray(IV_BYTES + length).also { out ->
            System.arraycopy(iv, 0, out, 0, IV_BYTES)
            transform(iv, 0, plain, offset, length, out, IV_BYTES)
        }
    }

    /** 解密 `IV ‖ 密文` 单元，返回明文（长度 = 单元总长 − 16）。 */
    fun open(sealed: ByteArray, offset: Int = 0, length: Int = sealed.size - offset): ByteArray {
        requireRange(sealed, offset, length, "加密单元")
        // A unit of exactly 16 bytes is valid and yields an empty plaintext.
        if (length < IV_BYTES) throw MalformedMessageException("加密单元只有 $length 字节，不够 $IV_BYTES 字节的 IV")
        val plainLength = length - IV_BYTES
        val out = ByteArray(plainLength)
        // The IV sits in the first 16 bytes of the unit and the ciphertext follows it, both read
        // from the same array.
        transform(sealed, offset, sealed, offset + IV_BYTES, plainLength, out, 0)
        return out
    }

    override fun toString(): String = "AesCtr(密钥不显示)"

    companion object {
        const val KEY_BYTES = 16
        const val IV_BYTES = 16
        private const val BLOCK_BYTES = 16
        private const val CHUNK_BYTES = 4096

        /** 计数器块整体按大端加一（自低位向高位进位，无进位即停止）。 */
        private fun increment(counter: ByteArray) {
            for (i in BLOCK_BYTES - 1 downTo 0) {
                // For example, a counter ending 00 FF becomes 01 00: the FF wraps to 00 and the
                // carry moves one byte left. An all-FF counter wraps to all zeros.
                val v = (counter[i].toInt() and 0xFF) + 1
                counter[i] = v.toByte()
                if (v <= 0xFF) return
            }
        }

        private fun requireRange(data: ByteArray, offset: Int, length: Int, what: String) {
            // Written as offset <= size - length rather than offset + length <= size, so a huge
            // length cannot overflow Int and slip past the check.
            require(offset >= 0 && length >= 0 && offset <= data.size - length) {
                "${what}范围非法: offset=$offset length=$length size=${data.size}"
            }
        }
    }
}
