/*
 * Builds the two byte strings the AUTH exchange needs: a raw RSA signature over a 20-byte token,
 * and the public key as a fixed little-endian word struct written out as a Base64 line. sign pads
 * the token by hand into a PKCS#1 v1.5 block and raises it to the private exponent. publicKey
 * derives the -n⁻¹ mod 2³² and R² mod n constants from the modulus and lays them out with
 * AdbMessage.putLe. Neither function keeps state between calls.
 */
package io.github.zalroza.openhc.core.common.adb

import io.github.zalroza.openhc.core.common.Base64
import java.math.BigInteger
import java.security.interfaces.RSAPrivateKey
import java.security.interfaces.RSAPublicKey

/**
 * 鉴权（AUTH）所需的几个数字运算。
 *
 * 挑战-响应用 RSA 2048 + SHA-1。
 *
 * PKCS#1 v1.5 的补位和 DigestInfo 自己拼出来，再用私钥做一次模幂运算。
 */
internal object AdbAuth {

    /**
     * publicKey rejects any modulus of another bit length, while sign only requires the key to
     * hold the padded block.
     */
    const val KEY_BITS = 2048
    const val TOKEN_BYTES = 20

    /**
     * 2048 / 32 = 64 words, so each big number in the public key struct takes 256 bytes.
     */
    private const val WORDS = KEY_BITS / 32

    // SHA-1 的 DigestInfo：固定 15 字节，接在 20 字节令牌前面。
    private val SHA1_DIGEST_INFO = byteArrayOf(
        0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14,
    )

    /**
     * 对令牌签名：PKCS#1 v1.5 补位后直接用私钥做一次 RSA 运算。
     */
    fun sign(token: ByteArray, key: RSAPrivateKey): ByteArray {
        require(token.size == TOKEN_BYTES) { "ADB 令牌应为 $TOKEN_BYTES 字节，实际 ${token.size}" }

        val modulus = key.modulus
        // Modulus length in bytes, rounded up; a 2048-bit modulus gives 256.
        val k = (modulus.bitLength() + 7) / 8
        val digestInfo = SHA1_DIGEST_INFO + token
        // The 11 bytes are 00 01, at least eight FF and the 00 separator; with a 35-byte
        // DigestInfo plus token, k must be at least 46.
        require(k >= digestInfo.size + 11) { "RSA 钥匙太短" }

        // PKCS#1 补位：00 01 FF..FF 00 | DigestInfo | 令牌
        val block = ByteArray(k)
        // block[0] stays zero from allocation, which keeps the padded integer below the modulus.
        block[1] = 0x01
        // For k = 256, indices 2..219 get FF, index 220 stays 00 as the separator, and 221..255
        // receive DigestInfo plus token.
        for (i in 2 until k - digestInfo.size - 1) block[i] = 0xFF.toByte()
        System.arraycopy(digestInfo, 0, block, k - digestInfo.size, digestInfo.size)

        // The sign argument 1 makes BigInteger read the block as unsigned, so a leading FF byte
        // cannot turn it negative.
        val packed = BigInteger(1, block).modPow(key.privateExponent, modulus)
        // The signature must be exactly k bytes, whatever length BigInteger produces.
        return packed.toFixed(k)
    }

    /**
     * 把公钥编码成模拟器认的格式。
     *
     * 这是 Android 的 RSAPublicKey 结构：一串固定的 32 位字，再转成 base64 字符串，
     * 后面接空格、注释和结尾的 NUL。它不是 X.509 SPKI。
     *
     * | 偏移 | 大小 | 内容                            |
     * | 0    |  4   | 字数（WORDS）                   |
     * | 4    |  4   | -n[0]^-1 mod 2^32               |
     * | 8    | 256  | 模数，低 32 位优先              |
     * | 264  | 256  | (2^2048)^2 mod n，低 32 位优先  |
     * | 520  |  4   | 公开指数                        |
     */
    fun publicKey(key: RSAPublicKey, comment: String): ByteArray {
        val n = key.modulus
        require(n.bitLength() == KEY_BITS) { "ADB 只认 ${KEY_BITS} 位的 RSA 钥匙" }

        // 2³² serves as the modulus for the one-word inverse below.
        val b32 = BigInteger.ONE.shiftLeft(32)

        // 524 = 4 + 4 + 256 + 256 + 4, matching the table above.
        val struct = ByteArray(524)
        var at = 0

        AdbMessage.putLe(struct, at, WORDS); at += 4
        // An RSA modulus is odd, so n mod 2³² has an inverse. negate().mod() brings the result
        // back into 0..2³²-1, and toInt keeps those 32 bits.
        AdbMessage.putLe(struct, at, n.mod(b32).modInverse(b32).negate().mod(b32).toInt()); at += 4
        struct.putWords(at, n); at += WORDS * 4
        // (2²⁰⁴⁸)² = 2⁴⁰⁹⁶, reduced mod n.
        struct.putWords(at, BigInteger.ONE.shiftLeft(KEY_BITS * 2).mod(n)); at += WORDS * 4
        // toInt keeps only the low 32 bits of the exponent.
        AdbMessage.putLe(struct, at, key.publicExponent.toInt())

        // The resulting text is Base64, one space, the comment, then a terminating NUL.
        val line = "${Base64.encode(struct)} $comment\u0000"
        return line.toByteArray(Charsets.UTF_8)
    }

    /** 大数拆成 WORDS 个 32 位数，低位字在前，每个字按小端序写入。 */
    private fun ByteArray.putWords(at: Int, value: BigInteger) {
        var v = value
        val mask = BigInteger.ONE.shiftLeft(32).subtract(BigInteger.ONE)
        for (i in 0 until WORDS) {
            AdbMessage.putLe(this, at + i * 4, v.and(mask).toInt())
            v = v.shiftRight(32)
        }
    }

    /**
     * toByteArray is two's complement, so a 256-byte value with its top bit set comes back as 257
     * bytes with a leading zero, which the first branch drops. A shorter value is left-padded with
     * zeros.
     */
    private fun BigInteger.toFixed(length: Int): ByteArray {
        val raw = toByteArray()
        if (raw.size == length) return raw
        val out = ByteArray(length)
        if (raw.size > length) {
            System.arraycopy(raw, raw.size - length, out, 0, length)
        } else {
            System.arraycopy(raw, 0, out, length - raw.size, raw.size)
        }
        return out
    }
}
