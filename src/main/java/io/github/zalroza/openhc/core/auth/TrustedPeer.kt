/*
 * Records a trusted peer for a service: its authId, its 32-byte Ed25519 public key, and a one-byte
 * userType and pairType, which default to controller and bind. Arrays are copied in and on each
 * read. matches provides the (serviceId, authId) test that TrustStoreSnapshot uses for its
 * duplicate check.
 */
package io.github.zalroza.openhc.core.auth

/**
 * 对端在某条业务服务上的身份，以及它的 Ed25519 公钥。
 *
 * `userType`（对端类型）与 `pairType`（配对类型）各占一个字节。
 */
class TrustedPeer(
    val serviceId: ServiceId,
    authId: ByteArray,
    publicKey: ByteArray,
    val userType: Int = USER_TYPE_CONTROLLER,
    val pairType: Int = PAIR_TYPE_BIND,
) {
    private val id: ByteArray = authId.copyOf()

    private val key: ByteArray = publicKey.copyOf()

    init {
        // This is the same 1..64 authId rule as LocalIdentity and the codec's length byte.
        require(id.size in 1..64) { "authId 长度必须是 1～64 字节" }
        require(key.size == 32) { "公钥必须是 32 字节" }
        // 两个字段在字节格式里各写成一个字节
        require(userType in 0..0xFF && pairType in 0..0xFF) { "userType/pairType 越界" }
    }

    val authId: ByteArray get() = id.copyOf()

    val publicKey: ByteArray get() = key.copyOf()

    internal fun matches(serviceId: ServiceId, authId: ByteArray): Boolean =
        this.serviceId == serviceId && this.id.contentEquals(authId)

    override fun toString(): String = "TrustedPeer(${id.size} 字节身份, userType=$userType, pairType=$pairType)"

    companion object {
        const val USER_TYPE_CONTROLLER: Int = 1

        const val USER_TYPE_ACCESSORY: Int = 0

        const val PAIR_TYPE_BIND: Int = 0

        const val PAIR_TYPE_AUTH: Int = 1
    }
}
