/*
 * Thin wrappers over the Bouncy Castle X25519 routines. publicKey throws IllegalArgumentException
 * for a key that is not 32 bytes, whereas agree reports bad lengths and library failure as null.
 */
package io.github.zalroza.openhc.core.auth.crypto

import org.bouncycastle.math.ec.rfc7748.X25519

/**
 * X25519（RFC 7748）：密钥对与共享密钥协商。共享密钥固定 32 字节。
 */
internal object X25519Keys {
    internal const val KEY_LENGTH = 32

    /** 由私钥推出公钥。私钥须为 32 字节。 */
    fun publicKey(privateKey: ByteArray): ByteArray {
        require(privateKey.size == KEY_LENGTH) { "X25519 私钥必须是 $KEY_LENGTH 字节" }
        val publicKey = ByteArray(KEY_LENGTH)
        X25519.generatePublicKey(privateKey, 0, publicKey, 0)
        return publicKey
    }

    /**
     * 与对端公钥做共享运算；长度非法或库判定运算失败时返回 `null`。
     */
    fun agree(privateKey: ByteArray, peerPublicKey: ByteArray): ByteArray? {
        if (privateKey.size != KEY_LENGTH || peerPublicKey.size != KEY_LENGTH) return null
        val shared = ByteArray(KEY_LENGTH)
        // The library signals failure by returning false, and the filled buffer is then dropped
        // instead of returned.
        return if (X25519.calculateAgreement(privateKey, 0, peerPublicKey, 0, shared, 0)) shared else null
    }
}
