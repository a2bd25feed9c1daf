/*
 * Wraps the 32-byte service identifier, built either by hashing the UTF-8 package name and service
 * type or by restoring stored bytes. Equality and hashing use the array contents, so two instances
 * with the same bytes act as the same map key. The array is copied when restored and on every
 * read.
 */
package io.github.zalroza.openhc.core.auth

import io.github.zalroza.openhc.core.auth.crypto.Sha256
import io.github.zalroza.openhc.core.common.identity.AuthServiceIdentity
import io.github.zalroza.openhc.core.common.toHex

/**
 * 服务标识 `serviceID` = SHA-256(包名 UTF-8, 服务类型 UTF-8)，固定 32 字节。
 */
class ServiceId private constructor(private val bytes: ByteArray) {
    fun toByteArray(): ByteArray = bytes.copyOf()

    override fun equals(other: Any?): Boolean = other is ServiceId && other.bytes.contentEquals(bytes)

    override fun hashCode(): Int = bytes.contentHashCode()

    /**
     * Shows only a hex prefix so log lines stay short.
     */
    override fun toString(): String = "ServiceId(${bytes.copyOf(4).toHex()}…)"

    companion object {
        /** 服务标识固定字节数。 */
        const val SIZE: Int = 32

        /** 由包名和服务类型算出服务标识。 */
        fun of(service: AuthServiceIdentity): ServiceId {
            val digest = Sha256.digest(
                service.packageName.toByteArray(Charsets.UTF_8),
                service.serviceType.toByteArray(Charsets.UTF_8),
            )
            return ServiceId(digest)
        }

        /** 从存储或帧字段恢复；长度不对说明数据被改坏了。 */
        fun fromBytes(bytes: ByteArray): ServiceId {
            // Rejects any other length, such as a truncated field, before a copy of the caller's
            // array is kept.
            require(bytes.size == SIZE) { "ServiceId 必须是 $SIZE 字节" }
            return ServiceId(bytes.copyOf())
        }
    }
}
