/*
 * Checks DmsdpMessage encode and parse on request and response heads: the method or status code
 * from the first line, header lookup by name, the body and the Content-Length check. It also
 * checks that looksLikeText tells text heads from binary data, and which inputs parse must refuse.
 */
package io.github.zalroza.openhc.core.dmsdp

import io.github.zalroza.openhc.core.common.MalformedMessageException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class DmsdpMessageTest {
    @Test
    fun requestAndResponseParse() {
        val request = DmsdpMessage.parse(
            DmsdpMessage.encode("SETUP * DMSDP/1.0", listOf("CSeq" to "3", "Content-Length" to "2"), "{}".toByteArray()),
        )
        assertFalse(request.isResponse)
        assertEquals("SETUP", request.method)
        // Header lookup ignores case: stored as CSeq, found as cseq.
        assertEquals("3", request.header("cseq"))
        assertArrayEquals("{}".toByteArray(), request.body)
        assertTrue(request.contentLengthMatches())

        // Bare LF line ends are accepted as well as CRLF.
        val response = DmsdpMessage.parse("DMSDP/1.0 200 OK\nCSeq: 4\n\n".toByteArray())
        assertTrue(response.isResponse)
        assertEquals(200, response.statusCode)
        assertNull(response.method)
        assertEquals("4", response.header("CSeq"))
        assertTrue(DmsdpMessage.looksLikeText("GET_PARAMETER * DMSDP/1.0\r\n\r\n".toByteArray()))
    }

    @Test
    fun malformedHeadsAreRefused() {
        assertThrows(MalformedMessageException::class.java) {
            DmsdpMessage.parse("OPTIONS * DMSDP/1.0\r\nno colon\r\n\r\n".toByteArray())
        }
        assertThrows(MalformedMessageException::class.java) {
            // A non-ASCII byte in a header value is refused, just like a line with no colon.
            DmsdpMessage.parse("OPTIONS * DMSDP/1.0\r\nName: \u00e9\r\n\r\n".toByteArray())
        }
        // A status code that is not three digits doesn't throw; statusCode is simply null.
        assertNull(DmsdpMessage.parse("DMSDP/1.0 2000 OK\r\n\r\n".toByteArray()).statusCode)
        // A first byte with the high bit set, here an RTP-like header, is not taken as text.
        assertFalse(DmsdpMessage.looksLikeText(byteArrayOf(0x80.toByte(), 96, 0, 1)))
    }
}
