/*
 * Checks FileTrustStore on a fresh temporary directory: a committed pairing must survive reopening
 * the store. A damaged file must make open throw TrustStoreCorruptException, and setAside must
 * then move the file out of the way under a name ending in the number given. After that a new open
 * starts empty.
 */
package io.github.zalroza.openhc.trust

import io.github.zalroza.openhc.core.auth.LocalIdentity
import io.github.zalroza.openhc.core.auth.ServiceId
import io.github.zalroza.openhc.core.auth.TrustedPeer
import io.github.zalroza.openhc.core.common.identity.AuthServiceIdentity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class FileTrustStoreTest {
    /**
     * An identity built from sample names, used for both the local identity and the peer.
     */
    private val service = ServiceId.of(AuthServiceIdentity("com.example.carservice", "sample.auth"))

    @get:Rule
    val temp = TemporaryFolder()

    private val dir: File get() = temp.root

    @Test
    fun keepsPeerAcrossReopenAndSetsCorruptFileAside() {
        val store = FileTrustStore.open(dir)
        // The local identity and the peer are committed together; the reopened store below shows
        // both were written to the directory.
        store.commitPairing(
            LocalIdentity(service, "car-1".toByteArray(), ByteArray(32) { it.toByte() }),
            TrustedPeer(service, "phone-1".toByteArray(), ByteArray(32) { (it * 3).toByte() }),
        )
        val reopened = FileTrustStore.open(dir)
        assertEquals(1, reopened.peerCount)
        assertNotNull(reopened.findPeer(service, "phone-1".toByteArray()))
        assertNotNull(reopened.findLocalIdentity(service, "car-1".toByteArray()))

        // Three bytes are not a readable store.
        File(dir, FileTrustStore.FILE_NAME).writeBytes(byteArrayOf(9, 9, 9))
        assertThrows(TrustStoreCorruptException::class.java) { FileTrustStore.open(dir) }
        val aside = FileTrustStore.setAside(dir, 5_000)!!
        // The moved file keeps the store's name plus ".bad-" and the number passed in, here 5000.
        assertEquals("trust-store.bin.bad-5000", aside.name)
        assertTrue(aside.isFile)
        assertFalse(File(dir, FileTrustStore.FILE_NAME).exists())
        // With no store file left there is nothing to move, so null comes back.
        assertNull(FileTrustStore.setAside(dir, 5_000))
        assertEquals(0, FileTrustStore.open(dir).peerCount)
    }
}
