/*
 * Runs one Nearby control channel as a byte-level state machine that never touches a socket: the
 * caller calls start once, then passes received chunks to feed, polls onTick, and writes out every
 * NearbyAction.Send it gets back. NearbyFrameDecoder turns the incoming bytes into frames,
 * NearbyFrameCipher opens each one, and handleFrame routes it by outer type to the
 * channel-management, socket/data-channel, WiFi-link or unknown-layer handler. All of these
 * handlers append events and reply frames to one shared output list. The handshake state (seen
 * bits, the encrypted flag and the deadline) is shared by every path. send seals frames only while
 * encrypted is set, and most public request methods refuse to run once the session is closed.
 */
package io.github.zalroza.openhc.core.nearby

import io.github.zalroza.openhc.core.common.ByteReader
import io.github.zalroza.openhc.core.common.ByteWriter
import io.github.zalroza.openhc.core.common.MalformedMessageException
import io.github.zalroza.openhc.core.common.identity.DeviceId
import io.github.zalroza.openhc.core.common.identity.HostIdentity
import io.github.zalroza.openhc.core.common.identity.NearbyKeyMaterial
import java.security.SecureRandom
import java.util.UUID

/**
 * Nearby 控制通道会话：一条控制通道从握手走到"正常工作"的全过程。
 *
 * 只管字节的编排，不碰 socket：收到的分片喂给 [feed]，要发出的帧作为
 * [NearbyAction.Send] 交给调用方去写。
 *
 * 对端发来的子通道请求回调 [NearbyEvent.SocketRequested]，由上层决定开不开子通道。
 */
