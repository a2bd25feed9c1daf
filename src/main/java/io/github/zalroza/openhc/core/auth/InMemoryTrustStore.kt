/*
 * Keeps local identities and trusted peers in two lists copied from the initial snapshot, and
 * every public method is synchronized on the instance. Lookups return the first entry that
 * matches. commitPairing replaces entries whose service and auth id match the new identity or
 * peer, and snapshot returns copies that later changes do not affect.
 */
package io.github.zalroza.openhc.core.auth

/** 线程安全的内存实现。 */
class InMemoryTrustStore(
    initial: TrustStoreSnapshot = TrustStoreSnapshot.EMPTY,
) : TrustStore {
    private val identities = initial.identities.toMutableList()
    private val peers = initial.peers.toMutableList()

    @Synchronized
    override fun findLocalIdentity(
        serviceId: ServiceId,
        authId: ByteArray,
    ): LocalIdentity? = identities.firstOrNull { it.matches(serviceId, authId) }

    @Synchronized
    override fun findPeer(
        serviceId: ServiceId,
        authId: ByteArray,
    ): TrustedPeer? = peers.firstOrNull { it.matches(serviceId, authId) }

    @Synchronized
    override fun commitPairing(
        identity: LocalIdentity,
        peer: TrustedPeer,
    ) {
        // Removing before adding means the lookups, which take the first match, cannot keep
        // returning a stale entry.
        identities.removeAll { it.matches(identity.serviceId, identity.authId) }
        identities.add(identity)
        peers.removeAll { it.matches(peer.serviceId, peer.authId) }
        peers.add(peer)
    }

    @Synchronized
    fun removePeer(
        serviceId: ServiceId,
        authId: ByteArray,
    ): Boolean = peers.removeAll { it.matches(serviceId, authId) }

    @Synchronized
    fun snapshot(): TrustStoreSnapshot =
        TrustStoreSnapshot(
            identities = identities.toList(),
            peers = peers.toList(),
        )
}
