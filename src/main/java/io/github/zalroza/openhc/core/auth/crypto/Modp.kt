/*
 * Holds two fixed primes keyed by their byte length, and does modular exponentiation and
 * peer-value checks over them. Callers pass 384 or 256, which prime maps to the matching prime;
 * any other length throws, so modPow and isValidPublicValue fail the same way. Byte arrays are
 * read as unsigned big-endian numbers, and results come back left-padded to that length.
 */
package io.github.zalroza.openhc.core.auth.crypto

import java.math.BigInteger

/**
 * RFC 3526 定义的 MODP 群（group 14 / 15）的素数与模幂运算。
 */
internal object Modp {
    /** 3072 位群（RFC 3526 group 15）的十六进制素数。 */
    val P3072: BigInteger = BigInteger(
        "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74" +
            "020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F1437" +
            "4FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED" +
            "EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF05" +
            "98DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB" +
            "9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3B" +
            "E39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF695581718" +
            "3995497CEA956AE515D2261898FA051015728E5A8AAAC42DAD33170D04507A33" +
            "A85521ABDF1CBA64ECFB850458DBEF0A8AEA71575D060C7DB3970F85A6E1E4C7" +
            "ABF5AE8CDB0933D71E8C94E04A25619DCEE3D2261AD2EE6BF12FFA06D98A086" +
            "4D87602733EC86A64521F2B18177B200CBBE117577A615D6C770988C0BAD946E" +
            "208E24FA074E5AB3143DB5BFCE0FD108E4B82D120A93AD2CAFFFFFFFFFFFFFFFF",
        16,
    )

    /** 2048 位群（RFC 3526 group 14）的十六进制素数。 */
    val P2048: BigInteger = BigInteger(
        "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74" +
            "020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F1437" +
            "4FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED" +
            "EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF05" +
            "98DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB" +
            "9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3B" +
            "E39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF695581718" +
            "3995497CEA956AE515D2261898FA051015728E5A8AACAA68FFFFFFFFFFFFFFFF",
        16,
    )

    /** 3072 位素数的字节长度。 */
    internal const val LENGTH_3072 = 3072 / 8

    /** 2048 位素数的字节长度。 */
    internal const val LENGTH_2048 = 2048 / 8

    fun prime(length: Int): BigInteger = when (length) {
        LENGTH_3072 -> P3072
        LENGTH_2048 -> P2048
        else -> throw IllegalArgumentException("不支持的素数长度: $length")
    }

    /** `base ^ exponent mod prime` 求幂，结果按 [length] 定长（过短左补零、过长拒绝）。 */
    fun modPow(base: ByteArray, exponent: ByteArray, length: Int): ByteArray {
        // The signum of 1 reads base and exponent as unsigned, so a leading 0x80 byte is not taken
        // as negative.
        val result = BigInteger(1, base)
            .modPow(BigInteger(1, exponent), prime(length))
        return result.toFixedLength(length)
    }

    /** 对端公钥须落在 `(1, prime-1)` 内，否则共享值只有几个可枚举的退化值，等同放弃交换。 */
    fun isValidPublicValue(value: ByteArray, length: Int): Boolean {
        // A value longer than the prime cannot be in range; shorter values are read as if padded
        // with leading zeros.
        if (value.size > length) return false
        val y = BigInteger(1, value)
        // Both bounds are strict, so 0, 1, prime - 1 and anything at or above the prime are
        // rejected, while 2 passes.
        return y > BigInteger.ONE && y < prime(length).subtract(BigInteger.ONE)
    }

    private fun BigInteger.toFixedLength(length: Int): ByteArray {
        val raw = toByteArray()
        // BigInteger 序列化时会为非负数补一个符号字节，去掉它。
        val stripped = if (raw.size > 1 && raw[0] == 0.toByte()) raw.copyOfRange(1, raw.size) else raw
        // This holds for every modPow result, since the result is below the prime and so fits in
        // length bytes.
        check(stripped.size <= length) { "模幂结果超出素数长度" }
        return ByteArray(length).also {
            // Right-aligns the value: 0x01FF with length 256 gives 254 zero bytes followed by 01
            // FF.
            System.arraycopy(stripped, 0, it, length - stripped.size, stripped.size)
        }
    }
}
