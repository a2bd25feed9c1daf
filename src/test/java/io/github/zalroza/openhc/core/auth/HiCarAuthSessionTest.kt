/*
 * Drives the car's auth layer, built as ProductionLayers builds it for one connection, with byte
 * envelopes from a scripted phone, and checks the actions it returns. First the phone runs PIN
 * pairing: it proves the PIN through a Modp key agreement, then trades signed Ed25519 keys
 * encrypted under the derived key. Next, a second layer over a store reloaded through
 * TrustStoreCodec accepts a PIN-less reconnect over X25519. Both paths must leave phone and car
 * holding the same 16-byte session key. A wrong PIN or an unknown phone must end in Failed with
 * the expected cause.
 */
package io.github.zalroza.openhc.core.auth

import io.github.zalroza.openhc.core.auth.crypto.Ed25519Keys
import io.github.zalroza.openhc.core.auth.crypto.Hkdf
import io.github.zalroza.openhc.core.auth.crypto.HmacSha256
import io.github.zalroza.openhc.core.auth.crypto.Modp
import io.github.zalroza.openhc.core.auth.crypto.Sha256
import io.github.zalroza.openhc.core.auth.crypto.X25519Keys
import io.github.zalroza.openhc.core.auth.hichain.CompactJson
import io.github.zalroza.openhc.core.auth.hichain.HiChainBuild
import io.github.zalroza.openhc.core.auth.hichain.HiChainParse
import io.github.zalroza.openhc.core.auth.hichain.KeyAgreementConst
import io.github.zalroza.openhc.core.auth.hichain.decryptPayload
import io.github.zalroza.openhc.core.auth.hichain.draw
import io.github.zalroza.openhc.core.auth.hichain.encryptPayload
import io.github.zalroza.openhc.core.auth.hichain.exactString
import io.github.zalroza.openhc.core.auth.hichain.hexValue
import io.github.zalroza.openhc.core.auth.hichain.objectValue
import io.github.zalroza.openhc.core.auth.hichain.parseJsonObject
import io.github.zalroza.openhc.core.common.identity.IdentityAssets
import io.github.zalroza.openhc.core.common.toHex
import io.github.zalroza.openhc.core.session.AuthLayer
import io.github.zalroza.openhc.core.session.DisplaySettings
import io.github.zalroza.openhc.core.session.ProductionLayers
import io.github.zalroza.openhc.core.session.ReceiverConfig
import java.io.File
import java.security.SecureRandom
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The car's half of pairing and reconnect ([HiCarAuthSession] in the auth layer); the test plays the phone. */
class HiCarAuthSessionTest {
    private val random = SecureRandom()
    /**
     * The path is resolved against the working directory, so the sample identity is found only
     * when the run starts from the module root.
     */
    private val identity = IdentityAssets.parse(File("stubs/openhc-identity.json").readText())
    private val serviceId = ServiceId.of(identity.authService)

    /** The auth layer as the program builds it for one connection, over [store]. */
    private fun session(store: TrustStore) = ProductionLayers(
        ReceiverConfig(
            identity = identity, bluetoothAddress = null, localIp = "127.0.0.1", controlPort = 7000,
            display = DisplaySettings(width = 1920, height = 720, fps = 30, dpi = 160, density = 1.0),
            authEnvelopeVersion = "1.0", trustStore = store, random = random, pin = PIN,
        ),
    ).auth()