class NearbySession(
    host: HostIdentity,
    keys: NearbyKeyMaterial,
    bluetoothAddress: String?,
    private val random: SecureRandom,
    /** 这条会话跑在哪条控制通道上。 */
    val link: NearbyLink = NearbyLink.USB,
    /**
     * 这边是否发起方。默认只有 WiFi 控制通道上是发起方；有线控制通道上只能当应答方，
     * WiFi 控制通道上只能当发起方。
     */
    val initiator: Boolean = link == NearbyLink.WIFI,
) {
    init {
        // Bluetooth links pass both checks, so only there can the session be either initiator or
        // responder; USB forces responder and WIFI forces initiator.
        require(link != NearbyLink.USB || !initiator) { "有线控制通道上车机只当应答方" }
        require(link != NearbyLink.WIFI || initiator) { "WiFi 控制通道上车机总是发起方" }
    }
    private val identity = NearbyIdentity(host, bluetoothAddress)
    private val cipher = NearbyFrameCipher(keys)
    private val decoder = NearbyFrameDecoder()
    /**
     * ASCII text of the hex device id, sent as the value of both the summary request and the
     * summary response.
     */
    private val ownDeviceIdText = identity.deviceIdHex.toByteArray(Charsets.US_ASCII)
    /**
     * Own Bluetooth address text, sent both in the USB Bluetooth-address request and in replies to
     * a peer's address request.
     */
    private val ownAddressText = identity.bluetoothAddressText.toByteArray(Charsets.US_ASCII)

    /**
     * Set by start and cleared when the handshake completes or times out; a null value makes
     * onTick a no-op.
     */
    private var deadline: Long? = null
    private var started = false
    private var handshakeComplete = false
    private var closed = false

    // 握手里已收到的条目；版本、摘要、加密三项收齐握手才完成。
    private var seen = 0
    /**
     * Reported in HandshakeCompleted; by then the SEEN_VERSION bit guarantees it has been
     * assigned.
     */
    private var peerVersion: Long? = null

    /**
     * Filled only by a summary request from the peer; a summary response goes to peerDeviceId, so
     * an initiator whose peer never sends a summary request reports a null summary.
     */
    private var peerSummary: ByteArray? = null
    private var peerDeviceId: ByteArray? = null
    /**
     * Read by send on every frame, so it takes effect from the next outgoing frame after an
     * Encryption item arrives.
     */
    private var encrypted = false

    private var peerBluetooth: String? = null
    /**
     * Guarantees the USB Bluetooth-address request goes out at most once per session.
     */
    private var sentBluetoothRequest = false

    // 认证子通道请求的标签；只接受与它匹配的第一条应答。
    private var authRequestTag: ByteArray? = null
    /**
     * Set by the first response that matches authRequestTag, whatever its status; any later
     * response goes up as Unhandled.
     */
    private var authAnswered = false

    /** 握手截止时刻；没有待等的截止时是 null。 */
    val nextTickAtMillis: Long? get() = deadline

    /** 自己的 deviceId（hex）。 */
    val deviceId: String get() = identity.deviceIdHex

    /**
     * Example: start(1000) sets the deadline to 6000. encrypted is still false here, so both
     * frames go out in plain form.
     */
    fun start(nowMillis: Long): List<NearbyAction> {
        check(!started) { "start 只能调用一次" }
        started = true
        deadline = nowMillis + HANDSHAKE_TIMEOUT_MILLIS
        val out = ArrayList<NearbyAction>(2)

        // 外层类型 0 的管道管理报先告诉对端自己的 connectId。
        send(ChannelManagement.OUTER_TYPE, encodeTlv(ChannelManagement.TAG_CONNECT_ID, ChannelManagement.connectIdValue(nextConnectId())), out)
        // 发起方再发版本、设备标识和加密开关。
        if (initiator) {
            // The three request TLVs travel together in one frame; their responses set the seen
            // bits that complete the handshake.
            val query = ByteWriter()
                .tlv(ChannelManagement.TAG_VERSION_REQUEST, LOCAL_VERSION_VALUE)
                .tlv(ChannelManagement.TAG_SUMMARY_REQUEST, ownDeviceIdText)
                .tlv(ChannelManagement.TAG_ENCRYPTION_REQUEST, ENCRYPTION_ON)
                .toByteArray()
            send(ChannelManagement.OUTER_TYPE, query, out)
        }
        return out
    }

    /**
     * 喂入一段分片，推进会话，返回要发出的帧和上抛的事件。
     *
     * 一段输入里拼好了几帧就出几帧；拆帧或解析失败由 [NearbyEvent.InputDiscarded] 回报，
     * 来路不明的 TLV 由 [NearbyEvent.Unhandled]（带原始字节）回报。会话作废后返回空列表。
     */
    fun feed(data: ByteArray, offset: Int = 0, length: Int = data.size - offset): List<NearbyAction> {
        // The decoder keeps partial frames between calls, so a frame split across several feed
        // calls is emitted once its last byte arrives.
        check(started) { "先调用 start" }
        if (closed) return emptyList()
        decoder.feed(data, offset, length)

        val events = ArrayList<NearbyAction>()

        // 拆帧失败时回报的是拆帧前缓冲里的字节数。
        while (true) {
            // Read before next() so the discard count covers everything buffered when framing
            // failed. The loop returns on the first framing error or when no complete frame is
            // left.
            val junk = decoder.buffered
            val frame = try {
                decoder.next()
            } catch (error: MalformedMessageException) {
                events += NearbyEvent.InputDiscarded(error.message ?: "拆帧失败", junk)
                null
            } ?: return events
            handleFrame(frame, events)
        }
    }

    /**
     * 到点拉一次时钟。握手没在截止前走完会话作废，返回
     * [NearbyEvent.HandshakeTimedOut]；在时限内什么也不做。
     */
    fun onTick(nowMillis: Long): List<NearbyAction> {
        // A tick exactly at the deadline times out: with deadline 6000, a tick at 5999 does
        // nothing and a tick at 6000 closes the session and drops buffered input.
        val deadline = deadline ?: return emptyList()
        if (nowMillis < deadline) return emptyList()
        this.deadline = null
        closed = true
        decoder.clear()
        return listOf(NearbyEvent.HandshakeTimedOut)
    }

    /**
     * 接受一条子通道请求。由调用方在收到 [NearbyEvent.SocketRequested]
     * 之后调用，[port] 为本地监听端口，范围 1～65535。
     */
    fun acceptSocket(request: NearbyEvent.SocketRequested, port: Int): List<NearbyAction> {
        // The acceptance goes out under the request's own outer type with status 0, the given port
        // and protocol 1.
        check(!closed) { "控制通道已作废" }
        require(port in 1..65535) { "端口必须在 1～65535 之间，实际 $port" }
        return respond(request.outerType, 0, port, request.channel, request.businessId, request.rawTag, 1)
    }

    /** 拒绝一条子通道请求。 */
    fun rejectSocket(request: NearbyEvent.SocketRequested): List<NearbyAction> {
        // The rejection carries status 1, port 0 and protocol 0, echoing the request's channel,
        // businessId and tag.
        check(!closed) { "控制通道已作废" }
        return respond(request.outerType, 1, 0, request.channel, request.businessId, request.rawTag, 0)
    }

    /**
     * 接受蓝牙控制通道上一条 RFCOMM 子通道请求。
     *
     * [rfcommChannel] 必须在 1～30 之间；应答里带上 [rfcommServiceUuid] 给出的服务 UUID。
     */
    fun acceptRfcommSocket(request: NearbyEvent.SocketRequested, rfcommChannel: Int): List<NearbyAction> {
        check(!closed) { "控制通道已作废" }
        // Unlike acceptSocket, this puts the RFCOMM channel number in the port field, echoes the
        // peer's protocol value and adds the 16-byte service UUID, defaulting it when the request
        // had none.
        check(link == NearbyLink.BLUETOOTH) { "只有蓝牙控制通道上才开 RFCOMM 子通道" }
        require(rfcommChannel in 1..MAX_RFCOMM_CHANNEL) { "RFCOMM 通道号必须在 1～$MAX_RFCOMM_CHANNEL 之间，实际 $rfcommChannel" }
        return respond(
            request.outerType,
            0,
            rfcommChannel,
            request.channel,
            request.businessId,
            request.rawTag,
            request.protocol,
            uuidBytes(rfcommServiceUuid(request)),
        )
    }

    /**
     * 在车机主动连上的蓝牙控制通道上请求认证子通道（businessId 为 [BUSINESS_AUTH]），
     * [tag] 为业务标签。握手完成后才能请求，且只请求一次。
     */
    fun requestAuthChannel(tag: ByteArray): List<NearbyAction> {
        check(!closed) { "控制通道已作废" }
        // Checks run in order, so a closed session reports closure first and a second call fails
        // on authRequestTag before the empty-tag check.
        check(link == NearbyLink.BLUETOOTH && initiator) { "只有车机主动连上的蓝牙控制通道才请求认证子通道" }
        check(handshakeComplete) { "控制通道握手还没完成" }
        check(authRequestTag == null) { "认证子通道只请求一次" }
        require(tag.isNotEmpty()) { "业务标签不能为空" }

        val request = SocketMessages.Request(
            channel = NearbyLink.BLUETOOTH.channel,
            businessId = BUSINESS_AUTH,
            tag = tag.copyOf(),
            protocol = 0,
            uuid = null,
        )
        val out = ArrayList<NearbyAction>(1)
        // Both the request and the stored tag are copies, so changing the caller's array later
        // affects neither the frame nor the matching in onSocketResponse.
        authRequestTag = tag.copyOf()
        // The tag is stored before sending so that a response arriving in any later feed can be
        // matched against it.
        send(2, encodeTlv(SocketMessages.CMD_CREATE_REQUEST, SocketMessages.encodeRequest(request)), out)
        return out
    }

    /**
     * 接受一条数据通道请求，本端作为组主。[frequencyMhz] 须是 2.4 GHz 或 5 GHz 的信道频率。
     */
    fun acceptDataChannel(request: NearbyEvent.DataChannelRequested, frequencyMhz: Int): List<NearbyAction> {
        check(!closed) { "控制通道已作废" }
        // Validity of the frequency is decided only by WifiChannels.channelOf returning a channel.
        require(WifiChannels.channelOf(frequencyMhz) != null) {
            "不是 2.4 GHz 或 5 GHz 的信道频率: $frequencyMhz"
        }
        val out = ArrayList<NearbyAction>(1)
        // Data-channel messages use outer type 4, and this session always takes the group-owner
        // role when it accepts.
        send(4, DataChannelMessages.acceptPayload(request.dataChannel, ROLE_GROUP_OWNER, frequencyMhz), out)
        return out
    }

    /** 拒绝一条数据通道请求，带上拒绝原因。 */
    fun rejectDataChannel(request: NearbyEvent.DataChannelRequested, refusal: DataChannelRefusal): List<NearbyAction> {
        check(!closed) { "控制通道已作废" }
        val out = ArrayList<NearbyAction>(1)
        send(4, DataChannelMessages.refusePayload(request.dataChannel, refusal), out)
        return out
    }

    /** 在蓝牙控制通道上向对端要 WiFi 地址；握手完成后才能发。 */
    fun requestWifiPeerAddress(): List<NearbyAction> =
        wifiLink(NearbyLink.BLUETOOTH, encodeTlv(1))

    /** 在蓝牙控制通道上把 WiFi 连接信息发给对端；握手完成后才能发。 */
    fun sendWifiConnectionInfo(info: WifiConnectionInfo): List<NearbyAction> =
        wifiLink(NearbyLink.BLUETOOTH, encodeTlv(3, info.encode().toByteArray(Charsets.UTF_8)))

    /** 在 WiFi 控制通道上请求对端断开 WiFi 连接；握手完成后才能发。 */
    fun requestWifiDisconnect(): List<NearbyAction> =
        wifiLink(NearbyLink.WIFI, encodeTlv(5))

    /** WiFi 链路消息的前置检查和发送。 */
    private fun wifiLink(required: NearbyLink, payload: ByteArray): List<NearbyAction> {
        // WiFi-link messages all use outer type 33, and their TLV tags pair up: 1 asks for the
        // peer address (answered by tag 2), 3 carries connection info as UTF-8 text, and 5 asks
        // for a disconnect (answered by 6).
        check(!closed) { "控制通道已作废" }
        check(link == required) { "这条消息只在 ${required.name} 控制通道上发" }
        check(handshakeComplete) { "控制通道握手还没完成" }
        val out = ArrayList<NearbyAction>(1)
        send(33, payload, out)
        return out
    }

    private fun handleFrame(frame: NearbyFrame, out: MutableList<NearbyAction>) {
        try {
            // Every frame is opened before dispatch. A MalformedMessageException from opening or
            // from any handler becomes one InputDiscarded, and events or replies already appended
            // for this frame stay in the output.
            val payload = cipher.open(frame)
            when (frame.outerType) {
                ChannelManagement.OUTER_TYPE -> handleChannelManagement(payload, out)
                2, 4 -> handleSocketLayer(frame.outerType, payload, out)
                // On USB, outer type 33 is reported raw rather than read as WiFi-link messages.
                33 -> if (link == NearbyLink.USB) {
                    // USB 控制通道上不处理 WiFi 链路消息。
                    handleUnknownLayer(frame.outerType, payload, out)
                } else {
                    handleWifiLink(payload, out)
                }
                else -> handleUnknownLayer(frame.outerType, payload, out)
            }
        } catch (error: MalformedMessageException) {
            out += NearbyEvent.InputDiscarded(
                "外层类型 ${frame.outerType}：${error.message ?: "载荷不合法"}",
                frame.payloadView().size,
            )
        }
    }

    private fun handleChannelManagement(payload: ByteArray, out: MutableList<NearbyAction>) {
        val items = ChannelManagement.decode(payload)
        // All responses to requests in this payload are collected into one writer and sent as a
        // single frame after the loop.
        var reply = ByteWriter()
        for (item in items) {
            when (item) {
                is ChannelManagement.Item.Version -> {
                    peerVersion = item.version
                    // Responses set bits as well as requests, so an initiator completes on the
                    // peer's answers and a responder completes on the peer's requests. Example:
                    // 0x01 | 0x02 | 0x04 = 0x07 = SEEN_ALL.
                    seen = seen or SEEN_VERSION
                    if (item.request) reply = reply.tlv(ChannelManagement.TAG_VERSION_RESPONSE, LOCAL_VERSION_VALUE)
                }
                is ChannelManagement.Item.Summary -> {
                    seen = seen or SEEN_SUMMARY
                    if (item.request) {
                        peerSummary = item.raw
                        reply = reply.tlv(ChannelManagement.TAG_SUMMARY_RESPONSE, ownDeviceIdText)
                    } else {
                        peerDeviceId = item.raw
                    }
                }
                is ChannelManagement.Item.Encryption -> {
                    // The flag is changed in the middle of the loop, so the reply frame built from
                    // this payload is already sealed if the peer turned encryption on.
                    encrypted = item.enabled
                    seen = seen or SEEN_ENCRYPTION
                    // Echoes the peer's own on/off value rather than a local preference.
                    if (item.request) reply = reply.tlv(ChannelManagement.TAG_ENCRYPTION_RESPONSE, byteArrayOf(if (item.enabled) 1 else 0))
                }
                is ChannelManagement.Item.BluetoothAddress -> {
                    peerBluetooth = item.text
                    out += NearbyEvent.PeerBluetoothAddress(item.text)
                    if (item.request) reply = reply.tlv(ChannelManagement.TAG_BLUETOOTH_RESPONSE, ownAddressText)
                }
                is ChannelManagement.Item.ConnectId -> Unit
                is ChannelManagement.Item.Unknown -> out += NearbyEvent.Unhandled(ChannelManagement.OUTER_TYPE, item.tlv.tag, item.tlv.valueView())
            }
        }
        val peerIdentityArrived = peerSummary != null || peerDeviceId != null
        // Example: a USB responder receives the peer's summary and encryption-on requests. Both
        // identity and encryption are present with no peer address yet, so one sealed address
        // request goes out ahead of the reply frame.
        if (link == NearbyLink.USB && encrypted && peerIdentityArrived && peerBluetooth == null && !sentBluetoothRequest) {
            // USB 上加密已开、对端标识已到而还没有对端蓝牙地址时，带上自己的地址向对端要一次。
            sentBluetoothRequest = true
            send(ChannelManagement.OUTER_TYPE, encodeTlv(ChannelManagement.TAG_BLUETOOTH_REQUEST, ownAddressText), out)
        }

        if (reply.size > 0) send(ChannelManagement.OUTER_TYPE, reply.toByteArray(), out)
        // Completion fires only once; clearing the deadline is what stops a later onTick from
        // timing the session out.
        if (!handshakeComplete && seen == SEEN_ALL) {
            handshakeComplete = true
            deadline = null
            out += NearbyEvent.HandshakeCompleted(peerVersion, peerSummary?.let(ChannelManagement::textOf), encrypted)
        }
    }

    private fun handleSocketLayer(outerType: Int, payload: ByteArray, out: MutableList<NearbyAction>) {
        // map parses every command before any is handled, so one malformed command discards the
        // whole payload without partial events or replies.
        val items = Tlv.parseAll(payload).map { parseLayerItem(outerType, it) }
        for (item in items) {
            when (item) {
                is LayerItem.Socket -> onSocketRequest(outerType, item.request, out)
                is LayerItem.SocketResponse -> onSocketResponse(item, out)
                is LayerItem.DataChannel -> out += NearbyEvent.DataChannelRequested(item.request.dataChannel, item.request.capability)
                is LayerItem.Result -> out += NearbyEvent.DataChannelResult(
                    item.result.dataChannel, item.result.result, item.result.role, item.result.frequencyMhz,
                )
                // Probes are answered at once with an acknowledgement on outer type 2 and raise no
                // event.
                LayerItem.Probe -> send(2, encodeTlv(MESSAGE_PROBE_ACK), out)
                is LayerItem.Other -> out += NearbyEvent.Unhandled(outerType, item.tlv.tag, item.tlv.valueView())
            }
        }
    }

    private fun parseLayerItem(outerType: Int, t: Tlv): LayerItem = try {
        parseLayerItemValue(outerType, t)
    } catch (error: MalformedMessageException) {
        // Rethrown with the command tag and length so that the resulting InputDiscarded shows
        // which command failed.
        throw MalformedMessageException("命令 ${t.tag}（${t.length} 字节）：${error.message}", error)
    }

    private fun parseLayerItemValue(outerType: Int, t: Tlv): LayerItem {
        val bluetooth = link == NearbyLink.BLUETOOTH
        return when {
            // Create requests are recognized on every link; the other commands are recognized only
            // on Bluetooth, and create responses only when this side is the Bluetooth initiator on
            // outer type 2.
            t.tag == SocketMessages.CMD_CREATE_REQUEST -> LayerItem.Socket(SocketMessages.parseRequest(t.valueView()))
            bluetooth && initiator && outerType == 2 && t.tag == SocketMessages.CMD_CREATE_RESPONSE -> LayerItem.SocketResponse(SocketMessages.parseResponse(t.valueView()), t)
            bluetooth && outerType == 2 && t.tag == MESSAGE_PROBE -> LayerItem.Probe
            bluetooth && outerType == 4 && t.tag == DataChannelMessages.CMD_REQUEST -> LayerItem.DataChannel(DataChannelMessages.parseRequest(t.valueView()))
            bluetooth && outerType == 4 && t.tag == DataChannelMessages.CMD_RESULT -> LayerItem.Result(DataChannelMessages.parseResult(t.valueView()))
            else -> LayerItem.Other(t)
        }
    }

    private fun onSocketResponse(item: LayerItem.SocketResponse, out: MutableList<NearbyAction>) {
        val response = item.response
        val expected = authRequestTag
        // Any of these misses means the response does not belong to this session's auth request,
        // including every response received before requestAuthChannel or after the first match.
        if (expected == null || authAnswered || response.businessId != BUSINESS_AUTH ||
            !response.tag.contentEquals(expected)
        ) {
            // 不是本会话认证子通道请求的应答，原样上抛。
            out += NearbyEvent.Unhandled(2, item.tlv.tag, item.tlv.valueView())
            return
        }

        // Marked answered before the status check, so a refusal or an out-of-range channel still
        // uses up the single expected answer.
        authAnswered = true
        if (response.status != 0) {
            out += NearbyEvent.AuthChannelRejected(response.status)
            return
        }
        // The port field carries the RFCOMM channel here; a value outside 1..30 is reported with a
        // zero byte count and turned into a rejection with status 1.
        if (response.port !in 1..MAX_RFCOMM_CHANNEL) {
            out += NearbyEvent.InputDiscarded(
                "认证子通道应答里的通道号 ${response.port} 不在 1～$MAX_RFCOMM_CHANNEL",
                0,
            )
            out += NearbyEvent.AuthChannelRejected(1)
            return
        }
        // A UUID of any length other than 16 bytes, or a missing one, is passed on as null.
        out += NearbyEvent.AuthChannelReady(response.port, response.uuid.takeIf { it?.size == UUID_BYTES })
    }

    private fun onSocketRequest(outerType: Int, req: SocketMessages.Request, out: MutableList<NearbyAction>) {
        // 蓝牙控制通道上协议位里没有 TCP 的请求是 RFCOMM 子通道。
        val rfcomm = link == NearbyLink.BLUETOOTH && (req.protocol and 0x01) == 0
        // 蓝牙控制通道上对端没填通道时，按蓝牙通道回填。
        val channel = if (link == NearbyLink.BLUETOOTH && req.channel == 0) NearbyLink.BLUETOOTH.channel else req.channel
        // Reasons are checked in order. Examples: Bluetooth with protocol 0 and a 16-byte uuid
        // counts as RFCOMM and is passed up; USB with protocol 0 is not RFCOMM, has bit 0 clear
        // and is rejected for lacking TCP; any request before the handshake completes is rejected
        // first.
        val reason = when {
            !handshakeComplete -> "控制通道握手还没完成"
            rfcomm && req.uuid != null && req.uuid.size != UUID_BYTES -> "RFCOMM 子通道请求里的 uuid 不是 $UUID_BYTES 字节"
            rfcomm || req.protocol and 0x01 != 0 -> null
            else -> "对端请求的协议里没有 TCP"
        }
        if (reason != null) {
            // The rejection goes out on the request's outer type using the back-filled channel;
            // the event decodes the tag as UTF-8 only for reporting.
            out += respond(outerType, 1, 0, channel, req.businessId, req.tag, 0)
            out += NearbyEvent.SocketRequestRejected(channel, req.businessId, String(req.tag, Charsets.UTF_8), reason)
            return
        }

        // Nothing is sent yet; the caller answers later with acceptSocket, rejectSocket or
        // acceptRfcommSocket.
        out += NearbyEvent.SocketRequested(outerType, channel, req.businessId, req.tag, req.protocol, req.uuid)
    }

    private fun handleWifiLink(payload: ByteArray, out: MutableList<NearbyAction>) {
        val items = Tlv.parseAll(payload)
        // 先把所有对端地址解出来，再逐条处理。
        val peers = items.map { if (it.tag == 2) WifiLinkMessages.parsePeerMac(it.valueView()) else null }
        items.forEachIndexed { i, item ->
            when (item.tag) {
                2 -> out += peers[i]?.let { NearbyEvent.WifiPeerAddress(it) } ?: NearbyEvent.WifiPeerBusy
                5 -> {
                    // A disconnect request is acknowledged with tag 6 before the event is raised.
                    send(33, encodeTlv(6), out)
                    out += NearbyEvent.WifiDisconnectRequested
                }
                6 -> out += NearbyEvent.WifiDisconnectAnswered
                else -> out += NearbyEvent.Unhandled(33, item.tag, item.valueView())
            }
        }
    }

    private fun handleUnknownLayer(outerType: Int, payload: ByteArray, out: MutableList<NearbyAction>) {
        val unknown = try {
            Tlv.parseAll(payload)
        } catch (_: MalformedMessageException) {
            null
        }

        // A payload that is empty or is not valid TLV is reported as a whole with a null tag;
        // otherwise each TLV is reported on its own.
        if (unknown.isNullOrEmpty()) {
            out += NearbyEvent.Unhandled(outerType, null, payload)
        } else {
            for (item in unknown) out += NearbyEvent.Unhandled(outerType, item.tag, item.valueView())
        }
    }

    private fun respond(
        outerType: Int,
        status: Int,
        port: Int,
        channel: Int,
        businessId: Int,
        requestTag: ByteArray,
        protocol: Int,
        uuid: ByteArray? = null,
    ): List<NearbyAction> {
        // Returns a fresh single-action list for the public accept and reject methods, while
        // onSocketRequest adds these actions to its own output.
        val out = ArrayList<NearbyAction>(1)
        val payload = SocketMessages.responsePayload(
            status,
            port,
            channel,
            businessId,
            requestTag,
            protocol,
            uuid,
        )
        send(outerType, payload, out)
        return out
    }

    private fun send(outerType: Int, payload: ByteArray, out: MutableList<NearbyAction>) {
        // Each sealed frame gets a new random seed of SEED_LENGTH bytes; plain frames are built
        // without one.
        val frame = if (encrypted) cipher.seal(outerType, payload, nextSeed()) else NearbyFrame.plain(outerType, payload)
        out += NearbyAction.Send(frame.encode())
    }

    private fun nextSeed(): ByteArray = ByteArray(NearbyFrame.SEED_LENGTH).also(random::nextBytes)

    private fun nextConnectId(): Int {
        // Example: seed bytes 00 0F 42 40 read as 1000000; 1000000 % 900000 = 100000, which is
        // added to CONNECT_ID_MIN.
        val seed = ByteArray(4).also(random::nextBytes)
        // [100000, 999999]
        return ChannelManagement.CONNECT_ID_MIN + (ByteReader(seed).u32Be() % 900_000).toInt()
    }

    /** 外层类型 2/4 载荷里解出的一条命令。 */
    private sealed class LayerItem {
        class Socket(val request: SocketMessages.Request) : LayerItem()
        /**
         * Keeps the raw TLV so that an unmatched response can be passed up unchanged as Unhandled.
         */
        class SocketResponse(val response: SocketMessages.Response, val tlv: Tlv) : LayerItem()
        class DataChannel(val request: DataChannelMessages.Request) : LayerItem()
        class Result(val result: DataChannelMessages.Result) : LayerItem()
        object Probe : LayerItem()
        class Other(val tlv: Tlv) : LayerItem()
    }

    // 不输出密钥和设备标识。
    override fun toString(): String =
        "NearbySession(${link.name}, 握手完成=$handshakeComplete, 加密=$encrypted, 已作废=$closed)"

    companion object {
        const val CHANNEL_WIFI: Int = 0x03

        const val CHANNEL_BLUETOOTH: Int = 0x02

        const val CHANNEL_USB: Int = 0x06

        /** 探测应答的 TLV 类型。 */
        private const val MESSAGE_PROBE_ACK = 2

        /** 探测的 TLV 类型。 */
        private const val MESSAGE_PROBE = 1

        /**
         * The same single-byte version value is sent both in the initiator's request and in every
         * version response.
         */
        private val LOCAL_VERSION_VALUE = byteArrayOf(2)
        private val ENCRYPTION_ON = byteArrayOf(1)

        /**
         * Window from start to handshake completion, checked only when onTick is called.
         */
        const val HANDSHAKE_TIMEOUT_MILLIS: Long = 5_000

        /** 认证子通道的 businessId。 */
        const val BUSINESS_AUTH: Int = 19
        const val BUSINESS_DMSDP: Int = 20
        const val TAG_AUTH: String = "hicarAuth"
        const val TAG_DMSDP: String = "DMSDP"
        const val CAR_INFO_REQUEST: Int = 52
        const val CAR_INFO_INDEX: Int = 160
        const val CAR_INFO_REQUEST_TYPE: Int = 64
        const val CAR_INFO_VALUE: Int = 0
        const val CAR_INFO_LENGTH: Int = 91

        /** RFCOMM 通道号上限。 */
        const val MAX_RFCOMM_CHANNEL: Int = 30

        /** 蓝牙服务 UUID。 */
        val BLUETOOTH_SERVICE_UUID: UUID = UUID.fromString("0000FE35-0000-1000-8000-00805F9B34FB")

        /** 子通道请求里不带 uuid 时用的服务 UUID。 */
        val DEFAULT_SUBCHANNEL_UUID: UUID = UUID.fromString("0000FE36-0000-1000-8000-00805F9B34FB")

        const val ROLE_GROUP_OWNER: Int = 1
        const val ROLE_GROUP_CLIENT: Int = 2

        private const val UUID_BYTES = 16
        /**
         * Bit flags OR-ed into seen; the handshake completes only when all three are set.
         */
        private const val SEEN_VERSION = 0x01
        private const val SEEN_SUMMARY = 0x02
        private const val SEEN_ENCRYPTION = 0x04
        private const val SEEN_ALL = SEEN_VERSION or SEEN_SUMMARY or SEEN_ENCRYPTION

        /**
         * 子通道请求载荷里那 16 字节原串映射回标准 UUID（高位在前）。
         *
         * 请求里不带 uuid 时返回 [DEFAULT_SUBCHANNEL_UUID]；长度不是 16 字节时抛异常。
         */
        fun rfcommServiceUuid(request: NearbyEvent.SocketRequested): UUID {
            // Big-endian: raw bytes 00 01 … 0F give msb 0x0001020304050607 and lsb
            // 0x08090A0B0C0D0E0F.
            val raw = request.uuid ?: return DEFAULT_SUBCHANNEL_UUID
            require(raw.size == UUID_BYTES) { "uuid 应为 $UUID_BYTES 字节" }
            var msb = 0L
            var lsb = 0L
            for (i in 0 until 8) {
                msb = (msb shl 8) or (raw[i].toLong() and 0xFF)
                lsb = (lsb shl 8) or (raw[i + 8].toLong() and 0xFF)
            }
            return UUID(msb, lsb)
        }

        /** 把 [UUID] 拆成 16 字节，高位在前。 */
        private fun uuidBytes(uuid: UUID): ByteArray = ByteArray(UUID_BYTES) { i ->
            val half = if (i < 8) uuid.mostSignificantBits else uuid.leastSignificantBits
            // Inverse of rfcommServiceUuid: i=0 takes the top byte of msb (shift 56), and i=9
            // takes the second byte of lsb (shift 48).
            val shift = 8 * (7 - i % 8)
            (half ushr shift).toByte()
        }

        /** 这台机器在对端眼里的 deviceId（hex）。 */
        fun deviceId(host: HostIdentity, bluetoothAddress: String?): String =
            DeviceId.hex(host, bluetoothAddress)

        /** 编码好的车机信息。 */
        fun carInfo(host: HostIdentity, bluetoothAddress: String?, hostIp: String, port: Int): ByteArray =
            CarInfo.create(NearbyIdentity(host, bluetoothAddress), hostIp, port).encode()
    }
}
