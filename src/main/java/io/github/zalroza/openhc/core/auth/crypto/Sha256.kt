/*
 * Hashes the parts as one joined stream with no separators, so the parts "ab", "c" and the parts
 * "a", "bc" give the same digest.
 */
package io.github.zalroza.openhc.core.auth.crypto

import java.security.MessageDigest

/** SHA-256，按顺序对各段输入求摘要。 */
internal object Sha256 {
    fun digest(vararg parts: ByteArray): ByteArray {
        val digest = MessageDigest.getInstance("SHA-256")
        parts.forEach(digest::update)
        return digest.digest()
    }
}