    /** The phone: its long-term Ed25519 seed and the car's public key once bound. */
    private inner class Phone {
        val seed = random.draw(32)
        // Set by bind from the car's signed exchange reply; reconnect dereferences it, so bind
        // must run first on the same Phone.
        var carPublicKey: ByteArray? = null

        // Envelope type 1 carries the handshake; has_pin and whether the store knows the phone
        // decide which mode the car answers with.
        fun handshake(session: AuthLayer, hasPin: Boolean): List<HiCarAuthAction> =
            session.send(envelope(1, """{"deviceId":"$PHONE_ID","has_pin":$hasPin,"usb_connection":true}"""))

        /** PIN pairing (PAKE, then EXCHANGE); returns the last actions and the key the phone derived. */
        fun bind(session: AuthLayer, pin: String): Pair<List<HiCarAuthAction>, ByteArray?> {
            // Message 1 opens PIN pairing; the car's reply brings its challenge, its salt and its
            // ephemeral public value.
            val start = session.hichain("""{"message":1,"payload":{"operationCode":1,$VERSION}}""").first!!
            val carChallenge = start.hex("challenge")
            val salt = start.hex("salt")
            // The PIN is stretched with HKDF under the car's salt and then squared mod p. Phone
            // and car reach the same group base only when the PINs match.
            val pinKey = Hkdf.sha256(pin.toByteArray(), salt, KeyAgreementConst.SPEKE_BASE_INFO, 32)
            val esk = random.draw(32)
            val epk = Modp.modPow(Modp.modPow(pinKey, byteArrayOf(2), 384), esk, 384)
            // The shared value carEpk^esk is expanded to 32 bytes: the first 16 encrypt the
            // exchange, and the last 16, zero-padded to 32, key the confirmation HMAC.
            val derived = Hkdf.sha256(Modp.modPow(start.hex("epk"), esk, 384), salt, KeyAgreementConst.SPEKE_SESSION_KEY_INFO, 32)
            val pakeKey = derived.copyOfRange(0, 16)
            val hmacKey = derived.copyOfRange(16, 32).copyOf(32)
            val challenge = random.draw(16)
            // The phone's proof covers its own challenge first and the car's second; the car's
            // proof, checked below, uses the reverse order.
            val kcf = HmacSha256.mac(hmacKey, challenge + carChallenge)
            val (confirm, actionsSoFar) = session.hichain(
                """{"message":2,"payload":{"challenge":"${challenge.toHex()}","epk":"${epk.toHex()}","kcfData":"${kcf.toHex()}"}}""",
            )
            // A car that rejects the proof sends no reply, and bind reports a null key.
            if (actionsSoFar.last() is HiCarAuthAction.Failed) return actionsSoFar to null
            assertArrayEquals(HmacSha256.mac(hmacKey, carChallenge + challenge), confirm!!.hex("kcfData"))

            val authInfo = HiChainBuild.exchangeAuthInfo(PHONE_ID.toByteArray(), Ed25519Keys.publicKey(seed)).toByteArray()
            // The phone signs both challenges, its own first, followed by its auth info.
            val signature = Ed25519Keys.sign(seed, Sha256.digest(challenge + carChallenge + authInfo))
            // The request uses the request AAD and the reply is opened with the response AAD, so
            // each direction has its own label.
            val request = encryptPayload(pakeKey, authInfo + signature, KeyAgreementConst.EXCHANGE_REQUEST_AAD, random)
            val (reply, actions) = session.hichain("""{"message":3,"payload":{"exAuthInfo":"${request.toHex()}"}}""")
            val inner = decryptPayload(pakeKey, reply!!.hex("exAuthInfo"), KeyAgreementConst.EXCHANGE_RESPONSE_AAD, 300)!!
            // The opened reply is the car's auth info followed by its 64-byte Ed25519 signature.
            val carInfo = inner.copyOfRange(0, inner.size - 64)
            val carKey = HiChainParse.exchangeAuthInfo(parseJsonObject(String(carInfo), "car")).second
            // The car signs the car challenge, the phone challenge and its info, which mirrors the
            // phone's order.
            assertTrue(Ed25519Keys.verify(carKey, Sha256.digest(carChallenge + challenge + carInfo), inner.copyOfRange(inner.size - 64, inner.size)))
            carPublicKey = carKey
            // The session key both sides must agree on is a 16-byte HKDF of the pairing key under
            // the same salt.
            return actions to Hkdf.sha256(pakeKey, salt, KeyAgreementConst.RETURN_KEY_INFO, 16)
        }

        /** Trusted reconnect (STS with operation 2); returns the last actions and the phone's key. */
        fun reconnect(session: AuthLayer): Pair<List<HiCarAuthAction>, ByteArray> {
            val ephemeral = random.draw(32)
            val epk = X25519Keys.publicKey(ephemeral)
            val challenge = random.draw(16)
            // Message 17 with operation code 2. The car answers with its ephemeral key, its auth
            // id, a salt, its encrypted signature and its own challenge.
            val start = session.hichain(
                """{"message":17,"payload":{"operationCode":2,"challenge":"${challenge.toHex()}","epk":"${epk.toHex()}",$VERSION}}""",
            ).first!!
            val carEpk = start.hex("epk")
            val carId = start.hex("peerAuthId")
            val salt = start.hex("salt")
            // agree returns null on failure, and the !! turns that into a test error rather than a
            // wrong key.
            val stsKey = Hkdf.sha256(X25519Keys.agree(ephemeral, carEpk)!!, salt, KeyAgreementConst.STS_AUTH_INFO, 16)
            // The phone's challenge is the associated data for the car's signature; the phone's
            // reply below is sealed with the car's challenge instead.
            val carSignature = decryptPayload(stsKey, start.hex("authData"), challenge, 256)!!
            // The car signs its ephemeral key and id, then the phone's ephemeral key and id. The
            // signature is checked against the car key learned in bind.
            assertTrue(Ed25519Keys.verify(carPublicKey!!, Sha256.digest(carEpk + carId + epk + PHONE_ID.toByteArray()), carSignature))
            val signature = Ed25519Keys.sign(seed, Sha256.digest(epk + PHONE_ID.toByteArray() + carEpk + carId))
            val authData = encryptPayload(stsKey, signature, start.hex("challenge"), random)
            val (_, actions) = session.hichain("""{"message":18,"payload":{"authData":"${authData.toHex()}"}}""")
            // This is the same derivation as in bind, but from the STS key.
            return actions to Hkdf.sha256(stsKey, salt, KeyAgreementConst.RETURN_KEY_INFO, 16)
        }
    }

