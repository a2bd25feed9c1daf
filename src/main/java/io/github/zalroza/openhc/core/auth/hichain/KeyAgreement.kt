package io.github.zalroza.openhc.core.auth.hichain

import io.github.zalroza.openhc.core.auth.crypto.AesGcm
import java.security.SecureRandom

internal fun SecureRandom.draw(length: Int): ByteArray = ByteArray(length).also(::nextBytes)

/** Copy truncated or zero-padded to 16 bytes. */
internal fun ByteArray.padded16(): ByteArray = copyOf(16)

/** AES-GCM encrypts with a fresh random 12-byte nonce, prepended to the result. */
internal fun encryptPayload(key: ByteArray, plain: ByteArray, aad: ByteArray, random: SecureRandom): ByteArray {
    // Each call draws a new nonce, because reusing one under the same GCM key breaks
    // confidentiality and integrity.
    val nonce = random.draw(KeyAgreementConst.GCM_NONCE_LENGTH)
    return nonce + AesGcm.encrypt(key, nonce, aad, plain)
}

/** Decrypts a nonce-prefixed GCM ciphertext; null on tag failure or oversized output. */
internal fun decryptPayload(key: ByteArray, cipher: ByteArray, aad: ByteArray, maxPlain: Int): ByteArray? {
    // After the nonce there must be more than the 16-byte tag.
    if (cipher.size < KeyAgreementConst.GCM_NONCE_LENGTH || cipher.size - KeyAgreementConst.GCM_NONCE_LENGTH <= 16) return null
    // The shortest accepted input is 29 bytes: a 12-byte nonce, at least 1 ciphertext byte and the
    // 16-byte tag. An empty plaintext is therefore rejected.
    val nonce = cipher.copyOfRange(0, KeyAgreementConst.GCM_NONCE_LENGTH)
    val sealed = cipher.copyOfRange(KeyAgreementConst.GCM_NONCE_LENGTH, cipher.size)
    val plain = AesGcm.decrypt(key, nonce, aad, sealed) ?: return null
    // The size limit is applied only after the tag has verified.
    return if (plain.size > maxPlain) null else plain
}
