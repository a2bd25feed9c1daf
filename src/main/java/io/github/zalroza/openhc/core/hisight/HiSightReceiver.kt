/*
 * Runs the receiver side of a HiSight mirroring session as a pure state machine. Callers push
 * control bytes, video bytes and connection events in, and get back lists of HiSightOutput to act
 * on. Control frames are reassembled by ControlFrameDecoder and decrypted with AesCtr once the
 * ANNOUNCE exchange is done. They are then parsed by RtspParser and dispatched by method, and
 * replies are built from RtspTemplates and sealed the same way. The required order is start, then
 * the ANNOUNCE/OPTIONS/SET_PARAMETER negotiation, then the SETUP response that emits Connect
 * outputs, and then onVideoConnected (plus onRemoteControlConnected when a port was given) before
 * PLAY goes out. Video and input run under their own locks and share only the volatile ended flag
 * with the control path.
 */
package io.github.zalroza.openhc.core.hisight

import io.github.zalroza.openhc.core.common.MalformedMessageException
import io.github.zalroza.openhc.core.hisight.control.Capabilities
import io.github.zalroza.openhc.core.hisight.control.ControlFrameDecoder
import io.github.zalroza.openhc.core.hisight.control.ControlFraming
import io.github.zalroza.openhc.core.hisight.control.MediaSetup
import io.github.zalroza.openhc.core.hisight.control.ParameterText
import io.github.zalroza.openhc.core.hisight.control.RtspMessage
import io.github.zalroza.openhc.core.hisight.control.RtspParser
import io.github.zalroza.openhc.core.hisight.control.RtspTemplates
import io.github.zalroza.openhc.core.hisight.control.parseTransport
import io.github.zalroza.openhc.core.hisight.crypto.AesCtr
import io.github.zalroza.openhc.core.hisight.input.UibcEncoder
import io.github.zalroza.openhc.core.hisight.video.VideoDepacketizer
import java.security.SecureRandom
import java.util.TimeZone

/**
 * HiSight 镜像接收端的协议状态机。
 *
 * 纯计算：不开任何 socket，只消费字节、吐出 [HiSightOutput]。
 *
 * 线程模型：控制面在 controlLock 下串行，视频面在 videoLock 下串行，远控输入在 inputLock 下串行；
 * 终止标志跨线程可见，视频路只读它、不取 controlLock。
 *
 * 致命错误 = 终态：[feedControl] 抛出前已把本次已产生的输出存进待送队列，之后所有 feed 返回空；
 * 下一次输出性调用（[onControlClosed]/[onVideoClosed]/[onRemoteControlClosed]/[shutdown]）
 * 把待送输出连同终止输出一起交付。
 */
