/*
 * Drives NcmDataPath between two in-memory fakes. An NtbPort stands for the phone's USB side and
 * is read and written as NTB-16 blocks; a PacketTunnel carries bare IPv4 packets. The test checks
 * three things: the path answers the phone's ARP request for the car's address itself, it strips
 * the Ethernet header on the way to the tunnel, and it adds one, addressed to the phone's MAC, on
 * the way back.
 */
package io.github.zalroza.openhc.platform.net

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class NcmDataPathTest {
    private val fromPhone = LinkedBlockingQueue<ByteArray>()
    private val toPhone = LinkedBlockingQueue<ByteArray>()
    private val fromTunnel = LinkedBlockingQueue<ByteArray>()
    private val toTunnel = LinkedBlockingQueue<ByteArray>()

    private val port = object : NtbPort {
        override val outLayout = NtbOutLayout.DEFAULT
        override val maxOutBlockLength = 16384
        override val zlpPacketSize = 512
        override val receiveSize = 16384
        // Copies only the first length bytes, since the buffer passed in may be larger than the
        // block.
        override fun send(buffer: ByteArray, length: Int, timeoutMs: Int): Boolean = toPhone.add(buffer.copyOf(length))
        override fun receive(buffer: ByteArray, timeoutMs: Int): Int {
            // Waits up to the given timeout and returns 0 when nothing arrives, so the caller's
            // loop can run again.
            val block = fromPhone.poll(timeoutMs.toLong(), TimeUnit.MILLISECONDS) ?: return 0
            block.copyInto(buffer)
            return block.size
        }
    }

    private val tunnel = object : PacketTunnel {
        // Set by wakeup and read from another thread, hence volatile.
        @Volatile var woken = false
        override fun read(buffer: ByteArray, offset: Int, maxLength: Int): Int {
            // After wakeup, read returns -1 without waiting, so a reading loop can end.
            if (woken) return -1
            val packet = fromTunnel.poll(50, TimeUnit.MILLISECONDS) ?: return 0
            packet.copyInto(buffer, offset)
            return packet.size
        }
        override fun write(buffer: ByteArray, offset: Int, length: Int): Boolean = toTunnel.add(buffer.copyOfRange(offset, offset + length))
        override fun wakeup() { woken = true }
    }

    private val car = byteArrayOf(10, 0, 0, 1)
    private val phone = byteArrayOf(10, 0, 0, 2)
    private val phoneMac = byteArrayOf(0x0a, 0x11, 0x22, 0x33, 0x44, 0x55)

    private fun ntb(frame: ByteArray) = Ntb16.frame(frame, 0, frame.size, NtbOutLayout.DEFAULT, 0, 0)

    /** The one Ethernet frame inside the next block sent to the phone. */
    private fun nextFrameToPhone(): ByteArray {
        // Fails if nothing is sent within two seconds; single() also fails on a block with zero or
        // several frames.
        val block = toPhone.poll(2, TimeUnit.SECONDS)!!
        val frames = ArrayList<ByteArray>()
        Ntb16.parse(block, 0, block.size) { b, o, l -> frames += b.copyOfRange(o, o + l) }
        return frames.single()
    }

    private fun ipv4(source: ByteArray, destination: ByteArray): ByteArray {
        val packet = ByteArray(28)
        // 0x45 is IPv4 with a 20-byte header; total length 28, TTL 64, protocol 17 (UDP); the last
        // eight bytes stay zero.
        packet[0] = 0x45; packet[3] = 28; packet[8] = 64; packet[9] = 17
        source.copyInto(packet, 12); destination.copyInto(packet, 16)
        Ipv4.writeHeaderChecksum(packet, 0)
        return packet
    }

    @Test
    fun arpIsAnsweredAndPacketsCrossInBothDirections() {
        val path = NcmDataPath(port, tunnel, EthernetEndpoint(car), object : NcmDataPath.Listener {
            override fun onLinkDown(reason: NcmDataPath.LinkDown) = Unit
        }, NcmDataPath.Timing(receiveTimeoutMs = 50, joinTimeoutMs = 1000))
        path.start()
        try {
            // ARP request from the phone: who has 10.0.0.1?
            val arp = ByteArray(42)
            // A 14-byte Ethernet header to the broadcast MAC, followed by a 28-byte ARP body, 42
            // bytes in all.
            Ethernet.writeHeader(arp, 0, ByteArray(6) { -1 }, phoneMac, Ethernet.TYPE_ARP)
            // Hardware type 1 (Ethernet), protocol 0x0800 (IPv4), address lengths 6 and 4,
            // operation 1 (request).
            byteArrayOf(0, 1, 8, 0, 6, 4, 0, 1).copyInto(arp, 14)
            // Sender MAC at 22, sender IP at 28 and target IP at 38; the target MAC at 32 stays
            // zero.
            phoneMac.copyInto(arp, 22); phone.copyInto(arp, 28); car.copyInto(arp, 38)
            fromPhone.add(ntb(arp))
            val reply = nextFrameToPhone()
            assertArrayEquals(phoneMac, reply.copyOfRange(0, 6))
            assertEquals(Ethernet.TYPE_ARP, Ethernet.etherType(reply, 0))
            // Offset 20 is the ARP operation; the reply names the car's default MAC and IP as
            // sender.
            assertEquals(Arp.OP_REPLY, reply.u16be(20))
            assertArrayEquals(EthernetEndpoint.DEFAULT_CAR_MAC, reply.copyOfRange(22, 28))
            assertArrayEquals(car, reply.copyOfRange(28, 32))

            // IPv4 from the phone reaches the tunnel without its Ethernet header.
            val up = ipv4(phone, car)
            val frame = ByteArray(14 + up.size)
            Ethernet.writeHeader(frame, 0, EthernetEndpoint.DEFAULT_CAR_MAC, phoneMac, Ethernet.TYPE_IPV4)
            up.copyInto(frame, 14)
            fromPhone.add(ntb(frame))
            // The tunnel gets exactly the IPv4 bytes, without the 14-byte Ethernet header.
            assertArrayEquals(up, toTunnel.poll(2, TimeUnit.SECONDS))

            // IPv4 from the tunnel reaches the phone in an NTB-16 block, addressed to its MAC.
            val down = ipv4(car, phone)
            fromTunnel.add(down)
            val wrapped = nextFrameToPhone()
            assertArrayEquals(phoneMac, wrapped.copyOfRange(0, 6))
            assertEquals(Ethernet.TYPE_IPV4, Ethernet.etherType(wrapped, 0))
            assertArrayEquals(down, wrapped.copyOfRange(14, 14 + down.size))
        } finally {
            // Stopping in finally ends the path even when an assertion fails.
            path.stop()
        }
    }
}
