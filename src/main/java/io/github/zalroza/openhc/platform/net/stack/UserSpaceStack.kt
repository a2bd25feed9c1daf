/*
 * Runs a TCP/UDP endpoint over raw IPv4 frames in user space, with the caller supplying the clock.
 * Inbound frames enter through onIpv4Packet and are length- and checksum-checked; TCP segments
 * then go to a TcpConnection keyed by its four-tuple, and UDP payloads for bound ports are queued
 * as Datagram objects. Every TCP state change is followed by flushConnection, which turns the
 * connection's pending segments into complete IPv4 frames on the outbound list and moves newly
 * established passive connections onto the accept queue. The caller drains results with
 * takeOutboundPackets, acceptTcp, takeDatagrams and takeClosedConnections. It should call onTick
 * at the time nextTimeoutMillis reports, so each connection's onTimeout runs and ended connections
 * are removed.
 */
package io.github.zalroza.openhc.platform.net.stack

import io.github.zalroza.openhc.platform.net.InternetChecksum
import io.github.zalroza.openhc.platform.net.Ipv4
import io.github.zalroza.openhc.platform.net.putU16be
import io.github.zalroza.openhc.platform.net.tcp.TcpConnection
import io.github.zalroza.openhc.platform.net.tcp.TcpHeader
import io.github.zalroza.openhc.platform.net.tcp.TcpState
import io.github.zalroza.openhc.platform.net.tcp.TcpTuple
import io.github.zalroza.openhc.platform.net.u16be
import java.util.Collections
import java.util.Random
import java.util.WeakHashMap

/**
 * 用户态无特权网络栈。
 *
 * 接收路径:网络层把车机发出的 IPv4 帧交给 [onIpv4Packet]，栈剥离
 * IP/TCP/UDP 头，把 TCP 段交给连接、分发 UDP 数据报；
 * 出站路径:应用层数据经 [writeTcp]、[sendUdp] 编码成 IPv4 帧放入
 * [takeOutboundPackets]，由网络层写入虚拟设备回给车机。
 *
 * 所有时间由参数传入，栈自身不取系统时钟。
 */
