/*
 * Keeps its own copies of the identity list and the peer list, and refuses duplicates at
 * construction. Any snapshot that exists, including one built by TrustStoreCodec, therefore has at
 * most one entry per (serviceId, authId) in each list.
 */
package io.github.zalroza.openhc.core.auth

/**
 * 可信库的**快照**：某一刻的全部本机身份与对端记录。
 *
 * 它的字节形式由 [TrustStoreCodec] 负责。
 */
class TrustStoreSnapshot(
    identities: List<LocalIdentity>,
    peers: List<TrustedPeer>,
) {
    val identities: List<LocalIdentity> = identities.toList()

    val peers: List<TrustedPeer> = peers.toList()

    init {
        // 同一 (serviceId, authId) 在本机身份和对端记录里各只能出现一次
        for (i in this.identities.indices) {
            // Each entry is compared with every earlier one, which is quadratic in list size. A
            // key may still appear once as an identity and once as a peer.
            for (j in 0 until i) {
                require(!this.identities[j].matches(this.identities[i].serviceId, this.identities[i].authId)) {
                    "本机身份重复"
                }
            }
        }
        for (i in this.peers.indices) {
            for (j in 0 until i) {
                require(!this.peers[j].matches(this.peers[i].serviceId, this.peers[i].authId)) {
                    "对端记录重复"
                }
            }
        }
    }

    override fun toString(): String = "TrustStoreSnapshot(${identities.size} 个本机身份, ${peers.size} 个对端)"

    companion object {
        val EMPTY: TrustStoreSnapshot = TrustStoreSnapshot(emptyList(), emptyList())
    }
}