    @Test
    fun pinBindThenTrustedReconnectAgreeOnTheSessionKey() {
        val store = InMemoryTrustStore()
        val phone = Phone()
        val binding = session(store)
        // Only HandshakeAnswered matters here; it carries the PIN the car expects the user to
        // enter.
        val answer = phone.handshake(binding, hasPin = true).filterIsInstance<HiCarAuthAction.HandshakeAnswered>().single()
        assertEquals(PIN, answer.pinCode)
        val (bound, phoneKey) = phone.bind(binding, PIN)
        val bindResult = bound.last() as HiCarAuthAction.Succeeded
        assertEquals(AuthMode.PIN_PAIRING, bindResult.mode)
        assertEquals(PHONE_ID, bindResult.peerAuthId)
        assertEquals(16, bindResult.sessionKey.size)
        assertArrayEquals(phoneKey, bindResult.sessionKey)
        // The store keeps the phone (also through its byte format), so the next connection needs no PIN.
        assertArrayEquals(Ed25519Keys.publicKey(phone.seed), store.findPeer(serviceId, PHONE_ID.toByteArray())!!.publicKey)
        // The snapshot is encoded and decoded, so the reconnect runs against the stored byte
        // format.
        val reloaded = InMemoryTrustStore(TrustStoreCodec.decode(TrustStoreCodec.encode(store.snapshot())))

        val reconnecting = session(reloaded)
        // has_pin false with a phone the store knows switches the handshake to trusted reconnect.
        val second = phone.handshake(reconnecting, hasPin = false).filterIsInstance<HiCarAuthAction.HandshakeAnswered>().single()
        assertEquals(AuthMode.TRUSTED_RECONNECT, second.mode)
        val (done, reconnectKey) = phone.reconnect(reconnecting)
        val result = done.last() as HiCarAuthAction.Succeeded
        assertEquals(AuthMode.TRUSTED_RECONNECT, result.mode)
        assertArrayEquals(reconnectKey, result.sessionKey)
    }

    @Test
    fun wrongPinOrUnknownPhoneFails() {
        val store = InMemoryTrustStore()
        val phone = Phone()
        val binding = session(store)
        phone.handshake(binding, hasPin = true)
        // "000000" is not PIN, so the car's check of kcfData at message 2 fails and pairing stops
        // before the exchange.
        val (actions, key) = phone.bind(binding, "000000")
        assertNull(key)
        val failure = (actions.last() as HiCarAuthAction.Failed).failure as AuthFailure.Local
        assertEquals(HcError.VERIFY_PROOF_FAILED, failure.error)
        assertNull(store.findPeer(serviceId, PHONE_ID.toByteArray()))

        // Without a PIN, a phone the store doesn't know is refused at the handshake.
        val failed = phone.handshake(session(store), hasPin = false).last() as HiCarAuthAction.Failed
        assertEquals(AuthFailure.NotTrusted, failed.failure)
    }

    /** Sends one HiChain message; returns the car's HiChain reply (null if none) and all actions. */
    private fun AuthLayer.hichain(message: String): Pair<JsonObject?, List<HiCarAuthAction>> {
        val actions = send(envelope(3, message))
        // The car's reply is its first Send action. The outer envelope must carry version "1.0",
        // and its data field holds the HiChain message as a JSON string, which is parsed a second
        // time.
        val reply = actions.filterIsInstance<HiCarAuthAction.Send>().firstOrNull()?.let {
            val outer = parseJsonObject(String(it.bytes), "envelope")
            assertEquals("1.0", outer.exactString("version"))
            parseJsonObject(outer.exactString("data")!!, "hichain")
        }
        return reply to actions
    }

    private fun JsonObject.hex(name: String): ByteArray = objectValue("payload")!!.hexValue(name, 400)!!

    /**
     * Feeds the whole array in one call from offset 0.
     */
    private fun AuthLayer.send(bytes: ByteArray) = feed(bytes, 0, bytes.size)

    /**
     * CompactJson.quote turns the HiChain JSON into a quoted string, so data nests as text and not
     * as an object.
     */
    private fun envelope(operType: Int, data: String) =
        """{"version":"1.0","oper_type":$operType,"data":${CompactJson.quote(data)}}""".toByteArray()

    private companion object {
        const val PIN = "123456"
        const val PHONE_ID = "PHONE-0001"
        const val VERSION = """"version":{"currentVersion":"1.0.0","minVersion":"1.0.0"}"""
    }
}
