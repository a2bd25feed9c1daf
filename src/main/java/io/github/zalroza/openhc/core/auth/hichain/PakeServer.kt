/*
 * Runs the accessory side of a PIN-based key agreement. startResponse draws a salt, a challenge
 * and a secret exponent, and returns a public value raised from a base derived from the PIN.
 * endResponse raises the client's value to the same exponent and splits an HKDF output into
 * session and HMAC keys. It then checks the client's confirmation MAC and returns its own.
 * ProtocolBase allows a repeat of the latest step, but any failure moves it to ERROR and blocks
 * later calls.
 */
package io.github.zalroza.openhc.core.auth.hichain

import io.github.zalroza.openhc.core.auth.HcError
import io.github.zalroza.openhc.core.auth.crypto.Hkdf
import io.github.zalroza.openhc.core.auth.crypto.HmacSha256
import io.github.zalroza.openhc.core.auth.crypto.Modp
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * The accessory-side HiChain pair-setup state machine.
 *
 * Drive it in order: [startResponse], [endResponse], then [wipe].
 */
internal class PakeServer(
    private val pin: ByteArray,
    private val keyLength: Int,
    val selfId: ByteArray,
    private val random: SecureRandom,
) {
    private val base = ProtocolBase()
    private var salt = ByteArray(0)
    var selfChallenge = ByteArray(0)
        private set
    var peerChallenge = ByteArray(0)
        private set
    private var esk = ByteArray(0)
    var sessionKey = ByteArray(0)
        private set
    private var hmacKey = ByteArray(0)
    var serviceKey = ByteArray(0)
        private set

    /** Builds the PIN-bound public value `bs`. Idempotent. */
    fun startResponse(request: PakeStartRequest): String {
        // A repeat passes this check because lastState stays INIT after the first call.
        if (!base.canSendStartResponse()) throw HcFailure(HcError.PROTOCOL_STATE_ERROR)
        if (!KeyAgreementVersion.isPeerSupported(request.current, request.minimum)) {
            base.setState(ProtocolState.ERROR)
            throw HcFailure(HcError.VERSION_UNSUPPORT)
        }
        // On a repeat the state is already START_RESPONSE, so salt, challenge and esk are reused
        // and bs comes out the same.
        if (base.state == ProtocolState.INIT) {                      // draw only once (idempotent)
            salt = random.draw(KeyAgreementConst.SALT_LENGTH)
            selfChallenge = random.draw(KeyAgreementConst.CHALLENGE_LENGTH)
            esk = random.draw(KeyAgreementConst.PAKE_ESK_LENGTH)
        }
        val pinKey = Hkdf.sha256(pin, salt, KeyAgreementConst.SPEKE_BASE_INFO, KeyAgreementConst.HKDF_SECRET_LENGTH) // HKDF(pin, salt)
        val basePoint = Modp.modPow(pinKey, byteArrayOf(2), KeyAgreementConst.PRIME_LENGTH) // g' = pinKey^2
        // pinKey is only needed to form the base, so it is zeroed at once.
        pinKey.fill(0)
        val bs = Modp.modPow(basePoint, esk, KeyAgreementConst.PRIME_LENGTH) // bs = g'^esk
        val message = HiChainBuild.pakeResponse(selfChallenge, salt, bs)
        base.setState(ProtocolState.START_RESPONSE)
        return message
    }

    /** Verifies the client's confirmation and releases the key. */
    fun endResponse(request: PakeEndRequest): String {
        if (!base.canSendEndResponse()) throw HcFailure(HcError.PROTOCOL_STATE_ERROR)
        // peerChallenge is stored before validation, so it holds the client's value even when this
        // call throws.
        peerChallenge = request.challenge
        if (!Modp.isValidPublicValue(request.epk, KeyAgreementConst.PRIME_LENGTH)) {
            sessionKey = ByteArray(0); hmacKey = ByteArray(0)
            base.setState(ProtocolState.ERROR)
            throw HcFailure(HcError.GENERATE_SESSION_KEY_FAILED)
        }
        val rawSecret = Modp.modPow(request.epk, esk, KeyAgreementConst.PRIME_LENGTH) // sere = epk^esk
        val derived = Hkdf.sha256(rawSecret, salt, KeyAgreementConst.SPEKE_SESSION_KEY_INFO, KeyAgreementConst.HKDF_SECRET_LENGTH)
        rawSecret.fill(0)
        sessionKey = derived.copyOfRange(0, KeyAgreementConst.PAKE_SESSION_KEY_LENGTH) // keyLength 16
        // copyOf pads with zero bytes or truncates, so the HMAC key always has
        // PAKE_HMAC_KEY_LENGTH bytes whatever is left of derived.
        hmacKey = derived.copyOfRange(KeyAgreementConst.PAKE_SESSION_KEY_LENGTH, derived.size).copyOf(KeyAgreementConst.PAKE_HMAC_KEY_LENGTH) // HMAC-SHA256 key
        derived.fill(0)
        // The client's MAC covers its challenge then ours; the reply below uses the reverse order,
        // so the two confirmations differ.
        val kcfExpected = HmacSha256.mac(hmacKey, peerChallenge.padded16() + selfChallenge.padded16())
        // MessageDigest.isEqual compares without stopping at the first differing byte.
        if (request.kcf.size != HmacSha256.LENGTH || !MessageDigest.isEqual(kcfExpected, request.kcf)) {
            base.setState(ProtocolState.ERROR)
            throw HcFailure(HcError.VERIFY_PROOF_FAILED)
        }
        // The service key is derived only after the proof passes, at the caller's keyLength.
        serviceKey = Hkdf.sha256(sessionKey, salt, KeyAgreementConst.RETURN_KEY_INFO, keyLength)
        val kcfLocal = HmacSha256.mac(hmacKey, selfChallenge.padded16() + peerChallenge.padded16())
        base.setState(ProtocolState.FINISH)
        return HiChainBuild.pakeServerConfirm(kcfLocal)
    }

    /**
     * Fills the arrays in place, so a caller still holding serviceKey sees zeros afterwards. Salt
     * and challenges are left unchanged.
     */
    fun wipe() {
        esk.fill(0); sessionKey.fill(0); hmacKey.fill(0); serviceKey.fill(0)
    }
}
