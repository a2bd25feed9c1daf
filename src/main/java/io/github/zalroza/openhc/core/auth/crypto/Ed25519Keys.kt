/*
 * Thin wrappers over the Bouncy Castle Ed25519 routines. publicKey and sign reject a seed that is
 * not 32 bytes with IllegalArgumentException, while verify never throws and reports any bad input
 * as false.
 */
package io.github.zalroza.openhc.core.auth.crypto

import org.bouncycastle.math.ec.rfc8032.Ed25519

/** Ed25519（RFC 8032）签名。种子与公钥均为 32 字节，签名为 64 字节。 */
internal object Ed25519Keys {
    internal const val KEY_LENGTH = 32
    /**
     * 256 / 4 = 64 bytes, twice the key length.
     */
    internal const val SIGNATURE_LENGTH = 256 / 4

    /** 由私钥种子推出公钥。 */
    fun publicKey(seed: ByteArray): ByteArray {
        require(seed.size == KEY_LENGTH) { "Ed25519 种子必须是 $KEY_LENGTH 字节" }
        val publicKey = ByteArray(KEY_LENGTH)
        Ed25519.generatePublicKey(seed, 0, publicKey, 0)
        return publicKey
    }

    fun sign(seed: ByteArray, message: ByteArray): ByteArray {
        require(seed.size == KEY_LENGTH) { "Ed25519 种子必须是 $KEY_LENGTH 字节" }
        val signature = ByteArray(SIGNATURE_LENGTH)
        // The signature is written into the preallocated 64-byte buffer, and the whole message
        // array is signed from offset 0.
        Ed25519.sign(seed, 0, message, 0, message.size, signature, 0)
        return signature
    }

    /** 校验失败返回 `false`；公钥或签名长度非法、库抛出异常时与验证失败无异。 */
    fun verify(publicKey: ByteArray, message: ByteArray, signature: ByteArray): Boolean {
        if (publicKey.size != KEY_LENGTH || signature.size != SIGNATURE_LENGTH) return false
        return try {
            Ed25519.verify(signature, 0, publicKey, 0, message, 0, message.size)
        } catch (e: RuntimeException) {
            // 库内部抛出的异常按校验失败处理。
            false
        }
    }
}
