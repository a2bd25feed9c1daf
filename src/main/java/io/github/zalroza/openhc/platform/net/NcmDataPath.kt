package io.github.zalroza.openhc.platform.net

import io.github.zalroza.openhc.core.common.MalformedMessageException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * The bridge from the phone's NCM data channel to the [PacketTunnel].
 *
 * It classifies what the phone sends, answers ARP through the [EthernetEndpoint], and
 * forwards everything else as raw IPv4 into the tunnel.
 *
 * Two threads only: RX (USB read → ARP/forward) and TX (tunnel read → a ready Ethernet frame).
 * ARP replies are sent from the RX thread; concurrent USB sends are serialized and carry a
 * monotonic NTH16 sequence.
 */
class NcmDataPath internal constructor(
    private val port: NtbPort,
    private val tunnel: PacketTunnel,
    private val endpoint: EthernetEndpoint,
    private val listener: Listener,
    private val timing: Timing = Timing(),
) {
    /**
     * Operational timing knobs. The defaults are the production values; tests substitute small
     * ones so a stopped or torn-down link never leaves an assertion waiting on a real-world
     * timeout.
     */
    class Timing(
        val receiveTimeoutMs: Int = 500,
        val sendTimeoutMs: Int = 1000,
        val errorBackoffMs: Long = 20L,
        /** Consecutive failed transfers before the link is reported down. */
        val maxConsecutiveErrors: Int = 25,
        val joinTimeoutMs: Long = 3000L,
    )

    enum class Milestone {
        /** First NTB received from the phone. */
        FIRST_NTB_FROM_PHONE,
        /** First ARP reply sent. */
        FIRST_ARP_REPLY,
        /** First raw IP packet written to the tunnel. */
        FIRST_PACKET_TO_TUNNEL,
        /** First packet sent back to the phone. */
        FIRST_PACKET_TO_PHONE,
        /** First ARP request for an address other than ours. */
        ARP_FOR_OTHER_ADDRESS,
        /** First datagram block the RX loop rejected as malformed. */
        FIRST_MALFORMED_NTB,
    }

    /**
     * Called from the data-path threads. Implementations must not block, or they stall the
     * thread that reported.
     */
    interface Listener {
        fun onLinkDown(reason: LinkDown)

        /** Optional: reported only for the first occurrence of each [Milestone]. */
        fun onMilestone(
            milestone: Milestone,
            detail: String,
        ) = Unit
    }

    enum class LinkDown {
        /** Receiving from USB failed [Timing.maxConsecutiveErrors] times in a row. */
        USB_LINK_LOST,
        /** The tunnel read reported end of stream. */
        TUNNEL_CLOSED,
        /** An unexpected runtime error in one of the data-path threads. */
        INTERNAL_ERROR,
    }

    /**
     * Volatile so stop() on another thread sees the threads that start() created.
     */
    @Volatile private var receiver: Thread? = null

    @Volatile private var transmitter: Thread? = null
    private val running = AtomicBoolean(false)
    private val started = AtomicBoolean(false)
    private val sequence = AtomicInteger(0)
    private val sendLock = Any()

    /** Bit per [Milestone] ordinal: set once that milestone has been reported. */
    private val reported = AtomicInteger(0)

    private val ntbFromPhone = AtomicLong()
    private val bytesFromPhone = AtomicLong()

    /** Datagram blocks the RX loop rejected as malformed. */
    private val malformedNtb = AtomicLong()
    private val arpReplies = AtomicLong()
    private val arpForOtherAddress = AtomicLong()
    private val packetsToTunnel = AtomicLong()
    private val packetsToPhone = AtomicLong()
    private val bytesToPhone = AtomicLong()
    private val droppedFromPhone = AtomicLong()

    /** Losses on the tunnel→phone leg, kept separate from `droppedFromPhone`. */
    private val droppedToPhone = AtomicLong()
    private val usbReceiveErrors = AtomicLong()
    private val usbSendFailures = AtomicLong()

    val isRunning: Boolean get() = running.get()

    /**
     * Start both threads. A data path can be started only once; a second `start()` fails.
     */
    fun start() {
        // The started flag is separate from running, so a stopped path cannot be started again.
        check(started.compareAndSet(false, true)) { "数据面只能启动一次" }
        // Set before the threads start, so neither loop sees false and exits at once.
        running.set(true)
        receiver = Thread({ receiveLoop() }, "OpenHC-NcmRx").also {
            it.isDaemon = true
            it.start()
        }
        transmitter = Thread({ transmitLoop() }, "OpenHC-NcmTx").also {
            it.isDaemon = true
            it.start()
        }
    }

    /**
     * Stop and wait for both threads (bounded by the join timeout). `true` means neither
     * thread is still alive.
     */
    fun stop(): Boolean {
        running.set(false)
        // tunnel.read may block, so the TX thread is woken to see the cleared flag. RX exits
        // within one receive timeout.
        tunnel.wakeup()
        // One deadline covers both joins, so stop() waits at most joinTimeoutMs in total, not per
        // thread.
        val deadline = System.nanoTime() + timing.joinTimeoutMs * 1_000_000
        var allStopped = true
        for (t in listOf(receiver, transmitter)) {
            // A data-path thread that calls stop(), for example from a listener, skips joining
            // itself, which would only burn the timeout. It is not counted as still alive.
            if (t == null || t === Thread.currentThread()) continue
            val remainingMs = (deadline - System.nanoTime()) / 1_000_000
            // Join only while time remains: Thread.join(0) would wait forever, not return at once.
            if (remainingMs > 0) {
                try {
                    t.join(remainingMs)
                } catch (_: InterruptedException) {
                    Thread.currentThread().interrupt()
                }
            }
            if (t.isAlive) allStopped = false
        }
        return allStopped
    }

    fun stats(): Stats = Stats(
        ntbFromPhone = ntbFromPhone.get(),
        bytesFromPhone = bytesFromPhone.get(),
        malformedNtb = malformedNtb.get(),
        arpReplies = arpReplies.get(),
        arpForOtherAddress = arpForOtherAddress.get(),
        packetsToTunnel = packetsToTunnel.get(),
        packetsToPhone = packetsToPhone.get(),
        bytesToPhone = bytesToPhone.get(),
        droppedFromPhone = droppedFromPhone.get(),
        droppedToPhone = droppedToPhone.get(),
        usbReceiveErrors = usbReceiveErrors.get(),
        usbSendFailures = usbSendFailures.get(),
    )

    /** An immutable snapshot of the data-path counters. */
    data class Stats(
        val ntbFromPhone: Long,
        val bytesFromPhone: Long,
        /** Datagram blocks rejected as malformed. */
        val malformedNtb: Long,
        val arpReplies: Long,
        val arpForOtherAddress: Long,
        val packetsToTunnel: Long,
        val packetsToPhone: Long,
        val bytesToPhone: Long,
        /**
         * Frames from the phone that did not reach the tunnel: not for us, unsupported type,
         * malformed, or refused by the tunnel write.
         */
        val droppedFromPhone: Long,
        /**
         * Frames for the phone that were not sent: no phone address yet, dropped by the
         * endpoint, or too large for the reply slot or the out block.
         */
        val droppedToPhone: Long,
        val usbReceiveErrors: Long,
        val usbSendFailures: Long,
    )

    // ---------- RX: USB → ARP / tunnel -----------------------------------------------------

    private fun receiveLoop() {
        val buffer = ByteArray(port.receiveSize)
        // The reply slot is reused for every ARP reply, so the hot path allocates nothing.
        val replyBuffer = ByteArray(
            Ntb16.blockLength(port.outLayout, MAX_REPLY_FRAME, port.zlpPacketSize),
        )
        // Reused for every packet: a fresh handler would allocate in the hot path.
        val output = object : EthernetEndpoint.Output {
            override fun sendToPhone(
                frame: ByteArray,
                offset: Int,
                length: Int,
            ) {
                // A frame that doesn't fit the reply slot is counted as dropped, never copied.
                if (length > MAX_REPLY_FRAME) {
                    droppedToPhone.incrementAndGet()
                    return
                }
                // The reply frame sits at the datagram offset of the reply slot, and sendFrame
                // builds the NTB headers around it there.
                System.arraycopy(frame, offset, replyBuffer, port.outLayout.datagramOffset, length)
                sendFrame(replyBuffer, length)
            }

            override fun deliverToTunnel(
                packet: ByteArray,
                offset: Int,
                length: Int,
            ) {
                if (tunnel.write(packet, offset, length)) {
                    if (packetsToTunnel.incrementAndGet() == 1L) {
                        milestone(Milestone.FIRST_PACKET_TO_TUNNEL, "$length 字节")
                    }
                } else {
                    droppedFromPhone.incrementAndGet()
                }
            }
        }
        val sink = Ntb16.DatagramSink { frame, offset, length ->
            handleFrame(frame, offset, length, output)
        }
        var consecutiveErrors = 0
        try {
            while (running.get()) {
                val n = port.receive(buffer, timing.receiveTimeoutMs)
                if (n < 0) {
                    // Back off on a failed transfer and report the link down once the errors
                    // persist. One good transfer resets the count.
                    usbReceiveErrors.incrementAndGet()
                    consecutiveErrors++
                    if (consecutiveErrors >= timing.maxConsecutiveErrors) {
                        linkDown(LinkDown.USB_LINK_LOST)
                        return
                    }
                    Thread.sleep(timing.errorBackoffMs)
                    continue
                }
                // A timeout (n == 0) also resets the count, because only negative results are
                // errors.
                consecutiveErrors = 0
                if (n == 0) continue // timeout — poll the running flag
                if (ntbFromPhone.incrementAndGet() == 1L) {
                    milestone(Milestone.FIRST_NTB_FROM_PHONE, "$n 字节")
                }
                bytesFromPhone.addAndGet(n.toLong())
                try {
                    // Every datagram is handled on this thread before parse returns. The frames
                    // point into buffer, which the next receive overwrites.
                    Ntb16.parse(buffer, 0, n, sink)
                } catch (e: MalformedMessageException) {
                    // A malformed NTB must not kill the reader: it is counted, and the first
                    // occurrence reports its reason.
                    if (malformedNtb.incrementAndGet() == 1L) {
                        milestone(Milestone.FIRST_MALFORMED_NTB, e.message.orEmpty())
                    }
                }
            }
        } catch (_: InterruptedException) {
            // An interrupt ends the loop without reporting the link down.
            Thread.currentThread().interrupt()
        } catch (_: RuntimeException) {
            // A crashed reader is reported rather than leaving a silently frozen link.
            linkDown(LinkDown.INTERNAL_ERROR)
        }
    }

    /** Hand one frame from the phone to the endpoint and count the outcome. */
    private fun handleFrame(
        frame: ByteArray,
        offset: Int,
        length: Int,
        output: EthernetEndpoint.Output,
    ) {
        when (endpoint.handleFromPhone(frame, offset, length, output)) {
            EthernetEndpoint.Inbound.ARP_REPLIED ->
                if (arpReplies.incrementAndGet() == 1L) {
                    milestone(
                        Milestone.FIRST_ARP_REPLY,
                        endpoint.phoneAddress?.let { Ipv4.format(it) }.orEmpty(),
                    )
                }

            // The target address is copied only for the first such request, so repeated requests
            // allocate nothing.
            EthernetEndpoint.Inbound.ARP_FOR_OTHER_ADDRESS ->
                if (arpForOtherAddress.incrementAndGet() == 1L) {
                    // Target protocol address of the ARP request.
                    val target = frame.copyOfRange(offset + 38, offset + 42)
                    milestone(Milestone.ARP_FOR_OTHER_ADDRESS, Ipv4.format(target))
                }

            EthernetEndpoint.Inbound.ARP_IGNORED -> Unit
            EthernetEndpoint.Inbound.DELIVERED -> Unit

            EthernetEndpoint.Inbound.NOT_FOR_US,
            EthernetEndpoint.Inbound.UNSUPPORTED_TYPE,
            EthernetEndpoint.Inbound.MALFORMED,
            -> droppedFromPhone.incrementAndGet()
        }
    }

    // ---------- TX: tunnel → USB -----------------------------------------------------------

    /**
     * Reads packets of up to [MAX_PACKET] bytes from the tunnel straight behind the Ethernet
     * header slot, wraps them and sends them to the phone.
     */
    private fun transmitLoop() {
        val out = port.outLayout
        // The tunnel writes the IP packet 14 bytes past the datagram start, leaving room for the
        // Ethernet header that wrapForPhone adds in place, so no copy is needed.
        val datagramOffset = out.datagramOffset + Ethernet.HEADER_LENGTH
        val frameBuffer =
            ByteArray(Ntb16.blockLength(out, Ethernet.HEADER_LENGTH + MAX_PACKET, port.zlpPacketSize))
        try {
            while (running.get()) {
                val n = tunnel.read(frameBuffer, datagramOffset, MAX_PACKET)
                if (n < 0) {
                    linkDown(LinkDown.TUNNEL_CLOSED)
                    return
                }
                // A zero-length read, such as after wakeup(), goes back to recheck the running
                // flag.
                if (n == 0) continue
                when (endpoint.wrapForPhone(frameBuffer, datagramOffset, n)) {
                    EthernetEndpoint.Outbound.WRAPPED -> {
                        val frameLength =
                            endpoint.frameLength(frameBuffer, datagramOffset)
                        // Bytes and packets to the phone are counted only after the port accepted
                        // the block.
                        if (sendFrame(frameBuffer, frameLength)) {
                            bytesToPhone.addAndGet(frameLength.toLong())
                            if (packetsToPhone.incrementAndGet() == 1L) {
                                milestone(Milestone.FIRST_PACKET_TO_PHONE, "$frameLength 字节")
                            }
                        }
                    }

                    EthernetEndpoint.Outbound.NO_PHONE_YET,
                    EthernetEndpoint.Outbound.DROPPED,
                    -> droppedToPhone.incrementAndGet()
                }
            }
        } catch (_: RuntimeException) {
            // Same contract as the receive loop: a dying transmitter reports the link down.
            linkDown(LinkDown.INTERNAL_ERROR)
        }
    }

    /**
     * Frame the slot in place, sign it with the next transfer sequence and hand it to the port
     * — serialized, because both threads send through here.
     */
    private fun sendFrame(
        buffer: ByteArray,
        frameBytes: Int,
    ): Boolean {
        val out = port.outLayout
        val blockLength = Ntb16.blockLength(out, frameBytes, port.zlpPacketSize)
        // A block the port can't take or the buffer can't hold is dropped before a sequence
        // number is used.
        if (blockLength > port.maxOutBlockLength || blockLength > buffer.size) {
            droppedToPhone.incrementAndGet()
            return false
        }
        val sent =
            synchronized(sendLock) {
                // The sequence is taken inside the lock, so blocks reach the port in sequence
                // order even when RX and TX send at the same time.
                Ntb16.frameInPlace(buffer, out, frameBytes, sequence.getAndIncrement(), port.zlpPacketSize)
                port.send(buffer, blockLength, timing.sendTimeoutMs)
            }
        // Send failures are only counted. Unlike receive errors, they never bring the link down.
        if (!sent) usbSendFailures.incrementAndGet()
        return sent
    }

    // ---------- lifecycle ------------------------------------------------------------------

    /**
     * Stops the data path after a failure, wakes a tunnel reader and reports once. Does
     * nothing if the path was already stopped.
     */
    private fun linkDown(reason: LinkDown) {
        // The CAS makes the report happen once, even if both loops fail. After stop() has cleared
        // the flag, later failures report nothing.
        if (running.compareAndSet(true, false)) {
            // Unblocks a TX thread waiting in tunnel.read when the RX thread is the one that
            // failed.
            tunnel.wakeup()
            try {
                listener.onLinkDown(reason)
            } catch (_: RuntimeException) {
                // A failing listener must not break the data-path thread.
            }
        }
    }

    /** Report each [Milestone] at most once. Never throws — see [Listener]. */
    private fun milestone(
        milestone: Milestone,
        detail: String,
    ) {
        // One bit per ordinal in an Int, so at most 32 milestones fit. The CAS loop lets exactly
        // one caller win when both threads race on the same milestone.
        val bit = 1 shl milestone.ordinal
        while (true) {
            val current = reported.get()
            if (current and bit != 0) return
            if (reported.compareAndSet(current, current or bit)) break
        }
        try {
            listener.onMilestone(milestone, detail)
        } catch (_: RuntimeException) {
            // Same contract as [linkDown]: a failing listener is ignored.
        }
    }

    /**
     * MAX_REPLY_FRAME is 42 bytes: a 14-byte Ethernet header plus a 28-byte ARP body for IPv4 over
     * Ethernet.
     */
    companion object {
        /** Largest IP packet read from the tunnel at once. */
        const val MAX_PACKET = 4096

        /** Replies are always ARP — a fixed 42-byte Ethernet frame. */
        private const val MAX_REPLY_FRAME = 42
    }
}
