/*
 * Drives one DMSDP session over several channels without doing any I/O itself. The host passes in
 * received bytes, connection events, listener ports and the current time, and gets back a list of
 * actions (frames to send, sockets to open) and events, in order. A negotiation on the business 20
 * channel leads to a request for a control listener. The control connection then starts in
 * plaintext with OPTIONS and switches to AES-CTR once the phone's SET_PARAMETER crypto selection
 * is accepted; after that, one keep-alive mode runs. Decrypted payloads are routed to device,
 * audio, mic or file handlers. Protocol errors on the session and control channels void the
 * session permanently, while audio errors only become AudioNote events.
 */
package io.github.zalroza.openhc.core.dmsdp

import io.github.zalroza.openhc.core.common.MalformedMessageException
import io.github.zalroza.openhc.core.dmsdp.audio.AudioStreamListener
import io.github.zalroza.openhc.core.dmsdp.audio.CarAudioFocus
import io.github.zalroza.openhc.core.dmsdp.audio.MicStreamListener
import io.github.zalroza.openhc.core.dmsdp.audio.PhoneAudioFocus
import io.github.zalroza.openhc.core.dmsdp.audio.PhoneStateMessages
import java.security.SecureRandom
import kotlinx.serialization.json.JsonPrimitive

/** DMSDP 会话：控制连接状态机，外加业务 20、可选音频面和可选文件面。 */
class DmsdpSession(
    private val config: DmsdpConfig,
    sessionKey: ByteArray,
    private val random: SecureRandom,
    audioListener: AudioStreamListener = AudioStreamListener.NONE,
    micListener: MicStreamListener = MicStreamListener.NONE,
) {
    /**
     * One cipher serves the control frames, UDP keep-alive datagrams and device records, and it is
     * also handed to the speaker and mic sessions.
     */
    private val cipher = AesCtr(sessionKey)
    /**
     * The lambda reads speaker each time it is invoked, not when it is created, and yields an
     * empty string when no speaker is configured.
     */
    private val devices = DeviceMessageHandler(config) { speaker?.declaredProfile() ?: "" }
    /**
     * This is null when file sharing is not configured; the public file methods then throw through
     * requireFiles, while onClosed and onTick skip it.
     */
    private val files = config.fileShare?.let { IncomingFileTransfer(config, it) }
    private val speaker = config.speaker?.let {
        // The speaker's text goes through sendSpeakerText, so it is dropped until encryption is
        // on. Its CSeq supplier increments the same nextCSeq as sendRequest, which keeps sequence
        // numbers unique across all senders.
        SpeakerSession(it, cipher, audioListener, ::sendSpeakerText) { nextCSeq++ }
    }
    private val mic = config.mic?.let {
        // Besides the shared CSeq counter, the mic also gets phoneClockUs so it can read the
        // phone-time estimate.
        MicSession(it, cipher, random, micListener, ::sendSpeakerText, { nextCSeq++ }, ::phoneClockUs)
    }
    /**
     * Both decoders keep incomplete frames between feed calls; onClosed checks hasPartial to
     * detect truncation.
     */
    private val sessionDecoder = SessionFrameDecoder()
    private val controlDecoder = ControlFrameDecoder()

    /**
     * The state only moves forward: NOT_CONNECTED, then PLAINTEXT on onConnected(CONTROL), then
     * ENCRYPTED after the crypto selection, and CLOSED on onClosed(CONTROL) from any earlier
     * state.
     */
    private enum class ControlState { NOT_CONNECTED, PLAINTEXT, ENCRYPTED, CLOSED }

    private var controlState = ControlState.NOT_CONNECTED
    private var closed = false
    /**
     * This is set only by fatalOnError; from then on checkUsable throws and the tick, close and
     * datagram paths stop keep-alives.
     */
    private var failed = false
    /**
     * A value of 0 means the control listener port is not known yet; once set, it cannot change.
     */
    private var controlPort = 0
    /**
     * This guards OpenControlListener so it is emitted at most once, however many negotiations
     * arrive before the port is known.
     */
    private var listenerRequested = false
    /**
     * This counts negotiations that arrived before the port was known; controlListenerReady
     * replies to each one.
     */
    private var pendingNegotiations = 0
    private var nextCSeq = 1
    private var tcpKeepAlive: TcpKeepAlive? = null
    private var udpKeepAlive: UdpKeepAlive? = null
    /**
     * This counts undecodable encrypted payloads and throttles their reporting.
     */
    private var unrecognizedPayloads = 0
    /**
     * This holds the time of the last call that carried a clock, for close(), which takes none.
     */
    private var lastNowMillis = 0L
    /**
     * This is the phone's clock in microseconds, taken from the last valid time sync;
     * phoneTimeAtMillis is the host time when it was taken.
     */
    private var phoneTimeUs: Long? = null
    private var phoneTimeAtMillis = 0L

    /**
     * This collects outputs in the order they are produced; the host must carry them out in that
     * order.
     */
    class Outputs {
        val list = ArrayList<DmsdpOutput>()
        fun add(output: DmsdpOutput) { list.add(output) }
        fun send(channel: DmsdpChannel, bytes: ByteArray) = add(DmsdpAction.Send(channel, bytes))
        fun event(event: DmsdpEvent) = add(event)
    }

    /**
     * This is false again after the control connection closes, because the state becomes CLOSED.
     */
    val isEncrypted: Boolean get() = controlState == ControlState.ENCRYPTED

    /** 下一次需要 onTick 的时刻：加密后的保活与文件分享截止时间中较早者。 */
    val nextTickAtMillis: Long?
        get() {
            if (failed || closed) return null
            // At most one keep-alive object is set, because the crypto selection creates exactly
            // one of them.
            val keepAliveAt = if (controlState == ControlState.ENCRYPTED) {
                tcpKeepAlive?.nextAtMillis ?: udpKeepAlive?.nextAtMillis
            } else null
            val fileDeadline = files?.nextDeadlineMillis
            if (keepAliveAt == null) return fileDeadline
            if (fileDeadline == null) return keepAliveAt
            // For example, a keep-alive due at 5000 and a file deadline at 3000 give 3000.
            return minOf(keepAliveAt, fileDeadline)
        }

    fun feed(channel: DmsdpChannel, data: ByteArray, offset: Int, length: Int, nowMillis: Long): List<DmsdpOutput> {
        // The range is checked before usability, so bad arguments throw even on a voided session.
        checkRange(data, offset, length)
        checkUsable()
        lastNowMillis = nowMillis
        val out = Outputs()
        when (channel) {
            DmsdpChannel.SESSION -> fatalOnError { feedSession(data, offset, length, out) }
            DmsdpChannel.CONTROL -> {
                // This state check runs outside fatalOnError, so control data before onConnected
                // or after close throws without voiding the session.
                check(controlState == ControlState.PLAINTEXT || controlState == ControlState.ENCRYPTED) {
                    "控制连接不在可收数据的状态: $controlState"
                }
                fatalOnError { feedControl(data, offset, length, nowMillis, out) }
            }
            DmsdpChannel.FILE_CONTROL, DmsdpChannel.FILE_DATA ->
                requireFiles().feed(channel, data, offset, length, nowMillis, out)
            DmsdpChannel.AUDIO -> audioQuietly(out) { speaker?.feed(data, offset, length, out) }
            // The mic handler is passed only the length, not the bytes.
            DmsdpChannel.MIC -> audioQuietly(out) { mic?.feed(length, out) }
        }
        return out.list
    }

    fun feed(channel: DmsdpChannel, data: ByteArray, nowMillis: Long) =
        feed(channel, data, 0, data.size, nowMillis)

    /** 控制监听就绪后告知端口，积压的协商都用它回复。 */
    fun controlListenerReady(port: Int): List<DmsdpOutput> {
        require(port in 1..0xFFFF) { "端口超出范围: $port" }
        checkUsable()
        // Repeating the same port is allowed and just flushes any pending replies again.
        check(controlPort == 0 || controlPort == port) { "控制监听端口不能更换" }
        controlPort = port
        val out = Outputs()
        // For example, if two negotiations arrived before the listener was ready, two replies are
        // queued here, one per negotiation.
        repeat(pendingNegotiations) { out.send(DmsdpChannel.SESSION, SessionFrames.negotiationReply(port)) }
        pendingNegotiations = 0
        return out.list
    }

    fun onConnected(channel: DmsdpChannel, nowMillis: Long): List<DmsdpOutput> {
        checkUsable()
        lastNowMillis = nowMillis
        val out = Outputs()
        when (channel) {
            DmsdpChannel.SESSION -> {}
            DmsdpChannel.CONTROL -> {
                check(controlState == ControlState.NOT_CONNECTED) { "控制连接只能建立一次" }
                controlState = ControlState.PLAINTEXT
                // OPTIONS goes out as a plain frame because the state has just become PLAINTEXT.
                sendRequest("OPTIONS", optionsHeaders(), out)
            }
            DmsdpChannel.FILE_CONTROL, DmsdpChannel.FILE_DATA -> requireFiles().onConnected(channel, out)
            DmsdpChannel.AUDIO -> audioQuietly(out) { speaker?.onConnected(nowMillis, out) }
            DmsdpChannel.MIC -> audioQuietly(out) { mic?.onConnected(nowMillis, out) }
        }
        return out.list
    }

    fun onClosed(channel: DmsdpChannel, nowMillis: Long): List<DmsdpOutput> {
        // After failure or close, closing a channel is a silent no-op instead of an error.
        if (failed || closed) return emptyList()
        lastNowMillis = nowMillis
        val out = Outputs()
        when (channel) {
            DmsdpChannel.SESSION -> fatalOnError {
                if (sessionDecoder.hasPartial) {
                    throw MalformedMessageException("业务 20 连接关闭时留下不完整的帧")
                }
            }
            DmsdpChannel.CONTROL -> {
                // Partiality is read before the state changes, so CLOSED and the cleared
                // keep-alives apply even when the fatal error below is thrown.
                val partial = controlDecoder.hasPartial
                controlState = ControlState.CLOSED
                tcpKeepAlive = null
                udpKeepAlive = null
                if (partial) fatalOnError { throw MalformedMessageException("控制连接关闭时留下不完整的帧") }
            }
            // Unlike onConnected, this does not require file sharing to be configured.
            DmsdpChannel.FILE_CONTROL, DmsdpChannel.FILE_DATA -> files?.onClosed(channel, out)
            DmsdpChannel.AUDIO -> audioQuietly(out) { speaker?.onClosed(out) }
            DmsdpChannel.MIC -> audioQuietly(out) { mic?.onClosed(out) }
        }
        return out.list
    }

    /** UDP 保活收包。 */
    fun onDatagram(data: ByteArray, offset: Int, length: Int, nowMillis: Long): List<DmsdpOutput> {
        checkRange(data, offset, length)
        checkUsable()
        // Without UDP keep-alive nothing is opened, so a stray datagram cannot raise an error from
        // the cipher.
        val udp = udpKeepAlive ?: return emptyList() // 未启用 UDP 保活时忽略
        val payload = UdpKeepAlive.open(cipher, data, offset, length)
        val out = Outputs()
        // An event is raised only when the peer's packet changed the period, and it reports the
        // new extended flag.
        if (udp.onPeerKeepAlive(payload)) out.event(DmsdpEvent.KeepAlivePeriodChanged(udp.extended))
        return out.list
    }

    fun onDatagram(data: ByteArray, nowMillis: Long): List<DmsdpOutput> =
        onDatagram(data, 0, data.size, nowMillis)

    fun onTick(nowMillis: Long): List<DmsdpOutput> {
        if (failed || closed) return emptyList()
        lastNowMillis = nowMillis
        val out = Outputs()
        // File deadlines are ticked in every control state; keep-alives only run once encrypted.
        files?.tick(nowMillis, out)
        if (controlState != ControlState.ENCRYPTED) return out.list
        tcpKeepAlive?.let { keepAlive ->
            when (keepAlive.tick(nowMillis)) {
                KeepAliveTick.NONE -> {}
                // A TCP keep-alive is a GET_PARAMETER request carrying only CSeq, sealed because
                // the state is ENCRYPTED.
                KeepAliveTick.SEND -> sendRequest("GET_PARAMETER", emptyList(), out)
                KeepAliveTick.TIMEOUT -> out.event(DmsdpEvent.KeepAliveTimeout(KeepAliveMode.TCP))
            }
        }
        udpKeepAlive?.let { udp ->
            when (udp.tick(nowMillis)) {
                KeepAliveTick.NONE -> {}
                KeepAliveTick.SEND -> repeat(2) { // UDP 每拍发两遍
                    // Each copy is sealed by its own call, with the random source handed to every
                    // seal.
                    out.add(DmsdpAction.SendDatagram(UdpKeepAlive.seal(cipher, random, udp.payload())))
                }
                KeepAliveTick.TIMEOUT -> out.event(DmsdpEvent.KeepAliveTimeout(KeepAliveMode.UDP))
            }
        }
        return out.list
    }

    fun audioListenersReady(port: Int, nowMillis: Long): List<DmsdpOutput> {
        require(port in 1..0xFFFF) { "端口超出范围: $port" }
        checkUsable()
        lastNowMillis = nowMillis
        val out = Outputs()
        // Only the speaker uses this port; without a speaker the call returns an empty list.
        audioQuietly(out) { speaker?.listenersReady(port, nowMillis, out) }
        return out.list
    }

    fun audioListenersFailed(reason: String): List<DmsdpOutput> {
        checkUsable()
        val out = Outputs()
        audioQuietly(out) { speaker?.listenersFailed(reason, out) }
        return out.list
    }

    fun micListenerReady(port: Int): List<DmsdpOutput> {
        require(port in 1..0xFFFF) { "端口超出范围: $port" }
        checkUsable()
        val out = Outputs()
        audioQuietly(out) { mic?.listenerReady(port, out) }
        return out.list
    }

    fun micListenerFailed(reason: String): List<DmsdpOutput> {
        checkUsable()
        val out = Outputs()
        audioQuietly(out) { mic?.listenerFailed(reason, out) }
        return out.list
    }

    fun sendMicAudio(data: ByteArray, offset: Int, length: Int, nowMillis: Long): List<DmsdpOutput> {
        checkRange(data, offset, length)
        // Unlike most entry points, sending mic audio after failure or close returns an empty list
        // instead of throwing.
        if (failed || closed) return emptyList()
        val out = Outputs()
        audioQuietly(out) { mic?.sendAudio(data, offset, length, out) }
        return out.list
    }

    fun sendDeviceData(module: Long, type: Int, data: ByteArray): List<DmsdpOutput> {
        checkUsable()
        // sendRecord always seals its record, so this state check has to come first.
        check(controlState == ControlState.ENCRYPTED) { "控制连接还没有加密，不能发设备消息" }
        val out = Outputs()
        sendRecord(module, type, data, out)
        return out.list
    }

    fun sendAudioFocus(change: CarAudioFocus): List<DmsdpOutput> {
        val activeSpeaker = speaker
        // Focus changes are silently dropped when no speaker is configured, the session is
        // unusable, or encryption is not on yet.
        if (failed || closed || activeSpeaker == null || controlState != ControlState.ENCRYPTED) {
            return emptyList()
        }
        val out = Outputs()
        // The record type comes from the change, and the body is the configured deviceId as bytes.
        sendRecord(
            PhoneAudioFocus.MODULE_AUDIO,
            change.type,
            config.deviceId.toByteArray(),
            out,
        )
        // The speaker is told after the record is queued, so the record goes out before any output
        // from the speaker.
        audioQuietly(out) { activeSpeaker.onCarFocusSent(change, out) }
        return out.list
    }

    /**
     * fileAction checks usability first; requireFiles then throws if file sharing is not
     * configured.
     */
    fun acceptFileOffer(offerId: Long, nowMillis: Long): List<DmsdpOutput> = fileAction {
        requireFiles().accept(offerId, nowMillis, it)
    }

    fun rejectFileOffer(offerId: Long, insufficientSpace: Boolean = false): List<DmsdpOutput> = fileAction {
        requireFiles().reject(offerId, insufficientSpace, it)
    }

    fun cancelFileOffer(offerId: Long): List<DmsdpOutput> = fileAction {
        requireFiles().cancel(offerId, it)
    }

    /** 文件保存后调用，确认该文件分享。 */
    fun confirmFileOfferSaved(offerId: Long): List<DmsdpOutput> = fileAction {
        requireFiles().confirmSaved(offerId, it)
    }

    /**
     * close() is idempotent and may be called after a failure. Files are closed only on a healthy
     * session, and the speaker receives lastNowMillis because close takes no clock.
     */
    fun close(): List<DmsdpOutput> {
        if (closed) return emptyList()
        val out = Outputs()
        if (!failed) files?.close(out)
        speaker?.let { audioQuietly(out) { it.close(lastNowMillis, out) } }
        mic?.let { audioQuietly(out) { it.close(out) } }
        closed = true
        tcpKeepAlive = null
        udpKeepAlive = null
        return out.list
    }

    private fun feedSession(data: ByteArray, offset: Int, length: Int, out: Outputs) {
        sessionDecoder.append(data, offset, length)
        while (true) {
            val frame = sessionDecoder.next() ?: return
            val body = frame.payload
            // Each business 20 frame must be a session-module negotiation of exactly
            // NEGOTIATION_BYTES bytes with a zero first byte; anything else voids the session.
            if (frame.module != SessionFrames.MODULE_SESSION || body.size != SessionFrames.NEGOTIATION_BYTES || body[0] != 0.toByte()) {
                throw MalformedMessageException("业务 20 首轮协商与已知格式不符（module=${frame.module}，${body.size} 字节）")
            }
            // Once the port is known, each negotiation is answered at once; otherwise it waits for
            // controlListenerReady.
            if (controlPort != 0) out.send(DmsdpChannel.SESSION, SessionFrames.negotiationReply(controlPort))
            else {
                pendingNegotiations++
                if (!listenerRequested) {
                    listenerRequested = true
                    out.add(DmsdpAction.OpenControlListener)
                }
            }
        }
    }

    private fun feedControl(data: ByteArray, offset: Int, length: Int, nowMillis: Long, out: Outputs) {
        controlDecoder.append(data, offset, length)
        while (true) {
            val frame = controlDecoder.next() ?: return
            // The encryption flag of every frame must match the state: ciphertext before the
            // switch, or plaintext after it, is fatal.
            if (controlState == ControlState.ENCRYPTED) {
                if (!frame.encrypted) throw MalformedMessageException("加密之后又收到明文控制帧")
                onEncryptedPayload(cipher.open(frame.payload), nowMillis, out)
            } else {
                if (frame.encrypted) throw MalformedMessageException("加密协商完成前收到密文控制帧")
                onPlainPayload(frame.payload, nowMillis, out)
            }
        }
    }

    private fun onPlainPayload(payload: ByteArray, nowMillis: Long, out: Outputs) {
        // Device records are refused before encryption; the check runs before text parsing so they
        // are not misread as messages.
        if (DeviceRecords.isRecord(payload)) {
            throw MalformedMessageException("加密协商完成前收到设备消息")
        }
        val message = DmsdpMessage.parse(payload)
        // Responses, for example to our OPTIONS, are passed up unchanged; the only request
        // accepted in plaintext is SET_PARAMETER.
        if (message.isResponse) {
            out.event(DmsdpEvent.UnhandledControlMessage(message))
            return
        }
        if (message.method != "SET_PARAMETER") {
            throw MalformedMessageException("加密协商完成前收到不支持的明文请求")
        }
        onCryptoSelection(message, nowMillis, out)
    }

    private fun onCryptoSelection(message: DmsdpMessage, nowMillis: Long, out: Outputs) {
        if (message.hasDuplicateHeaders()) {
            throw MalformedMessageException("加密选择请求有重名头部")
        }
        if (!message.contentLengthMatches()) {
            throw MalformedMessageException("加密选择请求的 Content-Length 与正文不符")
        }
        // The phone's choice must echo exactly the values offered in optionsHeaders.
        if (message.header("CryptoVer") != "1" ||
            message.header("CryptoSwitch") != "222" ||
            message.header("CryptoAlg") != "aes128-ctr") throw MalformedMessageException("手机选择了不支持的加密方式")
        val cseq = message.header("CSeq")
        if (cseq == null || !cseq.isAsciiDecimal()) {
            throw MalformedMessageException("加密选择请求缺少有效 CSeq")
        }
        // A missing UdpKA header or "0" selects TCP keep-alive, and "1" selects UDP; any other
        // value is fatal.
        val mode = when (message.header("UdpKA")) {
            null, "0" -> KeepAliveMode.TCP
            "1" -> KeepAliveMode.UDP
            else -> throw MalformedMessageException("手机选择了不支持的保活方式")
        }
        val udpPort = if (mode == KeepAliveMode.UDP) {
            parsePort(message.header("UdpKAport")) ?: throw MalformedMessageException("手机选择 UDP 保活但没给有效端口")
        } else 0
        val reply = DmsdpMessage.encode(
            STATUS_OK,
            listOf(
                "CSeq" to cseq,
                "CryptoVer" to "1",
                "CryptoSwitch" to "222",
                "CryptoAlg" to "aes128-ctr",
                "Platform" to config.platform.toString(),
            ),
        )
        // The reply is framed as plaintext by hand and queued before the state switch; every later
        // send is then sealed.
        out.send(DmsdpChannel.CONTROL, ControlFrames.encode(ControlFrames.FLAG_PLAIN, reply))
        controlState = ControlState.ENCRYPTED
        if (mode == KeepAliveMode.UDP) {
            // The keep-alive clock starts now, and the host is asked to open a socket to the
            // phone's port.
            udpKeepAlive = UdpKeepAlive(nowMillis, config.keepAliveRetry)
            out.add(DmsdpAction.OpenKeepAliveSocket(udpPort))
        } else tcpKeepAlive = TcpKeepAlive(nowMillis)
        out.event(DmsdpEvent.EncryptionEnabled(mode))
    }

    private fun onEncryptedPayload(payload: ByteArray, nowMillis: Long, out: Outputs) {
        // Device records are checked first, and one payload may hold several of them.
        if (DeviceRecords.isRecord(payload)) {
            for (record in DeviceRecords.parseAll(payload)) onDeviceRecord(record, nowMillis, out)
            return
        }
        if (!DmsdpMessage.looksLikeText(payload)) {
            // The speaker may claim binary control payloads before they are counted as
            // unrecognized.
            if (speaker?.onControlAudio(payload, nowMillis, out) == true) return
            // Reports go out for the first three counts and then every hundredth: 1, 2, 3, 100,
            // 200 and so on. Each report carries at most HEAD_BYTES of the payload.
            if (++unrecognizedPayloads <= UNRECOGNIZED_REPORTED || unrecognizedPayloads % UNRECOGNIZED_REPORT_EVERY == 0) {
                out.event(DmsdpEvent.UnrecognizedControlPayload(
                    unrecognizedPayloads,
                    payload.size,
                    payload.copyOf(minOf(payload.size, DmsdpEvent.UnrecognizedControlPayload.HEAD_BYTES)),
                ))
            }
            return
        }
        // Unlike the plaintext path, a parse failure after encryption only counts as unrecognized
        // and is not fatal.
        val message = try {
            DmsdpMessage.parse(payload)
        } catch (_: MalformedMessageException) {
            // 看似文本却解析失败：记作无法识别，不置致命。
            if (++unrecognizedPayloads <= UNRECOGNIZED_REPORTED || unrecognizedPayloads % UNRECOGNIZED_REPORT_EVERY == 0) {
                out.event(DmsdpEvent.UnrecognizedControlPayload(unrecognizedPayloads, payload.size, payload.copyOf(minOf(payload.size, DmsdpEvent.UnrecognizedControlPayload.HEAD_BYTES))))
            }
            return
        }
        when {
            // A phone keep-alive only updates the TCP keep-alive state, and no reply is sent; in
            // UDP mode it is consumed without effect.
            isKeepAliveRequest(message) -> tcpKeepAlive?.onPeerRequest()
            isTimeSyncRequest(message) -> {
                // If the numbers are invalid, the phone time is left unchanged, but the OK reply
                // and the event still go out with the raw header strings.
                rememberPhoneTime(message, nowMillis)
                // 先回成功，对时交给宿主。
                sendText(DmsdpMessage.encode(STATUS_OK, listOf("CSeq" to message.header("CSeq")!!)), out)
                out.event(DmsdpEvent.TimeSyncRequested(
                    message.header("TimeServerPort")!!,
                    message.header("TimeUsHigh")!!,
                    message.header("TimeUsLow")!!,
                ))
            }
            // speaker and mic are vals, so the null-checked value can be used directly inside the
            // block.
            speaker?.accepts(message) == true -> audioQuietly(out) { speaker.onMessage(message, nowMillis, out) }
            mic?.accepts(message) == true -> audioQuietly(out) { mic.onMessage(message, nowMillis, out) }
            else -> out.event(DmsdpEvent.UnhandledControlMessage(message))
        }
    }

    private fun rememberPhoneTime(message: DmsdpMessage, nowMillis: Long) {
        val high = message.header("TimeUsHigh")?.toLongOrNull() ?: return
        val low = message.header("TimeUsLow")?.toLongOrNull() ?: return
        // high must fit in 31 bits; low may be given as signed or unsigned 32-bit and is masked.
        // For example, high=1 and low=-1 give 0x1_FFFF_FFFF.
        if (high !in 0..0x7FFF_FFFFL || low !in Int.MIN_VALUE.toLong()..0xFFFF_FFFFL) return
        phoneTimeUs = (high shl 32) or (low and 0xFFFF_FFFFL)
        phoneTimeAtMillis = nowMillis
    }

    /**
     * The phone clock is extrapolated linearly. For example, 1_000_000 µs stored at 500 ms and
     * read at 750 ms gives 1_250_000. The result is null until the first valid sync.
     */
    internal fun phoneClockUs(nowMillis: Long): Long? =
        phoneTimeUs?.plus((nowMillis - phoneTimeAtMillis) * 1_000)

    /** 手机的 TCP 保活请求：CSeq 为非零十进制、无正文。 */
    private fun isKeepAliveRequest(message: DmsdpMessage): Boolean {
        if (message.startLine != "GET_PARAMETER * DMSDP/1.0") return false
        val cseq = message.header("CSeq") ?: return false
        // A CSeq like "007" is accepted, but one made only of zeros, such as "000", is rejected.
        if (!cseq.isAsciiDecimal() || cseq.all { it == '0' }) return false
        return message.bodySize == 0 && message.contentLengthMatches() && !message.hasDuplicateHeaders()
    }

    /** 带对时头部的 `SET_PARAMETER` 请求。 */
    private fun isTimeSyncRequest(message: DmsdpMessage): Boolean {
        // All three time headers and a decimal CSeq must be present, which lets the handler below
        // use them without further null checks.
        if (message.method != "SET_PARAMETER") return false
        if (message.header("TimeServerPort") == null || message.header("TimeUsHigh") == null ||
            message.header("TimeUsLow") == null) return false
        val cseq = message.header("CSeq") ?: return false
        return cseq.isAsciiDecimal() && message.contentLengthMatches() && !message.hasDuplicateHeaders()
    }

    private fun onDeviceRecord(record: DeviceRecord, nowMillis: Long, out: Outputs) {
        // Routing order: device data, display data, phone state, audio focus, file management, and
        // finally unhandled.
        if (record.type == DeviceMessageHandler.TYPE_DEVICE_DATA && record.module == DeviceMessageHandler.MODULE_DEVICE) {
            devices.handle(
                record.data,
                { report -> sendRecord(DeviceMessageHandler.MODULE_DEVICE, DeviceMessageHandler.TYPE_DEVICE_DATA, report, out) },
                { event ->
                    if (event is DmsdpEvent.PeerDeviceInfo) {
                        // deviceName is passed only when it is a JSON string primitive; otherwise
                        // null is passed.
                        val deviceName = (event.device["deviceName"] as? JsonPrimitive)
                            ?.takeIf { it.isString }
                            ?.content
                        speaker?.onPeerDevice(
                            event.deviceId,
                            deviceName,
                            config.phoneVersion,
                        )
                    }
                    out.event(event)
                },
            )
            return
        }
        if (record.type == DeviceMessageHandler.TYPE_DEVICE_DATA && record.module == DeviceMessageHandler.MODULE_DISPLAY) {
            DeviceMessageHandler.parseDisplayPort(record.data)?.let {
                // A parsed display port is announced and ends the handling of the record.
                out.event(DmsdpEvent.DisplayPortAnnounced(it))
                return
            }
            val id = Ea.decodeComplete(record.data, 0, "显示命令")
            // Without a display port, the record is reported as an unsupported command, split into
            // id.value and the bytes from id.next onward.
            out.event(DmsdpEvent.UnsupportedDeviceCommand(record.module, id.value, record.data.copyOfRange(id.next, record.data.size)))
            return
        }
        if (speaker != null && PhoneStateMessages.accepts(record.module, record.type)) {
            try {
                // As in audioQuietly, runtime errors here become an AudioNote instead of ending
                // the session.
                speaker.onPhoneState(record.module, record.type, record.data, out)
            } catch (e: RuntimeException) {
                out.event(DmsdpEvent.AudioNote("音频处理出错（${e::class.java.simpleName}：${e.message}），已忽略"))
            }
            return
        }
        if (speaker != null && record.module == PhoneAudioFocus.MODULE_AUDIO) {
            try {
                speaker.onFocusRecord(record.type, record.data, nowMillis, out)
            } catch (e: RuntimeException) {
                out.event(DmsdpEvent.AudioNote("音频处理出错（${e::class.java.simpleName}：${e.message}），已忽略"))
            }
            return
        }
        // A management record is consumed only when the file handler returns true; otherwise it
        // falls through as unhandled, including when file sharing is off.
        if (record.module == MODULE_MANAGEMENT &&
            record.type == TYPE_MANAGEMENT &&
            files?.onManagement(record.data, { reply ->
                sendRecord(MODULE_MANAGEMENT, TYPE_MANAGEMENT, reply, out)
            }, out) == true
        ) return
        out.event(DmsdpEvent.UnhandledDeviceData(record.module, record.type, record.data))
    }

    /** 控制连接建立后发出的 OPTIONS 头部。 */
    private fun optionsHeaders(): List<Pair<String, String>> = listOf(
        "CryptoVer" to "1",
        "CryptoAbility" to "222",
        "CryptoAlg" to "aes128-ctr",
        "UdpKA" to if (config.advertiseUdpKeepAlive) "1" else "0",
        "KaRetry" to config.keepAliveRetry.toString(),
        "LowDelay" to "1",
    )

    private fun sendRequest(method: String, headers: List<Pair<String, String>>, out: Outputs) {
        // CSeq is appended after the given headers, and the counter it reads is shared with the
        // speaker and mic.
        sendText(DmsdpMessage.encode("$method * DMSDP/1.0", headers + ("CSeq" to nextCSeq.toString())), out)
        nextCSeq++
    }

    private fun sendText(text: ByteArray, out: Outputs) {
        // The frame flag and sealing both follow the current state, so the same text is sent plain
        // before the switch and encrypted after it.
        val type = if (controlState == ControlState.ENCRYPTED) ControlFrames.FLAG_ENCRYPTED else ControlFrames.FLAG_PLAIN
        val payload = if (controlState == ControlState.ENCRYPTED) cipher.seal(random, text) else text
        out.send(DmsdpChannel.CONTROL, ControlFrames.encode(type, payload))
    }

    private fun sendSpeakerText(text: ByteArray, out: Outputs) {
        // Speaker and mic text sent before encryption is dropped silently.
        if (controlState == ControlState.ENCRYPTED) sendText(text, out)
    }

    private fun sendRecord(module: Long, type: Int, payload: ByteArray, out: Outputs) {
        val record = DeviceRecords.encode(module, type, payload)
        // The record is always sealed and flagged as encrypted, whatever controlState is.
        out.send(DmsdpChannel.CONTROL, ControlFrames.encode(ControlFrames.FLAG_ENCRYPTED, cipher.seal(random, record)))
    }

    private fun requireFiles(): IncomingFileTransfer =
        checkNotNull(files) { "没有启用文件分享" }

    /**
     * Only RuntimeExceptions are caught here, and they never set failed; Errors still propagate.
     */
    private inline fun audioQuietly(out: Outputs, block: () -> Unit) {
        try {
            block()
        } catch (e: RuntimeException) {
            out.event(DmsdpEvent.AudioNote("音频处理出错（${e::class.java.simpleName}：${e.message}），已忽略"))
        }
    }

    private inline fun fileAction(block: (Outputs) -> Unit): List<DmsdpOutput> {
        checkUsable()
        val out = Outputs()
        block(out)
        return out.list
    }

    private fun checkUsable() {
        // failed is checked before closed, so a voided session reports the protocol error even
        // after close.
        check(!failed) { "会话已因协议错误作废" }
        check(!closed) { "会话已关闭" }
    }

    /** 协议层出错后会话作废，停止保活并把异常继续抛出。 */
    private inline fun fatalOnError(block: () -> Unit) {
        try {
            block()
        } catch (e: Throwable) {
            failed = true
            tcpKeepAlive = null
            udpKeepAlive = null
            throw e
        }
    }

    private companion object {
        const val CSEQ = "CSeq"
        const val OPTIONS = "OPTIONS"
        const val GET_PARAMETER = "GET_PARAMETER"
        const val SET_PARAMETER = "SET_PARAMETER"
        const val TIME_SERVER_PORT = "TimeServerPort"
        const val TIME_US_HIGH = "TimeUsHigh"
        const val TIME_US_LOW = "TimeUsLow"
        const val STATUS_OK = "DMSDP/1.0 200 OK"
        const val CRYPTO_VERSION = "1"
        const val CRYPTO_ABILITY = "222"
        const val CRYPTO_ALG = "aes128-ctr"
        const val MODULE_MANAGEMENT = 1L
        const val TYPE_MANAGEMENT = 17
        const val UNRECOGNIZED_REPORTED = 3
        const val UNRECOGNIZED_REPORT_EVERY = 100

        fun parsePort(text: String?): Int? {
            // The length limit of 1..5 keeps toInt from overflowing; "0" and "70000" both yield
            // null.
            if (text == null || text.length !in 1..5 || !text.isAsciiDecimal()) return null
            val value = text.toInt()
            return if (value in 1..0xFFFF) value else null
        }
    }
}
