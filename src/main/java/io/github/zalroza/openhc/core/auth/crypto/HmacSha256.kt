/*
 * Computes a one-shot 32-byte HMAC-SHA256 tag with a fresh Mac for each call; Hkdf uses it for
 * both extract and expand.
 */
package io.github.zalroza.openhc.core.auth.crypto

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** HMAC-SHA256。 */
internal object HmacSha256 {
    internal const val LENGTH = 256 / 8

    fun mac(key: ByteArray, data: ByteArray): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        // JCA 不接受零长度密钥；HMAC 会把密钥补零到块长，单个零字节与空密钥结果相同。
        mac.init(SecretKeySpec(if (key.isEmpty()) ByteArray(1) else key, "HmacSHA256"))
        return mac.doFinal(data)
    }
}
