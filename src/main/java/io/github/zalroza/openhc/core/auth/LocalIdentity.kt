/*
 * Holds one local identity for a service: an authId and a 32-byte Ed25519 seed, with the public
 * key derived from the seed once, at construction. Every byte array is copied on the way in and
 * again on each read, so callers never share the stored buffers.
 */
package io.github.zalroza.openhc.core.auth

import io.github.zalroza.openhc.core.auth.crypto.Ed25519Keys

/**
 * 本机侧的一对身份：本机在某条业务服务上使用的 authID，以及和它对应的 Ed25519 私钥。
 *
 * 私钥不登入日志（[toString] 不显示密钥内容）。
 */
class LocalIdentity(
    val serviceId: ServiceId,
    authId: ByteArray,
    privateKey: ByteArray,
) {
    private val id: ByteArray = authId.copyOf()

    private val seed: ByteArray = privateKey.copyOf()

    /**
     * This runs before the derivation below, so the derivation only ever sees a 32-byte seed.
     */
    init {
        require(id.size in 1..64) { "authId 长度必须是 1～64 字节" }
        require(seed.size == 32) { "私钥必须是 32 字节" }
    }

    /** 由私钥派生（RFC 8032）。 */
    private val derivedPublicKey: ByteArray = Ed25519Keys.publicKey(seed)

    val publicKey: ByteArray get() = derivedPublicKey.copyOf()

    val authId: ByteArray get() = id.copyOf()

    val privateKey: ByteArray get() = seed.copyOf()

    internal fun sign(message: ByteArray): ByteArray = Ed25519Keys.sign(seed, message)

    /** 判断这是不是 (serviceId, authId) 要找的那组身份。 */
    internal fun matches(serviceId: ServiceId, authId: ByteArray): Boolean =
        this.serviceId == serviceId && this.id.contentEquals(authId)

    override fun toString(): String = "LocalIdentity(${id.size} 字节身份，私钥不显示)"
}
