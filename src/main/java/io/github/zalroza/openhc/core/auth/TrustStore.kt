package io.github.zalroza.openhc.core.auth

import java.io.IOException

/**
 * 可信库的持久化边界。
 */
interface TrustStore {
    /**
     * 配对成功时的持久化动作：提交"本机身份 + 对端公钥"。
     *
     * 失败时抛出 [IOException]。
     */
    @Throws(IOException::class)
    fun commitPairing(identity: LocalIdentity, peer: TrustedPeer)

    /** 读取某条业务服务上**本机**的身份。 */
    fun findLocalIdentity(serviceId: ServiceId, authId: ByteArray): LocalIdentity?

    /** 读取某条业务服务上的**对端**身份。 */
    fun findPeer(serviceId: ServiceId, authId: ByteArray): TrustedPeer?
}
