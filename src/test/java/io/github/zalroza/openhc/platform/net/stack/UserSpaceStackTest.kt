/*
 * Feeds UserSpaceStack hand-built IPv4/TCP packets as if they came from the phone, then reads back
 * what the stack queues to send. Covers the handshake, accept, reading and writing, reordering of
 * early segments, and a close whose FIN waits behind unsent data.
 */
package io.github.zalroza.openhc.platform.net.stack

import io.github.zalroza.openhc.platform.net.Ipv4
import io.github.zalroza.openhc.platform.net.tcp.TcpHeader
import io.github.zalroza.openhc.platform.net.tcp.TcpState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class UserSpaceStackTest {
    private val car = byteArrayOf(10, 0, 0, 1)
    private val phone = byteArrayOf(10, 0, 0, 2)
    private val stack = UserSpaceStack(car).also { it.listenTcp(PORT) }

    /** One IPv4/TCP packet from the phone to the car's listening port. */
    private fun fromPhone(seq: Int, ack: Int, flags: Int, payload: ByteArray = ByteArray(0)) {
        val packet = ByteArray(40 + payload.size)
        packet[0] = 0x45
        // The total length goes big-endian into bytes 2 and 3; protocol 6 is TCP.
        packet[2] = (packet.size ushr 8).toByte(); packet[3] = packet.size.toByte()
        packet[8] = 64; packet[9] = 6
        phone.copyInto(packet, 12); car.copyInto(packet, 16)
        Ipv4.writeHeaderChecksum(packet, 0)
        // The TCP header has no options, so the payload starts at 40 and the SYN announces no MSS;
        // the window is 65535.
        TcpHeader.write(packet, 20, PHONE_PORT, PORT, seq, ack, flags, 65535)
        payload.copyInto(packet, 40)
        // Checksums 20 + payload bytes, the TCP header plus its data.
        TcpHeader.writeChecksum(packet, 0, 20 + payload.size)
        stack.onIpv4Packet(packet, 0, packet.size, 0L)
    }

    /**
     * Drains the outbound queue and reads each packet as a 20-byte IPv4 header, then a TCP header
     * and payload.
     */
    private fun replies(): List<Pair<TcpHeader, String>> = stack.takeOutboundPackets().map { p ->
        val header = TcpHeader.parse(p, 20, p.size - 20)!!
        header to String(p, 20 + header.headerLength, p.size - 20 - header.headerLength)
    }

    /** SYN → SYN/ACK → ACK; returns the car's first data sequence number. */
    private fun handshake(): Int {
        fromPhone(1000, 0, TcpHeader.FLAG_SYN)
        val synAck = replies().single().first
        assertEquals(TcpHeader.FLAG_SYN or TcpHeader.FLAG_ACK, synAck.flags)
        // A SYN uses one sequence number, so seq 1000 is acknowledged as 1001.
        assertEquals(1001, synAck.ack)
        fromPhone(1001, synAck.seq + 1, TcpHeader.FLAG_ACK)
        return synAck.seq + 1
    }

    @Test
    fun handshakeDataAcceptAndWrite() {
        val carSeq = handshake()
        fromPhone(1001, carSeq, TcpHeader.FLAG_ACK or TcpHeader.FLAG_PSH, "hello".toByteArray())
        val connection = stack.acceptTcp()!!
        assertEquals(TcpState.ESTABLISHED, connection.state)
        val buffer = ByteArray(16)
        assertEquals("hello", String(buffer, 0, connection.read(buffer)))

        replies()
        // Earlier ACKs are drained first, so only this data segment is checked; the 5 means every
        // byte was taken.
        assertEquals(5, stack.writeTcp(connection.tuple, "world".toByteArray(), 0, 5, 0L))
        val (header, payload) = replies().single { it.second.isNotEmpty() }
        assertEquals("world", payload)
        assertEquals(carSeq, header.seq)
        // 1006 = 1001 plus the five bytes of "hello".
        assertEquals(1006, header.ack)
    }

    @Test
    fun outOfOrderSegmentsAreDeliveredInOrder() {
        val carSeq = handshake()
        val connection = stack.acceptTcp()!!
        fromPhone(1021, carSeq, TcpHeader.FLAG_ACK, "c".repeat(10).toByteArray())
        fromPhone(1011, carSeq, TcpHeader.FLAG_ACK, "b".repeat(10).toByteArray())
        val buffer = ByteArray(64)
        // Bytes at 1011 and 1021 are held while 1001 is missing, so nothing is readable yet.
        assertEquals(0, connection.read(buffer))
        fromPhone(1001, carSeq, TcpHeader.FLAG_ACK, "a".repeat(10).toByteArray())
        assertEquals("a".repeat(10) + "b".repeat(10) + "c".repeat(10), String(buffer, 0, connection.read(buffer)))
        // The cumulative ACK covers all 30 bytes: 1001 + 30 = 1031.
        assertEquals(1031, replies().last().first.ack)
        // Segments after the accept don't queue the connection for accept again.
        assertNull(stack.acceptTcp())
    }

    @Test
    fun closeSendsItsFinAfterTheDataStillQueued() {
        val carSeq = handshake()
        val connection = stack.acceptTcp()!!
        replies()
        assertEquals(40_000, stack.writeTcp(connection.tuple, ByteArray(40_000), 0, 40_000, 0L))
        stack.closeTcp(connection.tuple, 0L)
        // One flush sends at most 64 segments of the phone's default MSS (536); the FIN waits for the rest.
        val first = replies()
        assertTrue(first.none { it.first.fin })
        // Once the phone acknowledges every byte sent so far, the rest of the data and the FIN
        // follow.
        fromPhone(1001, carSeq + first.sumOf { it.second.length }, TcpHeader.FLAG_ACK)
        val rest = replies()
        // The FIN takes the sequence number just after the last data byte.
        assertEquals(carSeq + 40_000, rest.single { it.first.fin }.first.seq)
        assertEquals(40_000, (first + rest).sumOf { it.second.length })
    }

    private companion object {
        const val PORT = 7000
        const val PHONE_PORT = 40000
    }
}
