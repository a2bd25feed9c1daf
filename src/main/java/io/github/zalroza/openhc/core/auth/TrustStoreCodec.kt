/*
 * Turns a trust-store snapshot into bytes and parses it back. Encoding writes a header, then the
 * local identities, then the peers. Decoding reads them in the same order and checks the header,
 * each authId length and each stored key pair. Any mismatch, including a duplicate rejected by
 * TrustStoreSnapshot, surfaces as MalformedMessageException.
 */
package io.github.zalroza.openhc.core.auth

import io.github.zalroza.openhc.core.common.ByteReader
import io.github.zalroza.openhc.core.common.ByteWriter
import io.github.zalroza.openhc.core.common.MalformedMessageException
import java.security.MessageDigest

/**
 * 可信库快照的字节格式。
 *
 * 整体：`magic("OHTS") | ver(u16 大端) | nId(u16) | {localIdentity} * nId | nPeer(u16) | {peer} * nPeer`。
 */
object TrustStoreCodec {
    /** 头一块字节 "OHTS"：不是这个就不是可信库。 */
    private val MAGIC = byteArrayOf(79, 72, 84, 83)

    /** 当前认识的格式版本。 */
    const val FORMAT_VERSION = 1

    /** 条数的头字段是 2 字节。 */
    private const val MAX_RECORDS = 0xFFFF

    /** 快照编成字节。 */
    fun encode(snapshot: TrustStoreSnapshot): ByteArray {
        // Both counts are written as u16, so more than 65535 records could not be represented.
        require(snapshot.identities.size <= MAX_RECORDS && snapshot.peers.size <= MAX_RECORDS) { "记录过多" }
        // An empty snapshot encodes to 10 bytes: 4 for magic, 2 for version and 2 for each zero
        // count.
        val w = ByteWriter(256).bytes(MAGIC).u16Be(FORMAT_VERSION)
        w.u16Be(snapshot.identities.size)
        for (identity in snapshot.identities) {
            // Each identity record is 32 + 1 + n + 32 + 32 bytes, so a 16-byte authId gives 113
            // bytes. The authId is held in a local so the length and the bytes come from one copy.
            val authId = identity.authId
            w.bytes(identity.serviceId.toByteArray())
                .u8(authId.size)
                .bytes(authId)
                .bytes(identity.privateKey)
                .bytes(identity.publicKey)
        }
        w.u16Be(snapshot.peers.size)
        for (peer in snapshot.peers) {
            // Each peer record is 32 + 1 + n + 32 + 1 + 1 bytes. The one-byte length always fits
            // because authId is limited to 64.
            val authId = peer.authId
            w.bytes(peer.serviceId.toByteArray())
                .u8(authId.size)
                .bytes(authId)
                .bytes(peer.publicKey)
                .u8(peer.userType)
                .u8(peer.pairType)
        }
        return w.toByteArray()
    }

    /**
     * 字节还原成快照。
     *
     * @throws MalformedMessageException 数据坏了：魔数不对、版本不认识、authId 长度非法、
     * 公钥与私钥不匹配、尾巴有多余数据，或内容不合法。
     */
    @Throws(MalformedMessageException::class)
    fun decode(data: ByteArray): TrustStoreSnapshot {
        val r = ByteReader(data)
        if (!MessageDigest.isEqual(r.bytes(MAGIC.size), MAGIC)) {
            throw MalformedMessageException("信任库魔数不对")
        }
        val version = r.u16Be()
        if (version != FORMAT_VERSION) {
            throw MalformedMessageException("不认识的信任库版本: $version")
        }
        var identities = ArrayList<LocalIdentity>()
        repeat(r.u16Be()) {
            val serviceId = ServiceId.fromBytes(r.bytes(ServiceId.SIZE))
            // authIdLength consumes the length byte first, so this read takes exactly that many
            // bytes.
            val authId = r.bytes(authIdLength(r))
            val privateKey = r.bytes(32)
            val publicKey = r.bytes(32)
            val identity = LocalIdentity(serviceId, authId, privateKey)
            // 存下的公钥用来核对由私钥派生的那一份，两份对不上说明数据被改过。
            if (!MessageDigest.isEqual(identity.publicKey, publicKey)) {
                throw MalformedMessageException("信任库里的本机公钥与私钥不匹配")
            }
            identities.add(identity)
        }
        val peers = ArrayList<TrustedPeer>()
        repeat(r.u16Be()) {
            val serviceId = ServiceId.fromBytes(r.bytes(ServiceId.SIZE))
            val authId = r.bytes(authIdLength(r))
            val publicKey = r.bytes(32)
            val userType = r.u8()
            val pairType = r.u8()
            peers.add(TrustedPeer(serviceId, authId, publicKey, userType, pairType))
        }
        // Leftover bytes mean the counts disagree with the payload, so the whole snapshot is
        // refused.
        if (r.remaining != 0) throw MalformedMessageException("信任库结尾有多余数据: ${r.remaining} 字节")
        return try {
            TrustStoreSnapshot(identities, peers)
        } catch (e: IllegalArgumentException) {
            // 字段对但内容不合法（比如重复），对外统一是"坏数据"。
            throw MalformedMessageException("信任库内容非法: ${e.message}")
        }
    }

    /** 读一个字节的 authId 长度，只认 1～64。 */
    @Throws(MalformedMessageException::class)
    private fun authIdLength(r: ByteReader): Int {
        // This is the same 1..64 rule that LocalIdentity and TrustedPeer enforce, so their
        // constructors never reject a decoded authId.
        val length = r.u8()
        if (length !in 1..64) throw MalformedMessageException("authId 长度非法: $length")
        return length
    }
}
