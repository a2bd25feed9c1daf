/*
 * Runs the accessory side of a signed ephemeral key exchange. startResponse takes the peer's
 * challenge and X25519 key and draws its own key pair, salt and challenge once. It derives a
 * session key and returns its Ed25519 signature over both keys and both ids, encrypted under the
 * peer's challenge. endResponse decrypts the peer's signature with our challenge and checks it
 * against the lazily fetched peer key. It then returns an encrypted one-byte acknowledgement and
 * derives a service key. Each successful reply is cached, so a repeat returns the same string; any
 * failure moves ProtocolBase to ERROR.
 */
package io.github.zalroza.openhc.core.auth.hichain

import io.github.zalroza.openhc.core.auth.HcError
import io.github.zalroza.openhc.core.auth.LocalIdentity
import io.github.zalroza.openhc.core.auth.crypto.Ed25519Keys
import io.github.zalroza.openhc.core.auth.crypto.Hkdf
import io.github.zalroza.openhc.core.auth.crypto.Sha256
import io.github.zalroza.openhc.core.auth.crypto.X25519Keys
import java.security.SecureRandom

/**
 * The accessory-side STS mutual-authentication state machine.
 *
 * Two idempotent calls, then [wipe]. The `peerPublicKey` lambda defers fetching the peer's STS public
 * key until the end call.
 */
internal class StsServer(
    private val selfId: ByteArray,
    private val peerId: ByteArray,
    private val keyLength: Int,
    private val identity: LocalIdentity,
    private val random: SecureRandom,
    private val peerPublicKey: () -> ByteArray?,
) {
    private val base = ProtocolBase()
    private var selfEphemeralPrivate = ByteArray(0)
    private var selfEphemeralPublic = ByteArray(0)
    private var peerEphemeralPublic = ByteArray(0)
    private var peerChallenge = ByteArray(0)
    private var myChallenge = ByteArray(0)
    private var salt = ByteArray(0)
    private var sessionKey = ByteArray(0)
    /**
     * Once set, a cached reply is returned before any state check, so repeats do no work and draw
     * nothing new.
     */
    private var cachedStartResponse: String? = null
    private var cachedEndResponse: String? = null

    var serviceKey = ByteArray(0)
        private set

    /** Ephemeral DH + encrypted Ed25519 signature. Idempotent. */
    fun startResponse(request: StsStartRequest): String {
        cachedStartResponse?.let { return it }
        if (!base.canSendStartResponse()) throw HcFailure(HcError.PROTOCOL_STATE_ERROR)
        if (!KeyAgreementVersion.isPeerSupported(request.current, request.minimum)) {
            base.setState(ProtocolState.ERROR)
            throw HcFailure(HcError.VERSION_UNSUPPORT)
        }
        peerChallenge = request.challenge
        peerEphemeralPublic = request.epk

        // The key pair and salt are drawn only at INIT and reused otherwise.
        if (base.state == ProtocolState.INIT) {                     // draw only once (idempotent)
            selfEphemeralPrivate = random.draw(X25519Keys.KEY_LENGTH)
            selfEphemeralPublic = X25519Keys.publicKey(selfEphemeralPrivate)
            salt = random.draw(KeyAgreementConst.SALT_LENGTH)
        }
        // agree yields null on failure, which ends the session in ERROR before a session key is
        // stored.
        val shared = X25519Keys.agree(selfEphemeralPrivate, peerEphemeralPublic)
            ?: run { base.setState(ProtocolState.ERROR); throw HcFailure(HcError.COMPUTE_STS_SHARED_SECRET_FAILED) }
        sessionKey = Hkdf.sha256(shared, salt, KeyAgreementConst.STS_AUTH_INFO, KeyAgreementConst.STS_SESSION_KEY_LENGTH) // keyLength 16
        shared.fill(0)

        // Sign SHA256(selfEpk|selfId|peerEpk|peerId) with the local identity; encrypt with challenge.
        val digest = Sha256.digest(selfEphemeralPublic + selfId + peerEphemeralPublic + peerId)
        val signature = identity.sign(digest)
        // Each direction encrypts with the receiver's challenge: this payload uses peerChallenge,
        // and endResponse decrypts with myChallenge.
        val encAuthData = encryptPayload(sessionKey, signature, peerChallenge, random)

        // myChallenge is fixed at the first call, since endResponse needs the same value to
        // decrypt the peer's reply.
        if (base.state == ProtocolState.INIT) myChallenge = random.draw(KeyAgreementConst.CHALLENGE_LENGTH)
        val message = HiChainBuild.authStartResponse(
            encAuthData, myChallenge, selfEphemeralPublic, salt, selfId, PEER_USER_TYPE_ACCESSORY,
        )
        base.setState(ProtocolState.START_RESPONSE)
        cachedStartResponse = message
        return message
    }

    /** Verifies the peer signature and releases the key. */
    fun endResponse(request: StsEndRequest): String {
        cachedEndResponse?.let { return it }
        if (!base.canSendEndResponse()) throw HcFailure(HcError.PROTOCOL_STATE_ERROR)

        // maxPlain caps the plaintext size; a null result means decryption failed.
        val signature = decryptPayload(sessionKey, request.authData, myChallenge, maxPlain = KeyAgreementConst.STS_PLAIN_MAX)
            ?: run { base.setState(ProtocolState.ERROR); throw HcFailure(HcError.DECRYPT_FAILED) }
        if (signature.size > Ed25519Keys.SIGNATURE_LENGTH) { // at most an Ed25519 signature's length
            base.setState(ProtocolState.ERROR); throw HcFailure(HcError.MEMCPY_ERROR)
        }
        // The peer signs the same four fields in its own order, peer key and id first, mirroring
        // the digest signed in startResponse.
        val digest = Sha256.digest(peerEphemeralPublic + peerId + selfEphemeralPublic + selfId)
        // The key is fetched only here, and a null key fails the same way as a bad signature.
        val key = peerPublicKey()
        if (key == null || !Ed25519Keys.verify(key, digest, signature)) {
            base.setState(ProtocolState.ERROR); throw HcFailure(HcError.VERIFY_PROOF_FAILED)
        }

        // Single 0x00 confirmation payload, then derive the service key. `wipe` clears the session key.
        val message = HiChainBuild.authAckResponse(encryptPayload(sessionKey, byteArrayOf(0), peerChallenge, random))
        // The service key is derived only after verification, from the session key and salt at the
        // caller's keyLength.
        serviceKey = Hkdf.sha256(sessionKey, salt, KeyAgreementConst.RETURN_KEY_INFO, keyLength)
        base.setState(ProtocolState.FINISH)
        cachedEndResponse = message
        return message
    }

    /**
     * Cached replies, salt and public keys are kept, so repeat calls still return the stored
     * strings. A caller holding serviceKey sees zeros afterwards.
     */
    fun wipe() {
        selfEphemeralPrivate.fill(0); sessionKey.fill(0); serviceKey.fill(0)
    }

    private companion object {
        const val PEER_USER_TYPE_ACCESSORY = 0
    }
}