class UserSpaceStack(
    carAddress: ByteArray,
    private val options: Options = Options(),
) {
    /** 栈进程的运行参数。 */
    class Options(
        /** 发送缓冲容量(字节)。 */
        val sendBufferBytes: Int = 65_536,
        /** 接收缓冲容量(字节)，决定对车机公告的窗口。 */
        val receiveBufferBytes: Int = 65_536,
        /** 建链 MSS(最大分段长度)。 */
        val mss: Int = 1460,
        /** 并发连接上限，超出时主动连接被拒。 */
        val maxConnections: Int = 64,
        /** 单个监听端口的待 accept 队列上限。 */
        val maxBacklog: Int = 16,
    )

    /**
     * The first four bytes of carAddress become the local address of every actively opened tuple
     * and the source of every UDP frame built by sendUdp.
     */
    private val carAddressInt = TcpTuple.bytesToInt(carAddress, 0)
    private val carAddressBytes: ByteArray = carAddress.copyOf()

    /**
     * Keyed by tuples whose local side is the destination of inbound frames, so lookups from
     * onTcpSegment agree with the tuples built in connectTcp; iteration follows insertion order.
     */
    private val connections = LinkedHashMap<TcpTuple, TcpConnection>()
    private val listeners = LinkedHashMap<Int, Listener>()
    private val udpBindings = LinkedHashMap<Int, UdpBinding>()

    private val inboundDatagrams = ArrayList<Datagram>()
    private val outboundPackets = ArrayList<ByteArray>()
    private val acceptQueue = ArrayList<TcpConnection>()
    /**
     * Backed by a WeakHashMap, so a connection is recorded here at most once without being kept
     * alive. It stops maybeAccept from queueing the same connection again on each later flush,
     * even after acceptTcp has taken it off acceptQueue.
     */
    private val queuedForAccept: MutableSet<TcpConnection> =
        Collections.newSetFromMap(WeakHashMap<TcpConnection, Boolean>())
    private val random = Random()

    /**
     * Cursor for allocateEphemeralPort, walking 49152..65535 and wrapping back to 49152.
     */
    private var ephemeralPort = 49152

    /**
     * 监听入站 TCP 端口。返回实际绑定的端口(0 表示由栈分配)。
     */
    fun listenTcp(port: Int): Int {
        require(port in 0..65535) { "端口非法: $port" }
        val boundPort = if (port == 0) allocateEphemeralPort() else port
        // A repeated listen on an existing port keeps the old Listener, so its pending connections
        // survive.
        if (!listeners.containsKey(boundPort)) {
            listeners[boundPort] = Listener(boundPort, options.maxBacklog)
        }
        return boundPort
    }

    /** 停止监听端口,已建立连接不受影响。 */
    fun stopListening(port: Int) {
        // Pending and accept-queued connections stay in place, but maybeAccept no longer queues
        // connections on this port that become established later.
        listeners.remove(port)
    }

    /**
     * 绑定 UDP 端口。返回实际绑定端口(0 表示由栈分配)。
     */
    fun bindUdp(port: Int): Int {
        require(port in 0..65535) { "端口非法: $port" }
        val boundPort = if (port == 0) allocateEphemeralPort() else port
        // Rebinding replaces the entry. LinkedHashMap keeps the first insertion position for an
        // existing key, so rebinding an older port does not make it the one boundUdpPort reports.
        udpBindings[boundPort] = UdpBinding(boundPort)
        return boundPort
    }

    /** 最近一次 [bindUdp] 的端口；没有绑定时为 0。 */
    fun boundUdpPort(): Int = udpBindings.keys.lastOrNull() ?: 0

    /**
     * 主动向车机发起 TCP 连接。返回新建连接；达到并发连接上限时返回
     * null。
     */
    fun connectTcp(address: Int, port: Int, nowMillis: Long): TcpConnection? {
        // The limit counts every tracked connection, passive ones included. For example, with
        // maxConnections 64 and 64 entries, no port is allocated and null is returned.
        if (connections.size >= options.maxConnections) return null
        val localPort = allocateEphemeralPort()
        val tuple = TcpTuple(carAddressInt, localPort, address, port)
        // Each connection starts from a random initial sequence number.
        val connection = TcpConnection(tuple, random.nextInt(), connectionOptions())
        // 先进入 LISTEN，再用 connect 发 SYN。
        connection.listen()
        connection.connect(nowMillis)
        // Registered before flushing, so receiveWindowFor finds the connection and advertises its
        // own buffered amount in the SYN.
        connections[tuple] = connection
        flushConnection(connection, nowMillis)
        return connection
    }

    /**
     * 应用层写入 TCP 数据，返回实际写入字节数；连接不存在时为 0。
     */
    fun writeTcp(tuple: TcpTuple, data: ByteArray, offset: Int, length: Int, nowMillis: Long): Int {
        val connection = connections[tuple] ?: return 0
        val accepted = connection.write(data, offset, length, nowMillis)
        // Nothing is flushed when the connection accepted zero bytes.
        if (accepted > 0) flushConnection(connection, nowMillis)
        return accepted
    }

    /** 应用层主动关闭 TCP 连接。 */
    fun closeTcp(tuple: TcpTuple, nowMillis: Long) {
        val connection = connections[tuple] ?: return
        connection.close(nowMillis)
        flushConnection(connection, nowMillis)
    }

    /** 取出刚被车机完全接受的连接句柄(SYN 的三次握手已完成)。 */
    fun acceptTcp(): TcpConnection? {
        if (acceptQueue.isEmpty()) return null
        val connection = acceptQueue.removeAt(0)
        // 已被 accept 的连接不再占用监听端口的待 accept 名额
        listeners[connection.tuple.localPort]?.pending?.remove(connection)
        return connection
    }

    /** 取出全部入站 UDP 数据报，由 UDP 应用/代理决定去向。 */
    fun takeDatagrams(): List<Datagram> {
        if (inboundDatagrams.isEmpty()) return emptyList()
        // Copying and then clearing hands the caller a separate list while the stack keeps reusing
        // its own.
        val out = ArrayList(inboundDatagrams)
        inboundDatagrams.clear()
        return out
    }

    /** 取出待发出的 IP 帧列表，网络层应立即写入虚拟设备。 */
    fun takeOutboundPackets(): List<ByteArray> {
        if (outboundPackets.isEmpty()) return emptyList()
        val out = ArrayList(outboundPackets)
        outboundPackets.clear()
        return out
    }

    /** 一条被关闭连接的快照:四元组与原因(含建链拒绝)，供状态总览显示。 */
    class ClosedConnection(val tuple: TcpTuple, val reason: String)

    /** 取出最近被关闭的 TCP 连接快照，供取走后从状态总览快照里剔除。 */
    fun takeClosedConnections(): List<ClosedConnection> {
        if (closedTuples.isEmpty()) return emptyList()
        val out = ArrayList<ClosedConnection>(closedTuples.size)
        for (tuple in closedTuples) {
            // A tuple whose reason was never recorded gets the fixed fallback text. Removing the
            // reason here keeps closeReasons from growing alongside closedTuples.
            out.add(ClosedConnection(tuple, closeReasons.remove(tuple) ?: "原因未知"))
        }
        closedTuples.clear()
        return out
    }

    /** 主动连接返回句柄时使用:通过四元组查看状态、读取数据、写入数据和关闭。 */
    fun connectionByTuple(tuple: TcpTuple): TcpConnection? = connections[tuple]

    /** 按四元组取单个连接状态；连接已关闭或不存在时返回 null(UI 读状态用，不持有连接句柄)。 */
    fun stateOf(tuple: TcpTuple): TcpState? = connections[tuple]?.state

    /** 当前连接数，供状态显示与测试观察用。 */
    fun connectionCount(): Int = connections.size

    /**
     * 处理来自车机的 IPv4 帧(视图)。
     * @param packet 缓冲
     * @param offset IPv4 头起点(校验时会临时改写该帧的校验和字段)
     * @param length 帧完整字节数
     * @param nowMillis 当前时间
     */
    fun onIpv4Packet(packet: ByteArray, offset: Int, length: Int, nowMillis: Long) {
        // Malformed frames are dropped silently and nothing is sent back.
        if (!ipv4LengthsValid(packet, offset, length)) return
        when (Ipv4.protocol(packet, offset)) {
            Ipv4.PROTOCOL_TCP -> onTcpSegment(packet, offset, length, nowMillis)
            Ipv4.PROTOCOL_UDP -> onUdpDatagram(packet, offset, length)
            else -> Unit // 其他协议(ICMP 等)不处理，直接丢弃
        }
    }

    /** 帧须完整落在缓冲内，且 IPv4 头长、总长与实际帧长一致。 */
    private fun ipv4LengthsValid(packet: ByteArray, offset: Int, length: Int): Boolean {
        // Example: offset 0, length 60, header length 20 and total length 52 passes, and the 8
        // trailing bytes are ignored because later parsing works from the total length. A total
        // length of 64 with length 60 is rejected.
        if (offset < 0 || length < Ipv4.MIN_HEADER_LENGTH || length > packet.size - offset) return false
        val headerLength = Ipv4.headerLength(packet, offset)
        val totalLength = Ipv4.totalLength(packet, offset)
        return headerLength >= Ipv4.MIN_HEADER_LENGTH && headerLength <= totalLength && totalLength <= length
    }

    private fun onTcpSegment(packet: ByteArray, ipOffset: Int, ipLength: Int, now: Long) {
        val headerLength = Ipv4.headerLength(packet, ipOffset)
        val tcpOffset = ipOffset + headerLength
        // The TCP length comes from the IPv4 total length rather than from length, so padding
        // after the datagram is excluded.
        val tcpLength = Ipv4.totalLength(packet, ipOffset) - headerLength
        if (tcpLength < TcpHeader.MIN_HEADER_LENGTH) return
        // Checked before parsing, so a corrupted segment neither reaches a connection nor triggers
        // a reset.
        if (!tcpChecksumValid(packet, ipOffset, tcpOffset, tcpLength)) return
        val header = TcpHeader.parse(packet, tcpOffset, tcpLength) ?: return

        val srcAddress = TcpTuple.bytesToInt(packet, Ipv4.sourceAt(ipOffset))
        val dstAddress = TcpTuple.bytesToInt(packet, Ipv4.destinationAt(ipOffset))
        // The local side is the frame's destination and the remote side its source, matching the
        // orientation used in connectTcp.
        val tuple = TcpTuple(dstAddress, header.destinationPort, srcAddress, header.sourcePort)

        val existing = connections[tuple]
        if (existing != null) {
            // A false return means the connection ended on this segment. It is unregistered and
            // its tuple and endReason are recorded for takeClosedConnections, but any segments it
            // produced are still flushed below.
            if (!existing.onSegment(packet, tcpOffset, tcpLength, now)) {
                connections.remove(tuple)
                closedTuples.add(tuple)
                closeReasons[tuple] = existing.endReason
            }
            flushConnection(existing, now)
            return
        }

        // A reset for an unknown tuple is dropped and never answered.
        if (header.rst) return
        // Reached only for tuples with no connection. A missing listener, or anything other than a
        // bare SYN to a listener, is answered with a reset built by sendReset.
        val listener = listeners[header.destinationPort]
        if (listener == null) {
            sendReset(tuple, header, now)
            return
        }
        if (!header.syn || header.ackFlag) {
            sendReset(tuple, header, now)
            return
        }
        // The backlog counts only the established, not yet accepted connections in pending;
        // handshakes still in progress are not counted.
        if (listener.pending.size >= listener.backlog) {
            // 待 accept 队列已满:丢弃而非 RST，车机会自行重试 SYN。
            return
        }
        val connection = TcpConnection(tuple, random.nextInt(), connectionOptions())
        // 车机为客户端、栈为服务端：进入 LISTEN 再收 SYN，回
        // SYN-ACK。
        connection.listen()
        // Registered before onSegment so receiveWindowFor can find it when the SYN-ACK is built in
        // flushConnection.
        connections[tuple] = connection
        if (!connection.onSegment(packet, tcpOffset, tcpLength, now)) {
            connections.remove(tuple)
            closedTuples.add(tuple)
            closeReasons[tuple] = connection.endReason
            return
        }
        flushConnection(connection, now)
        // 加入 accept 队列推迟到建链完成，见 maybeAccept。
    }

    private fun onUdpDatagram(packet: ByteArray, ipOffset: Int, ipLength: Int) {
        val headerLength = Ipv4.headerLength(packet, ipOffset)
        val udpOffset = ipOffset + headerLength
        val udpLength = Ipv4.totalLength(packet, ipOffset) - headerLength
        if (udpLength < 8) return
        if (!udpChecksumValid(packet, ipOffset, udpOffset, udpLength)) return
        val srcPort = packet.u16be(udpOffset)
        val dstPort = packet.u16be(udpOffset + 2)
        val udpPacketLength = packet.u16be(udpOffset + 4)
        // Example: an IPv4 total of 48 with a 20-byte header gives udpLength 28. A UDP length
        // field of 28 yields a 20-byte payload, while 30 is rejected as running past the datagram.
        if (udpPacketLength < 8 || udpPacketLength > udpLength) return
        // Datagrams for unbound ports are dropped without any reply.
        if (!udpBindings.containsKey(dstPort)) return
        val payloadLength = udpPacketLength - 8
        // The payload is copied out so the Datagram does not share the caller's buffer.
        val payload = ByteArray(payloadLength)
        System.arraycopy(packet, udpOffset + 8, payload, 0, payloadLength)
        inboundDatagrams.add(
            Datagram(
                sourceAddress = TcpTuple.bytesToInt(packet, Ipv4.sourceAt(ipOffset)),
                sourcePort = srcPort,
                destinationPort = dstPort,
                payload = payload,
            ),
        )
    }

    private fun flushConnection(connection: TcpConnection, now: Long) {
        val segments = connection.takeOutgoing()
        if (segments.isEmpty()) {
            // maybeAccept runs on both branches, so a connection that reaches ESTABLISHED with
            // nothing left to send is still queued.
            maybeAccept(connection)
            return
        }
        for (segment in segments) {
            outboundPackets.add(buildTcpPacket(connection.tuple, segment))
        }
        maybeAccept(connection)
    }

    /**
     * 主动连接不进入 accept 队列,由 connectTcp 的返回值持有。 */
    private fun maybeAccept(connection: TcpConnection) {
        // Checks run in this order: only established connections, each at most once, only while a
        // listener exists on the local port, and only passively opened ones.
        if (connection.state != TcpState.ESTABLISHED) return
        if (connection in queuedForAccept) return
        val listener = listeners[connection.tuple.localPort] ?: return
        if (!connection.listenedPassively) return
        acceptQueue.add(connection)
        queuedForAccept.add(connection)
        // Adding to pending here is what fills the backlog checked in onTcpSegment; acceptTcp
        // removes it again.
        listener.pending.add(connection)
    }

    private fun buildTcpPacket(tuple: TcpTuple, segment: TcpConnection.OutgoingSegment): ByteArray {
        // SYN 段多带 8 字节选项(MSS 等)
        val tcpHeaderLength = if (segment.flags and TcpConnection.FLAG_SYN != 0) 28 else TcpHeader.MIN_HEADER_LENGTH
        val total = Ipv4.MIN_HEADER_LENGTH + tcpHeaderLength + segment.payloadLength
        val packet = ByteArray(total)
        writeIpv4Header(packet, 0, total, Ipv4.PROTOCOL_TCP, tuple.localAddress, tuple.remoteAddress)
        // The MSS value is passed only on SYN segments and is 0 otherwise. Likewise the last
        // argument is 0 for SYN and -1 otherwise.
        val mss = if (segment.flags and TcpConnection.FLAG_SYN != 0) options.mss else 0
        TcpHeader.write(
            packet,
            Ipv4.MIN_HEADER_LENGTH,
            tuple.localPort,
            tuple.remotePort,
            segment.seq,
            segment.ack,
            segment.flags,
            receiveWindowFor(tuple),
            mss,
            if (segment.flags and TcpConnection.FLAG_SYN != 0) 0 else -1,
        )
        if (segment.payloadLength > 0) {
            System.arraycopy(
                segment.payload,
                0,
                packet,
                Ipv4.MIN_HEADER_LENGTH + tcpHeaderLength,
                segment.payloadLength,
            )
        }
        // Offset 36 is the 20-byte IPv4 header plus the TCP checksum field at offset 16. It is
        // written last, after the header and payload are in place.
        packet.putU16be(36, InternetChecksum.transport(packet, 0))
        return packet
    }

    private fun receiveWindowFor(tuple: TcpTuple): Int {
        // With no registered connection, as when building resets, the configured buffer size is
        // returned without clamping.
        val connection = connections[tuple] ?: return options.receiveBufferBytes
        val buffered = connection.bufferedForWindow()
        // Example: with a 65536-byte buffer and 1000 bytes held, 64536 is advertised. With nothing
        // held, 65536 is clamped to the 16-bit maximum 65535, and a full buffer gives 0.
        return (options.receiveBufferBytes - buffered).coerceIn(0, 65535)
    }

    private fun sendReset(tuple: TcpTuple, header: TcpHeader, now: Long) {
        // RFC 793 复位生成规则:若对端给出 ACK(seq=SEG.ACK, ack=0, RST)，
        // 否则 (seq=0, ack=SEG.SEQ+SEG.LEN, RST+ACK，SYN 计 1)。
        val segment = if (header.ackFlag) {
            // Example: an ACK segment with ack 5000 draws a RST with seq 5000 and ack 0.
            TcpConnection.OutgoingSegment(header.ack, 0, TcpConnection.FLAG_RST, EMPTY_BYTES, 0)
        } else {
            // Example: a SYN with seq 1000 and no ACK draws RST+ACK with seq 0 and ack 1001,
            // because payloadLengthForReset counts the SYN as 1. Payload bytes of the offending
            // segment are not added.
            TcpConnection.OutgoingSegment(
                0,
                header.seq + payloadLengthForReset(header),
                TcpConnection.FLAG_RST or TcpConnection.FLAG_ACK,
                EMPTY_BYTES,
                0,
            )
        }
        // Resets bypass connections entirely and go straight to the outbound list.
        outboundPackets.add(buildTcpPacket(tuple, segment))
    }

    /** 构造发往车机的 IPv4/UDP 帧并放入出站队列。 */
    fun sendUdp(destinationAddress: Int, destinationPort: Int, sourcePort: Int, payload: ByteArray) {
        val total = Ipv4.MIN_HEADER_LENGTH + 8 + payload.size
        val packet = ByteArray(total)
        // UDP frames always use the car address as their source, whatever sourcePort is passed.
        writeIpv4Header(packet, 0, total, Ipv4.PROTOCOL_UDP, carAddressInt, destinationAddress)
        packet.putU16be(Ipv4.MIN_HEADER_LENGTH, sourcePort)
        packet.putU16be(Ipv4.MIN_HEADER_LENGTH + 2, destinationPort)
        packet.putU16be(Ipv4.MIN_HEADER_LENGTH + 4, 8 + payload.size)
        // The checksum field must be zero while InternetChecksum.transport sums the datagram; it
        // is then overwritten with the result.
        packet.putU16be(Ipv4.MIN_HEADER_LENGTH + 6, 0)
        System.arraycopy(payload, 0, packet, Ipv4.MIN_HEADER_LENGTH + 8, payload.size)
        packet.putU16be(Ipv4.MIN_HEADER_LENGTH + 6, InternetChecksum.transport(packet, 0))
        outboundPackets.add(packet)
    }

    private fun writeIpv4Header(
        packet: ByteArray,
        offset: Int,
        totalLength: Int,
        protocol: Int,
        source: Int,
        destination: Int,
    ) {
        // 0x45 means version 4 with a 5-word, 20-byte header and no options. Identification is 0,
        // and fragmentation is forbidden through the DF flag.
        packet[offset] = ((4 shl 4) or 5).toByte()
        packet[offset + 1] = 0
        packet.putU16be(offset + 2, totalLength)
        packet.putU16be(offset + 4, 0)
        packet.putU16be(offset + 6, 0x4000) // DF
        packet[offset + 8] = 64
        packet[offset + 9] = protocol.toByte()
        // The header checksum is zeroed first so the sum over the 20 header bytes excludes any
        // stale value.
        packet.putU16be(offset + 10, 0)
        packet.putInt(offset + 12, source)
        packet.putInt(offset + 16, destination)
        packet.putU16be(offset + 10, InternetChecksum.compute(packet, offset, Ipv4.MIN_HEADER_LENGTH))
    }

    /** 下次应被唤醒的超时截止时间;无期待事件返回 null。 */
    fun nextTimeoutMillis(): Long? {
        // Takes the minimum across connections. Connections reporting null are skipped, and the
        // result is null when none reports a deadline.
        var earliest: Long? = null
        for (connection in connections.values) {
            val next = connection.nextTimeoutMillis() ?: continue
            earliest = if (earliest == null || next < earliest) next else earliest
        }
        return earliest
    }

    /** 调度循环回调:处理超时与连接终止，并把产物下发。 */
    fun onTick(nowMillis: Long) {
        if (connections.isEmpty()) return
        val iterator = connections.entries.iterator()
        // Ended connections are collected and removed after the loop, because calling
        // connections.remove while iterating entries would raise ConcurrentModificationException.
        val toRemove = ArrayList<TcpTuple>()
        while (iterator.hasNext()) {
            val (tuple, connection) = iterator.next()
            // A false return ends the connection and it is not flushed. Its reason is stored now,
            // while closedTuples is filled after the loop.
            if (!connection.onTimeout(nowMillis)) {
                toRemove.add(tuple)
                // 记下终止原因，供 takeClosedConnections 组装快照。
                closeReasons[tuple] = connection.endReason
            } else {
                flushConnection(connection, nowMillis)
            }
        }
        for (tuple in toRemove) {
            connections.remove(tuple)
            closedTuples.add(tuple)
        }
    }

    /** 最近被关闭连接的四元组，供 [takeClosedConnections] 组装快照。 */
    private val closedTuples = ArrayList<TcpTuple>()

    /** 各被关闭连接的终止原因，取快照时随之移除。 */
    private val closeReasons = HashMap<TcpTuple, String>()

    private fun tcpChecksumValid(
        packet: ByteArray,
        ipOffset: Int,
        segmentOffset: Int,
        segmentLength: Int,
    ): Boolean {
        val checksumOffset = segmentOffset + 16
        // Rejects a segment too short to hold the checksum field.
        if (checksumOffset + 2 > segmentOffset + segmentLength) return false
        val received = packet.u16be(checksumOffset)
        // The checksum field is zeroed so the recomputation from the IP header at ipOffset
        // excludes it. The received value is then put back, so the caller's frame is left as it
        // arrived.
        packet.putU16be(checksumOffset, 0)
        val computed = InternetChecksum.transport(packet, ipOffset)
        packet.putU16be(checksumOffset, received)
        return received == computed
    }

    private fun udpChecksumValid(
        packet: ByteArray,
        ipOffset: Int,
        offset: Int,
        segmentLength: Int,
    ): Boolean {
        val checksumOffset = offset + 6
        if (checksumOffset + 2 > offset + segmentLength) return false
        val received = packet.u16be(checksumOffset)
        // A zero checksum field means the sender did not compute one, so the datagram is accepted
        // unchecked.
        if (received == 0) return true // IPv4 允许省略 UDP 校验
        packet.putU16be(checksumOffset, 0)
        val computed = InternetChecksum.transport(packet, ipOffset)
        packet.putU16be(checksumOffset, received)
        return received == computed
    }

    /**
     * Only the buffer sizes and MSS are passed on; the connection and backlog limits stay with the
     * stack.
     */
    private fun connectionOptions(): TcpConnection.Options = TcpConnection.Options(
        options.sendBufferBytes,
        options.receiveBufferBytes,
        options.mss,
    )

    private fun allocateEphemeralPort(): Int {
        // Tries up to 1000 consecutive ports, skipping any used as a connection's local port, a
        // listener or a UDP binding. For example, with the cursor at 65535, it returns 65535 if
        // free and moves the cursor to 49152.
        repeat(1000) {
            val port = ephemeralPort
            ephemeralPort = if (ephemeralPort >= 65535) 49152 else ephemeralPort + 1
            val inUse = connections.keys.any { it.localPort == port } ||
                listeners.containsKey(port) ||
                udpBindings.containsKey(port)
            if (!inUse) return port
        }
        // 全部尝试均被占用时返回当前游标端口
        return ephemeralPort
    }

    /**
     * Writes big-endian, so 0x0A000001 is stored as the bytes 0A 00 00 01.
     */
    private fun ByteArray.putInt(offset: Int, value: Int) {
        this[offset] = (value ushr 24).toByte()
        this[offset + 1] = (value ushr 16).toByte()
        this[offset + 2] = (value ushr 8).toByte()
        this[offset + 3] = value.toByte()
    }

    /** 入站监听槽位；[pending] 记录已完成三次握手、尚未被 accept 的被动打开连接。 */
    private class Listener(val port: Int, val backlog: Int) {
        /**
         * Holds established passive connections until acceptTcp takes them; its size is compared
         * against backlog.
         */
        val pending = ArrayDeque<TcpConnection>()
    }

    /** 一份入站 UDP 数据报:源地址、源端口、通过 [bindUdp] 绑定的目的端口与载荷。 */
    class Datagram(
        val sourceAddress: Int,
        val sourcePort: Int,
        val destinationPort: Int,
        val payload: ByteArray,
    )

    /** 入站 UDP 绑定槽位。 */
    private class UdpBinding(val port: Int)

    companion object {
        /**
         * Shared zero-length payload for the reset segments built in sendReset.
         */
        private val EMPTY_BYTES = ByteArray(0)
    }
}