class HiSightReceiver(
    sessionKey: ByteArray,
    private val config: HiSightConfig,
    private val random: SecureRandom,
    videoSink: AccessUnitSink,
    private val timeZone: TimeZone = TimeZone.getDefault(),
) {
    init {
        // The key length is checked here because the property initializers below run after this
        // block in declaration order and all build on the key.
        require(sessionKey.size == AesCtr.KEY_BYTES) { "" }
    }

    /**
     * The control cipher, the depacketizer and the encoder all share this one copy, so later
     * writes to the caller's array do not reach them.
     */
    private val key = sessionKey.copyOf()
    private val controlCipher = AesCtr(this.key)
    private val decoder = ControlFrameDecoder()
    private val capabilities = Capabilities(config)
    private val video = VideoDepacketizer(this.key, videoSink)
    /**
     * Maps each outgoing CSeq to the method awaiting a reply. handleResponse removes the entry, so
     * a second reply with the same CSeq is fatal.
     */
    private val pending = HashMap<Int, String>()
    /**
     * ANNOUNCE takes CSeq 1, so the first nextCseq() after start returns 2, the next returns 3,
     * and so on.
     */
    private var lastCseq = 0
    private var cryptoReady = false // ANNOUNCE 对上且应答已发，此后控制流量才加密
    private var optionsReceived = false
    private var optionsSkipNoted = false
    private var contentTypeNoted = false
    /**
     * Non-null only after the SETUP response is handled. It gates both connect callbacks,
     * maybePlay and any further SETUP.
     */
    private var setup: MediaSetup? = null
    private var videoConnected = false
    private var remoteConnected = false
    private var playRequested = false
    /**
     * Set when the control connection closes. It blocks both TEARDOWN and PLAY, since no bytes can
     * be written any more.
     */
    private var controlEof = false
    // 致命错误前已产生、尚未交付的输出，由下一次输出性调用按序交付。
    private val carryOver = ArrayList<HiSightOutput>()

    private var started = false

    // 跨线程可见：视频路只读它，不取 controlLock。
    @Volatile private var ended = false
    // feedControl 抛错后置位，只置不清；之后所有 feed 返回空。
    private var failed = false

    // 远控通道已接且未关闭；关闭后输入一律不再编码。
    private var remoteOpen = false
    /**
     * When both are needed, controlLock is taken before inputLock. videoLock is never held
     * together with controlLock.
     */
    private val controlLock = Any()
    private val inputLock = Any()
    private val videoLock = Any()
    /**
     * Created only in handleSetupResponse when input was negotiated. While it is null, sendInput
     * and releaseInputs return nothing.
     */
    private var encoder: UibcEncoder? = null

    /**
     * ANNOUNCE goes out in plaintext because cryptoReady is still false at this point.
     */
    fun start(): List<HiSightOutput> = synchronized(controlLock) {
        check(!started) { "start() 只能调用一次" }
        started = true
        // 已经终止就不发 ANNOUNCE。
        return if (ended) emptyList()
        else {
            lastCseq = 1
            pending[1] = ANNOUNCE
            listOf(sendControl(RtspTemplates.ANNOUNCE))
        }
    }

    /**
     * Returns all outputs produced by the complete frames now buffered. On an exception those
     * outputs are kept for the next closing call, and the receiver stays failed.
     */
    fun feedControl(data: ByteArray, offset: Int, length: Int, wallClockMillis: Long): List<HiSightOutput> {
        requireRange(data, offset, length)
        synchronized(controlLock) {
            check(started) { "" }
            if (ended) return emptyList()
            if (failed) return emptyList()
            val out = ArrayList<HiSightOutput>()
            try {
                // The decoder keeps partial frames across calls. next() yields one complete frame
                // or null.
                decoder.append(data, offset, length)
                while (true) {
                    // A peer TEARDOWN can end the session in the middle of a batch, and any frames
                    // still buffered after it are dropped.
                    if (ended) break // 已终止就不再解码
                    val framed = decoder.next() ?: break
                    // cryptoReady is checked for each frame, so frames that follow the ANNOUNCE in
                    // the same buffer are already decrypted.
                    val plain = if (cryptoReady) controlCipher.open(framed) else framed
                    handle(RtspParser.parse(plain), out, wallClockMillis)
                }
                return out
            } catch (fatal: Exception) {
                failed = true
                carryOver.addAll(out) // 致命前已产生的输出留给下一次输出性调用交付
                throw fatal
            }
        }
    }

    /** 控制连接关闭：有未收完的帧算致命，否则结束会话（不再发 TEARDOWN）。 */
    fun onControlClosed(): List<HiSightOutput> = synchronized(controlLock) {
        if (ended) return emptyList()
        // Only the first close with a partial frame throws. A second call after failed goes on to
        // end the session normally.
        if (decoder.hasPartial && !failed) {
            failed = true
            throw MalformedMessageException("控制连接关闭时仍有未收完的帧")
        }
        // Set before terminate so that maybePlay and TEARDOWN both treat the control channel as
        // gone.
        controlEof = true
        val out = takeCarryOver()
        terminate(HiSightEndReason.CONTROL_CLOSED, out, sendTeardown = false, releaseInputs = true)
        out
    }

    /** 视频连接已建立——条件齐了就发 PLAY。 */
    fun onVideoConnected(): List<HiSightOutput> = synchronized(controlLock) {
        if (ended) return emptyList()
        if (failed) return emptyList()
        check(setup != null) { "还没有收到 SETUP 应答" }
        check(!videoConnected) { "" }
        videoConnected = true
        maybePlay()
    }

    /** 远控连接已建立——条件齐了就发 PLAY。 */
    fun onRemoteControlConnected(): List<HiSightOutput> = synchronized(controlLock) {
        if (ended) return emptyList()
        if (failed) return emptyList()
        val s = setup ?: error("还没有收到 SETUP 应答")
        // NO_PORT means the phone gave no remote-control port, so connecting that channel is a
        // caller error.
        check(s.remoteControlPort != NO_PORT) { "手机没有给回控端口" }
        check(!remoteConnected) { "" }
        remoteConnected = true
        // sendInput reads remoteOpen under inputLock alone, so the flag is written under that
        // lock.
        synchronized(inputLock) { remoteOpen = true } // 从此允许发送输入
        maybePlay()
    }

    /** 视频字节流；终止后直接丢弃。 */
    fun feedVideo(data: ByteArray, offset: Int, length: Int) {
        requireRange(data, offset, length)
        // The volatile flag is read without controlLock, so video feeding never waits on control
        // processing.
        if (ended) return
        synchronized(videoLock) {
            video.feed(data, offset, length)
        }
    }

    /** 视频连接关闭：收尾视频并结束会话。 */
    fun onVideoClosed(): List<HiSightOutput> {
        // This is a cheap early exit. ended is checked again under controlLock because another
        // thread may end the session in between.
        if (ended) return emptyList()
        synchronized(videoLock) {
            // Runs under videoLock so that it cannot interleave with a feedVideo call.
            video.finish()
        }
        return synchronized(controlLock) {
            if (ended) {
                emptyList()
            } else {
                val out = takeCarryOver()
                terminate(HiSightEndReason.VIDEO_CLOSED, out, sendTeardown = true, releaseInputs = true)
                out
            }
        }
    }

    /** 远控连接不应有入站数据：终止前收到任何字节都是致命错误。 */
    fun feedRemoteControl(data: ByteArray, offset: Int, length: Int) {
        requireRange(data, offset, length)
        // Zero-length reads and any bytes that arrive after the session ended are ignored.
        if (length != 0 && !ended) {
            throw MalformedMessageException("回控连接收到未定义的入站数据（$length")
        }
    }

    /** 远控连接关闭：清掉输入状态并结束会话（不再释放按键）。 */
    fun onRemoteControlClosed(): List<HiSightOutput> {
        synchronized(controlLock) {
            if (ended) return emptyList()
            synchronized(inputLock) {
                // Inputs are not released here (releaseInputs = false) because the channel those
                // release messages would travel on is already closed.
                encoder?.clear() // 先清掉编码器状态，再关闭输入
                remoteOpen = false
            }
            val out = takeCarryOver()
            terminate(HiSightEndReason.REMOTE_CONTROL_CLOSED, out, sendTeardown = true, releaseInputs = false)
            return out
        }
    }

    fun sendInput(input: HiSightInput): List<HiSightOutput> {
        // Throws IllegalStateException when no input kind is enabled in the config, even before
        // any check of encoder state.
        check(config.touchInput || config.keyInput || config.mediaKeyInput || config.textInput) {
            "配置没有启用任何输入"
        }
        // 远控路从未建立或已关闭 = 丢弃，零输出。
        synchronized(inputLock) {
            val e = encoder ?: return emptyList()
            if (!remoteOpen || ended) return emptyList()
            // Each input becomes exactly one Send on the remote-control channel.
            return listOf(HiSightOutput.Send(HiSightChannel.REMOTE_CONTROL, e.encode(input)))
        }
    }

    /** 释放所有仍按下的输入，每条释放报文一个 Send。 */
    fun releaseInputs(): List<HiSightOutput> {
        synchronized(inputLock) {
            val e = encoder ?: return emptyList()
            if (!remoteOpen || ended) return emptyList()
            return e.release().map { HiSightOutput.Send(HiSightChannel.REMOTE_CONTROL, it) }
        }
    }

    /** 上层主动停流；先释放仍按下的输入。 */
    fun shutdown(): List<HiSightOutput> = synchronized(controlLock) {
        // There is no started or failed check here. If the session already ended, terminate adds
        // nothing and only the carried-over outputs are returned.
        val out = takeCarryOver()
        terminate(HiSightEndReason.LOCAL_SHUTDOWN, out, sendTeardown = true, releaseInputs = true)
        return out
    }

    /** 把终止输出追加到 [out]；已终止则什么都不做。 */
    private fun terminate(
        reason: HiSightEndReason,
        out: MutableList<HiSightOutput>,
        sendTeardown: Boolean,
        releaseInputs: Boolean,
    ) {
        // Makes terminate idempotent, so every later closing call gets only its carried-over
        // outputs.
        if (ended) return
        ended = true
        synchronized(inputLock) {
            val e = encoder
            // Pressed inputs are released only when the caller asked for it and the remote channel
            // is still open.
            if (e != null && releaseInputs && remoteOpen) {
                e.release().forEach { out.add(HiSightOutput.Send(HiSightChannel.REMOTE_CONTROL, it)) }
            }
            e?.clear() // 此后输入调用不再产生字节
            remoteOpen = false
        }
        // 控制面已关闭时本端写不了字节。
        if (sendTeardown && cryptoReady && !controlEof) {
            out.add(sendControl(RtspTemplates.teardown(nextCseq())))
        }
        // CloseAll followed by Ended is always the tail of a terminating batch.
        out += HiSightOutput.CloseAll
        out += HiSightOutput.Ended(reason)
    }

    // --- 控制消息分发（全部在 controlLock 下）---

    private fun handle(message: RtspMessage, out: MutableList<HiSightOutput>, wallClockMillis: Long) {
        // Responses never reach the request dispatch below.
        if (message.isResponse) return handleResponse(message, out)
        when (RtspParser.requestMethod(message.firstLine)) {
            OPTIONS -> handleOptions(message, out, wallClockMillis)
            "ANNOUNCE" -> handleAnnounce(message, out, wallClockMillis)
            "GET_PARAMETER" -> {
                requireNegotiationReady(message, out)
                // capabilities builds the reply body from the parameter names listed in the
                // request body.
                val body = capabilities.responseBody(message.body)
                out.add(sendControl(RtspTemplates.getParameterOk(message.cseq, body)))
            }
            "SET_PARAMETER" -> handleSetParameter(message, out, wallClockMillis)
            // 其他请求方法一律视为致命。
            else -> throw MalformedMessageException("收到未实现的控制请求")
        }
    }

    private fun handleResponse(message: RtspMessage, out: MutableList<HiSightOutput>) {
        // 手机的应答必须是空正文的 200。
        if (message.firstLine != "RTSP/1.0 200 OK" || message.body.isNotEmpty()) {
            throw MalformedMessageException("手机应答不是空正文的 200")
        }
        // 应答的 CSeq 必须对上一条待应答的请求。
        val method = pending.remove(message.cseq)
            ?: throw MalformedMessageException("手机应答的 CSeq 对不上待应答的请求")
        // A reply to OPTIONS is consumed here with no further output.
        when (method) {
            SETUP -> handleSetupResponse(message, out)
            PLAY -> out.add(HiSightOutput.PlayAccepted)
            // 其他应答（如 OPTIONS）到此为止。
        }
    }

    private fun handleAnnounce(message: RtspMessage, out: MutableList<HiSightOutput>, wallClockMillis: Long) {
        // Once crypto is set up, a second ANNOUNCE is fatal.
        if (cryptoReady) throw MalformedMessageException("ANNOUNCE 重复")
        // 正文必须是纯 ASCII。
        if (message.body.any { it < 0 }) {
            throw MalformedMessageException("${message.body.size}")
        }
        val description = message.body.toString(Charsets.US_ASCII)
        // Lines are split on LF, trailing CR is removed, space and tab are trimmed, and blank
        // lines are dropped.
        val lines = description
            .split('\n')
            .map { ParameterText.trimSpaceTab(it.removeSuffix("\r")) }
            .filter { it.isNotEmpty() }
        // The source is chosen in this order: a line keyed encrypt_description, then the header,
        // then all lines joined with ';'. For example, a body of
        // "encrypt_list=aes128ctr\r\nversion=1\r\n" becomes "encrypt_list=aes128ctr;version=1".
        val declaredDescription = lines
            .firstOrNull { ParameterText.trimSpaceTab(it.substringBefore(':', "")).lowercase() == "encrypt_description" }
            ?.substringAfter(':')
            ?: message.header("encrypt_description")
            ?: lines.joinToString(";")
        val encryption = LinkedHashMap<String, String>()
        // Items without '=' are skipped. Names are lowercased and values lose one pair of matching
        // quotes.
        for (item in declaredDescription.split(';')) {
            val separator = item.indexOf('=')
            if (separator >= 0) {
                val name = ParameterText.trimSpaceTab(item.substring(0, separator)).lowercase()
                // 同名键以第一次出现的为准。
                if (!encryption.containsKey(name)) {
                    encryption[name] = unquote(ParameterText.trimSpaceTab(item.substring(separator + 1)))
                }
            }
        }
        // The list may be separated by commas or spaces. Empty tokens from doubled separators do
        // no harm to the contains check.
        val encryptionNames = encryption["encrypt_list"].orEmpty()
            .split(',', ' ')
            .map { ParameterText.trimSpaceTab(it).lowercase() }
        if (!encryptionNames.contains(AES128CTR)) {
            throw MalformedMessageException(visible(description))
        }
        // 缺省 version 视为 1；明确给出其他版本则拒绝。
        if (encryption["version"]?.let { it != "1" && it != "1.0" } == true) {
            throw MalformedMessageException("只支持 version 1 的加密选择：${visible(description)}")
        }
        // The strict form is one line ending in a single CRLF, text/parameters, exactly the two
        // keys, exactly aes128ctr, and version "1". For example, "version=1.0" passes the checks
        // above but fails here, which only adds a Note.
        val acceptedSubset =
            lines.size == 1 && description.endsWith("\r\n") && description.countCrlfPairs() == 1 &&
            message.isTextParameters && encryption.keys == setOf("encrypt_list", "version") &&
            encryptionNames == listOf(AES128CTR) && encryption["version"] == "1"
        if (!acceptedSubset) {
            out.add(
                HiSightOutput.Note(
                    "手机的加密选择不是标准的一行格式，已按宽松规则接受：${visible(description)}",
                ),
            )
        }
        // The OK is built while cryptoReady is still false, so it goes out in plaintext, and every
        // frame after it in either direction is encrypted.
        out.add(sendControl(RtspTemplates.ok(message.cseq, date(wallClockMillis))))
        cryptoReady = true
    }

    private fun handleOptions(message: RtspMessage, out: MutableList<HiSightOutput>, wallClockMillis: Long) {
        val dateHeader = date(wallClockMillis)
        // A body-bearing first OPTIONS after crypto is answered and still triggers this side's own
        // OPTIONS. A duplicate OPTIONS, or one that arrives before crypto, is only answered.
        if (!cryptoReady || message.body.isNotEmpty() || optionsReceived) {
            out.add(HiSightOutput.Note("手机的 OPTIONS 早于加密协商、带正文或重复，照常回 200"))
            out.add(sendControl(RtspTemplates.ok(message.cseq, dateHeader, true)))
            // 重复或早于加密协商的 OPTIONS 只应答，不再回发自己的 OPTIONS。
            if (optionsReceived || !cryptoReady) return
        } else {
            out.add(sendControl(RtspTemplates.ok(message.cseq, dateHeader, true)))
        }
        // Recording the CSeq as pending lets handleResponse accept the phone's reply.
        val cseq = nextCseq()
        out.add(sendControl(RtspTemplates.options(cseq, dateHeader)))
        pending[cseq] = OPTIONS
        optionsReceived = true
    }

    private fun handleSetParameter(message: RtspMessage, out: MutableList<HiSightOutput>, wallClockMillis: Long) {
        val skipped = ArrayList<String>()
        // Entries the parser cannot use are collected into skipped rather than failing the
        // message.
        val pairs = ParameterText.parameters(message.body, skipped)
        if (skipped.isNotEmpty()) {
            out.add(HiSightOutput.Note("手机的设置消息里有不认识的参数，跳过：${visible(skipped.joinToString(""))}"))
        }
        val trigger = pairs["his_trigger_method"]
        // A TEARDOWN trigger needs crypto but skips the OPTIONS and content-type notes.
        if (trigger == "TEARDOWN") {
            if (!cryptoReady) throw MalformedMessageException("结束触发早于加密协商")
            if (!message.isTextParameters || pairs.size != 1) {
                out.add(HiSightOutput.Note("手机的结束触发不是单独的 text/parameters 正文，照常结束"))
            }
            out.add(sendControl(RtspTemplates.ok(message.cseq, date(wallClockMillis))))
            // sendTeardown is true and crypto is ready here, so this side sends its own TEARDOWN
            // after the OK, unless the control channel has already closed.
            terminate(HiSightEndReason.PEER_TEARDOWN, out, sendTeardown = true, releaseInputs = true)
            return
        }
        requireNegotiationReady(message, out)
        val setup = this.setup
        if (trigger == null) {
            // 还没发 SETUP：这是能力选择。
            if (setup == null && SETUP !in pending.values) {
                if (pairs.isEmpty()) {
                    out.add(HiSightOutput.Note("手机的设置消息里没有认得出的能力参数，照常回 200"))
                    out.add(sendControl(RtspTemplates.ok(message.cseq, date(wallClockMillis))))
                    return
                }
                out.add(
                    HiSightOutput.Note(
                        "手机的能力选择：${visible(message.body.toString(Charsets.UTF_8), SELECTION_NOTE_MAX_CHARS)}",
                    ),
                )
                // select returns descriptive notes, and each one becomes its own Note output.
                capabilities.select(pairs).forEach { out.add(HiSightOutput.Note(it)) }
                out.add(sendControl(RtspTemplates.ok(message.cseq, date(wallClockMillis))))
                return
            }
            // SETUP 之后的能力选择不重新协商。
            out.add(HiSightOutput.Note("投屏开始后手机又发来能力选择，不重新协商、照常回 200：${visible(message.body.toString(Charsets.UTF_8), SELECTION_NOTE_MAX_CHARS)}"))
            out.add(sendControl(RtspTemplates.ok(message.cseq, date(wallClockMillis))))
            return
        }
        // 其他触发命令只记录并应答 200。
        if (trigger != SETUP) {
            val skippedNote = if (skipped.isEmpty()) "" else visible(skipped.joinToString(""))
            out.add(
                HiSightOutput.Note(
                    "手机发来触发命令 ${visible(trigger)}$skippedNote，照常回 200，车机这边不处理",
                ),
            )
            out.add(sendControl(RtspTemplates.ok(message.cseq, date(wallClockMillis))))
            return
        }
        // 一个会话只建一次 SETUP。
        if (setup != null || pending.values.any { it == SETUP }) {
            throw MalformedMessageException("")
        }
        // 手机没做能力选择时按声明的能力选定。
        if (capabilities.selection == null) {
            out.add(HiSightOutput.Note(capabilities.selectDeclared()))
        }
        // The phone's request is answered first, and then this side's SETUP goes out with a fresh
        // CSeq.
        out.add(sendControl(RtspTemplates.ok(message.cseq, date(wallClockMillis))))
        val cseq = nextCseq()
        out.add(sendControl(RtspTemplates.setup(cseq)))
        pending[cseq] = SETUP
    }

    private fun handleSetupResponse(message: RtspMessage, out: MutableList<HiSightOutput>) {
        // A missing Transport header is parsed as an empty string, and its ports then come from
        // parseTransport.
        val transport = parseTransport(message.header("transport") ?: "")
        val notes = ArrayList<String>()
        val setup = capabilities.mediaSetup(transport.serverPort, transport.remoteControlPort, notes)
        notes.forEach { out.add(HiSightOutput.Note(it)) }
        // Assigned before the encoder is built and before the Connect outputs, because the connect
        // callbacks check setup.
        this.setup = setup
        // 协商出输入能力才建编码器。
        if (setup.inputEvents.isNotEmpty() || setup.inputVendors.isNotEmpty()) {
            synchronized(inputLock) {
                encoder = UibcEncoder(
                    key, random, setup.inputEvents.toSet(), setup.inputVendors.toSet(), setup.sourceDeviceType,
                )
            }
        }
        // Touch or key support is reported only when all events of that group were negotiated.
        // Text support depends on the "input_content" vendor.
        out += HiSightOutput.StreamNegotiated(
            setup.selection.width, setup.selection.height, setup.selection.fps,
            setup.inputEvents.containsAll(Capabilities.TOUCH_EVENTS),
            setup.inputEvents.containsAll(Capabilities.KEY_EVENTS),
            "input_content" in setup.inputVendors,
        )
        // The video connect is always requested. The remote-control connect is requested only when
        // the phone supplied a port.
        out += HiSightOutput.Connect(HiSightChannel.VIDEO, setup.videoPort)
        if (setup.remoteControlPort != NO_PORT) {
            out += HiSightOutput.Connect(HiSightChannel.REMOTE_CONTROL, setup.remoteControlPort)
        }
    }

    /**
     * Called from both connect callbacks, so the order in which the channels connect does not
     * matter.
     */
    private fun maybePlay(): List<HiSightOutput> {
        val s = setup ?: return emptyList()
        // 播放就绪 = 视频已接 且（无远控通道 或 远控已接），且只发一次 PLAY。
        val readyForRemote = s.remoteControlPort == NO_PORT || remoteConnected
        if (videoConnected && readyForRemote && !playRequested && !controlEof) {
            playRequested = true
            val cseq = nextCseq()
            pending[cseq] = PLAY
            return listOf(sendControl(RtspTemplates.play(cseq)))
        }
        return emptyList()
    }

    private fun requireNegotiationReady(message: RtspMessage, out: MutableList<HiSightOutput>) {
        if (!cryptoReady) throw MalformedMessageException("能力请求早于加密协商")
        // Both notes are emitted at most once per session through their one-shot flags.
        if (!optionsReceived && !optionsSkipNoted) {
            optionsSkipNoted = true
            out.add(HiSightOutput.Note("手机没发 OPTIONS，加密选择之后直接发了 ${RtspParser.requestMethod(message.firstLine)}"))
        }
        if (message.body.isNotEmpty() && !message.isTextParameters && !contentTypeNoted) {
            contentTypeNoted = true
            out.add(HiSightOutput.Note("手机的能力消息正文类型不是 text/parameters，照常按参数读"))
        }
    }

    private fun sendControl(text: String): HiSightOutput.Send {
        val plain = text.toByteArray(Charsets.US_ASCII)
        // Sealing depends on cryptoReady at the moment of the call, which is why the ANNOUNCE OK
        // is built before the flag is set.
        val body = if (cryptoReady) controlCipher.seal(plain, random) else plain
        return HiSightOutput.Send(HiSightChannel.CONTROL, ControlFraming.encode(body))
    }

    private fun takeCarryOver(): MutableList<HiSightOutput> {
        // Copying and then clearing hands the queued outputs to exactly one caller.
        val out = ArrayList(carryOver)
        carryOver.clear()
        return out
    }

    private fun nextCseq(): Int {
        lastCseq += 1
        return lastCseq
    }

    private fun date(wallClockMillis: Long): String =
        RtspTemplates.date(wallClockMillis, timeZone)

    private fun visible(text: String, max: Int = NOTE_MAX_CHARS): String {
        // Runs of 20 or more characters from [0-9A-Za-z+/] are replaced by their length, and CR
        // and LF are removed. If the result is still longer than max, it is cut to max characters
        // and the length shown in the suffix is that of the original text.
        val escaped = LONG_TOKEN.replace(text) { "<隐去 ${it.value.length} 字符>" }
        val clean = escaped.replace("\r", "").replace("\n", "")
        return if (clean.length <= max) clean else
            "${clean.take(max)}…（共 ${text.length} 字符）"
    }

    private fun unquote(value: String): String {
        // One pair of matching single or double quotes is stripped, and a lone quote such as "\""
        // is returned unchanged.
        if (value.length >= 2 && (value.first() == '"' || value.first() == '\'') && value.last() == value.first()) {
            return value.substring(1, value.length - 1)
        }
        return value
    }

    private fun String.countCrlfPairs(): Int {
        var count = 0
        // The search resumes two characters past each match, so "\r\n\r\n" counts as 2 pairs.
        var index = indexOf("\r\n")
        while (index >= 0) {
            count += 1
            index = indexOf("\r\n", index + 2)
        }
        return count
    }

    private fun requireRange(data: ByteArray, offset: Int, length: Int) {
        // The slice [offset, offset + length) must lie inside the array. Zero length is allowed.
        require(offset >= 0 && length >= 0 && offset + length <= data.size) { "" }
    }

    private companion object {
        const val AES128CTR = "aes128ctr"
        const val ANNOUNCE = "ANNOUNCE"
        const val NOTE_MAX_CHARS = 200
        /**
         * A sentinel port meaning that the phone offered no remote-control channel.
         */
        const val NO_PORT = -1
        const val OPTIONS = "OPTIONS"
        const val PLAY = "PLAY"
        const val SELECTION_NOTE_MAX_CHARS = 1200
        const val SETUP = "SETUP"

        // 诊断文本里缩写成长度的长串。
        val LONG_TOKEN = Regex("[0-9A-Za-z+/]{20,}")
    }
}
