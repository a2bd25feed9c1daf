/*
 * Round-trips a snapshot with one identity and one peer through TrustStoreCodec. Altered, extended
 * or truncated input must throw MalformedMessageException. It then checks IdentityAssets.parse on
 * the sample identity file and on two broken copies of it.
 */
package io.github.zalroza.openhc.core.auth

import io.github.zalroza.openhc.core.common.MalformedMessageException
import io.github.zalroza.openhc.core.common.identity.AuthServiceIdentity
import io.github.zalroza.openhc.core.common.identity.IdentityAssets
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class TrustStoreCodecTest {
    private val service = ServiceId.of(AuthServiceIdentity("com.example.carservice", "sample.auth"))

    /**
     * The identity's 32 key bytes run from 0 to 31 and the peer's are multiples of 3, so bytes
     * moved between records would show.
     */
    private fun snapshot() = TrustStoreSnapshot(
        listOf(LocalIdentity(service, "car-1".toByteArray(), ByteArray(32) { it.toByte() })),
        listOf(TrustedPeer(service, "phone-1".toByteArray(), ByteArray(32) { (it * 3).toByte() })),
    )

    @Test
    fun roundTripKeepsEveryRecord() {
        val back = TrustStoreCodec.decode(TrustStoreCodec.encode(snapshot()))
        assertEquals(service, back.identities.single().serviceId)
        assertArrayEquals("car-1".toByteArray(), back.identities.single().authId)
        assertArrayEquals(ByteArray(32) { (it * 3).toByte() }, back.peers.single().publicKey)
    }

    @Test
    fun corruptInputIsRefused() {
        val bytes = TrustStoreCodec.encode(snapshot())
        // A changed stored public key no longer matches the private key.
        val tampered = bytes.copyOf().also { it[4 + 2 + 2 + 32 + 1 + 5 + 32] = (it[4 + 2 + 2 + 32 + 1 + 5 + 32] + 1).toByte() }
        assertThrows(MalformedMessageException::class.java) { TrustStoreCodec.decode(tampered) }
        // A single trailing byte is refused, so decode must consume its input exactly.
        assertThrows(MalformedMessageException::class.java) { TrustStoreCodec.decode(bytes + 0) }
        assertThrows(MalformedMessageException::class.java) { TrustStoreCodec.decode(byteArrayOf(1, 2, 3, 4, 0, 1)) }
    }

    @Test
    fun identityFileParsesAndRefusesBadFields() {
        val good = File("stubs/openhc-identity.json").readText()
        val assets = IdentityAssets.parse(good)
        assertEquals("0A1B2C3D", assets.host.fullModel)
        assertEquals(16, assets.nearbyKeys.rootKey.size)
        // Dropping the brand line, or corrupting the base64 value below, makes parse throw
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) {
            IdentityAssets.parse(good.replace("\"brand\": \"SampleCar\",", ""))
        }
        assertThrows(IllegalArgumentException::class.java) {
            IdentityAssets.parse(good.replace("AAECAwQFBgcICQoLDA0ODw==", "not*base64"))
        }
    }
}
