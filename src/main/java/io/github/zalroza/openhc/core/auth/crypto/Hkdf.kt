/*
 * Extracts a key from ikm and salt, then expands it to length bytes with HMAC-SHA256; an empty
 * salt reaches HmacSha256 as an empty key.
 */
package io.github.zalroza.openhc.core.auth.crypto

/**
 * HKDF（RFC 5869），哈希为 SHA-256。
 */
internal object Hkdf {
    fun sha256(ikm: ByteArray, salt: ByteArray, info: ByteArray, length: Int): ByteArray {
        require(length in 1..255 * HmacSha256.LENGTH) { "HKDF 输出长度非法: $length" }
        val prk = HmacSha256.mac(salt, ikm)

        val okm = ByteArray(length)
        var block = ByteArray(0)
        var copied = 0
        var counter = 1
        while (copied < length) {
            // Each block hashes the previous block, info and a one-byte counter, and the length
            // check caps that counter at 255; for length 40 the loop takes 32 bytes, then 8.
            block = HmacSha256.mac(prk, block + info + byteArrayOf(counter.toByte()))
            val take = minOf(block.size, length - copied)
            System.arraycopy(block, 0, okm, copied, take)
            copied += take
            counter++
        }
        return okm
    }
}
