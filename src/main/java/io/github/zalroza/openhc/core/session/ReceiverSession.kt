/*
 * Drives one receiver-side HiCar projection session as an IO-free state machine. The platform
 * reports socket events by endpoint id, and the session answers with lists of SessionOutput
 * actions and events. Each callback runs inside `session`, which collects outputs in an Out, turns
 * any exception into a single terminal Ended, and returns nothing once the session has ended.
 * Endpoints are created on demand and kept in the endpoints map; callbacks find them by id and
 * pick the handler by comparing identity with the role fields. Control flows from nearby socket
 * requests to auth, then to the business-20 DMSDP layer, whose display-port announcement starts
 * HiSight; finish closes everything exactly once.
 */
package io.github.zalroza.openhc.core.session

import io.github.zalroza.openhc.core.auth.HiCarAuthAction
import io.github.zalroza.openhc.core.common.MalformedMessageException
import io.github.zalroza.openhc.core.dmsdp.DmsdpAction
import io.github.zalroza.openhc.core.dmsdp.DmsdpChannel
import io.github.zalroza.openhc.core.dmsdp.DmsdpEvent
import io.github.zalroza.openhc.core.dmsdp.DmsdpOutput
import io.github.zalroza.openhc.core.dmsdp.audio.AudioStreamListener
import io.github.zalroza.openhc.core.dmsdp.audio.AudioTransport
import io.github.zalroza.openhc.core.dmsdp.audio.CarAudioFocus
import io.github.zalroza.openhc.core.dmsdp.audio.MicStreamListener
import io.github.zalroza.openhc.core.hisight.AccessUnitSink
import io.github.zalroza.openhc.core.hisight.HiSightChannel
import io.github.zalroza.openhc.core.hisight.HiSightInput
import io.github.zalroza.openhc.core.hisight.HiSightOutput
import io.github.zalroza.openhc.core.hisight.VideoGap
import io.github.zalroza.openhc.core.nearby.NearbySession

/**
 * 把一次 HiCar 投屏的流程接起来：签到 → 认证 → 建立设备会话 → 投屏协商 →
 * 收视频。它只做编排，不实现任何一层的协议，自己也不读写 socket。
 *
 * ## 它做什么
 *
 * 1. 拿到 IO 平台给的字节，转给对应的层。
 * 2. 把层吐的动作翻译成 [SessionAction]。
 * 3. 把本层和各层的进度汇报合成一串 [SessionEvent]。
 * 4. 把各条连接对应到稳定的 [SessionChannel]，平台按它知道每条通道是什么。
 * 5. 保证终态只产生一次，资源只回收一次。
 *
 * 设备会话（业务 20）的请求可能先于认证成功到达：这时先记在
 * [pendingDmsdpRequests] 里，认证成功后再回端口。
 */
class ReceiverSession(
    private val config: ReceiverConfig,
    private val videoSink: AccessUnitSink,
    // 各层的建造器；测试可以传桩替换。
    private val layers: Layers,
    // 控制链路，默认按有线连接建。
    private val link: ControlLink = ControlLink.wired(config),
    private val ids: IdSource = IdSource(),
) : SessionLogic {

    /** 用 [ProductionLayers] 建各层的默认构造。 */
    constructor(
        config: ReceiverConfig,
        videoSink: AccessUnitSink,
        audio: AudioStreamListener = AudioStreamListener.NONE,
        mic: MicStreamListener = MicStreamListener.NONE,
    ) : this(config, videoSink, ProductionLayers(config, audio, mic))

    // 各层对象。
    private var nearby: NearbyLayer? = null
    /**
     * Layers are built lazily: auth when its connection is accepted, dmsdp when the business-20
     * connection is accepted (it needs the session key), hisight when the display port is
     * announced. Null means that stage has not been reached.
     */
    private var auth: AuthLayer? = null
    private var dmsdp: DmsdpLayer? = null
    private var hisight: HiSightLayer? = null

    /** 所有开过的端点，按 id 找。 */
    private val endpoints = HashMap<Int, Endpoint>()

    /**
     * The role fields below are compared by identity in the `when (ep)` dispatches. For TCP
     * services the listener field holds the listening endpoint, and the paired field holds its
     * `accept` endpoint, which is created together with the listener.
     */
    private var control: Endpoint? = null
    private var controlListener: Endpoint? = null
    private var authListener: Endpoint? = null
    private var authConn: Endpoint? = null
    private var dmsdpListener: Endpoint? = null
    private var dmsdpConn: Endpoint? = null
    private var dmsdpControlListener: Endpoint? = null
    private var dmsdpControl: Endpoint? = null
    private var keepAlive: Endpoint? = null
    private var audioListener: Endpoint? = null
    /**
     * audioPort is the even port picked by tryAudioPorts and is reported to DMSDP instead of the
     * port the platform echoes. audioUdp records the transport chosen by the last
     * OpenAudioListeners.
     */
    private var audioPort = 0
    private var audioUdp = false
    /**
     * audioAttempts counts tries since the last openAudioListeners and caps retries. audioUdpHeard
     * marks that the first datagram arrived, which stands in for an accepted connection because a
     * UDP endpoint has none.
     */
    private var audioAttempts = 0
    private var audioUdpHeard = false
    private var micListener: Endpoint? = null
    /**
     * The three HiSight endpoints are outgoing connections made with `connect`, and each is
     * created at most once.
     */
    private var hisightControl: Endpoint? = null
    private var video: Endpoint? = null
    private var remote: Endpoint? = null
    /**
     * hisightHost is the peer of the business-20 connection. pendingRemotePort holds a
     * remote-control port that arrived before video opened; 0 means none is pending.
     */
    private var hisightHost = ""
    private var hisightPort = 0
    private var pendingRemotePort = 0

    // --- 运行时状态 ---

    /** 当前正在调用的层，出错时报给上层。 */
    private var activeLayer = SessionLayer.SESSION
    /**
     * Set only by finish. Once true, `session` and the send methods return empty lists.
     */
    override var isEnded = false
        private set
    private var started = false
    /**
     * Starts from the control link and is replaced by the version reported on auth success; it is
     * passed to the DMSDP layer when that layer is built.
     */
    private var phoneVersion = link.phoneVersion
    private var framesDelivered = 0L
    /**
     * Null until StreamNegotiated, so VideoStarted can carry null if frames come before
     * negotiation.
     */
    private var videoParameters: VideoParameters? = null
    private var playAccepted = false
    private var hisightEnded = false

    /** 会话密钥；交给投屏层后和收尾时都会清零。 */
    private var sessionKey: ByteArray? = null

    // ---- 两个跨层状态 ----
    private var authAnswered = false
    /**
     * Together these gate DMSDP socket requests: neither flag set rejects the request,
     * answered-only defers it, and succeeded accepts it.
     */
    private var authSucceeded = false

    /**
     * A link that already holds a key skips auth entirely; onSocketRequest then also rejects auth
     * requests when the link is pre-authenticated.
     */
    init {
        // 控制链路已经带着会话密钥时，认证算已完成。
        link.takeSessionKey()?.let {
            sessionKey = it
            authAnswered = true
            authSucceeded = true
        }
    }

    /**
     * The earliest deadline among layers that need ticks. Nearby counts only while the control
     * connection is open, which matches onTick. Example: nearby at 1500 and dmsdp at 1200 gives
     * 1200; with no nearby tick it gives 1200; with neither it gives null.
     */
    override val nextTickAtMillis: Long?
        get() {
            if (isEnded) return null
            val nearbyTick = nearby?.takeIf { control?.state == State.OPEN }?.nextTickAtMillis
            val dmsdpTick = dmsdp?.nextTickAtMillis
            if (nearbyTick == null) return dmsdpTick
            if (dmsdpTick == null) return nearbyTick
            return minOf(nearbyTick, dmsdpTick)
        }

    /** 已交给平台的视频帧数。 */
    val videoFrames: Long
        get() = framesDelivered

    /**
     * Opens the control listener using the link's bind host, port and required local host. The
     * accept endpoint becomes `control`, so the phone's connection is later recognised in
     * onAccepted.
     */
    override fun start(nowMillis: Long): List<SessionOutput> {
        check(!started) { "start 只能调用一次" }
        started = true
        if (isEnded) return emptyList()
        return session {
            val listener = listen(SessionChannel.CONTROL, link.bindHost, link.port, link.requireLocalHost, it)
            controlListener = listener
            control = listener.accept
        }
    }

    /**
     * Accepts only listeners, plus the audio endpoint when it is a bound UDP socket. Requiring
     * OPENING makes repeated reports a no-op. The reported port is stored because requests are
     * answered with it; an auth listener opened on port 0 reporting 40123 answers its queued
     * requests with 40123.
     */
    override fun onListening(id: Int, port: Int, nowMillis: Long): List<SessionOutput> =
        session {
            val ep = endpoints[id] ?: return@session // 未知端点：无事可做。
            if (ep.kind != Kind.LISTENER && !(ep.kind == Kind.UDP && ep == audioListener)) return@session
            if (ep.state != State.OPENING) return@session
            ep.state = State.OPEN
            ep.port = port
            when (ep) { // 监听就绪：按是哪个监听口分别处理。
                controlListener ->
                    // 控制口开了，告诉上层端口。
                    it += SessionEvent.ControlListening(port)
                authListener -> // 认证口开了，回答先前记下的请求。
                    answerAll(pendingAuthRequests, port, it)
                dmsdpListener ->
                    // DMSDP 口开了，同样回答先前记下的请求。
                    answerAll(pendingDmsdpRequests, port, it)
                dmsdpControlListener -> dmsdp?.let { d ->
                    call(SessionLayer.DMSDP) { handleDmsdp(d.controlListenerReady(port), it) }
                }
                // Audio goes through onAudioListening, which reports audioPort rather than this
                // callback's port.
                audioListener -> onAudioListening(nowMillis, it)
                micListener -> dmsdp?.let { d ->
                    call(SessionLayer.DMSDP) { handleDmsdp(d.micListenerReady(port), it) }
                }
                else -> Unit
            }
        }

    /**
     * Handles only TCP accept endpoints still OPENING. The recorded remoteHost is reused later:
     * the control peer for the keepalive socket and the business-20 peer as the HiSight host.
     */
    override fun onAccepted(id: Int, remoteHost: String, nowMillis: Long): List<SessionOutput> =
        session {
            val ep = endpoints[id] ?: return@session
            if (ep.kind != Kind.TCP || ep.state != State.OPENING) return@session
            ep.state = State.OPEN
            ep.remoteHost = remoteHost
            when (ep) {
                // The nearby layer exists only once the phone connects; its start outputs may
                // already send bytes on `control`.
                control -> {
                    it += SessionEvent.PhoneConnected(remoteHost)
                    val layer = layers.nearby()
                    nearby = layer
                    call(SessionLayer.NEARBY) { handleNearby(layer.start(nowMillis), it) }
                }
                // The auth layer is only created here; it first acts when bytes arrive in onData.
                authConn -> {
                    auth = layers.auth()
                }
                // error() throws inside `session` and ends the session with InternalError. This
                // listener is normally opened only after authSucceeded.
                dmsdpConn -> {
                    // 业务 20 连上后才建 DMSDP 层，要用认证得到的会话密钥。
                    val key = sessionKey ?: error("认证成功之前不该开业务 20 监听")
                    val layer = layers.dmsdp(key, remoteHost, phoneVersion)
                    dmsdp = layer
                    call(SessionLayer.DMSDP) { handleDmsdp(layer.onConnected(DmsdpChannel.SESSION, nowMillis), it) }
                }
                dmsdpControl -> {
                    val d = checkNotNull(dmsdp)
                    call(SessionLayer.DMSDP) {
                        handleDmsdp(d.onConnected(DmsdpChannel.CONTROL, nowMillis), it)
                    }
                }
                // `audioListener?.accept` matches only the TCP audio transport; a UDP audio
                // endpoint has no accept, and its connection is signalled by the first datagram
                // instead.
                audioListener?.accept -> {
                    val d = checkNotNull(dmsdp)
                    call(SessionLayer.DMSDP) {
                        handleDmsdp(d.onConnected(DmsdpChannel.AUDIO, nowMillis), it)
                    }
                }
                micListener?.accept -> {
                    val d = checkNotNull(dmsdp)
                    call(SessionLayer.DMSDP) {
                        handleDmsdp(d.onConnected(DmsdpChannel.MIC, nowMillis), it)
                    }
                }
                else -> Unit
            }
        }

    /**
     * Only outgoing HiSight connections arrive here; if hisight has not been built the endpoint is
     * marked open and nothing else happens.
     */
    override fun onConnected(id: Int, nowMillis: Long): List<SessionOutput> =
        session {
            val ep = endpoints[id] ?: return@session
            if (ep.kind != Kind.TCP || ep.state != State.OPENING) return@session
            ep.state = State.OPEN
            val h = hisight ?: return@session
            when (ep) {
                hisightControl -> {
                    activeLayer = SessionLayer.HISIGHT
                    handleHiSight(h.start(), it)
                }
                // handleHiSight may end the session, hence the isEnded check before connecting the
                // remote-control port that was deferred until video opened.
                video -> {
                    activeLayer = SessionLayer.HISIGHT
                    handleHiSight(h.onVideoConnected(), it)
                    // 远控端口在视频连上之前到的，先记在 pendingRemotePort，视频连上后再连远控。
                    if (!isEnded) {
                        val port = pendingRemotePort
                        if (port != 0) {
                            pendingRemotePort = 0
                            remote = connect(SessionChannel.REMOTE_CONTROL, hisightHost, port, it)
                        }
                    }
                }
                remote -> {
                    activeLayer = SessionLayer.HISIGHT
                    handleHiSight(h.onRemoteControlConnected(), it)
                }
                else -> Unit
            }
        }

    /**
     * Bytes are accepted only on TCP endpoints that are OPEN, so data for closed or unknown
     * endpoints is dropped.
     */
    override fun onData(
        id: Int,
        data: ByteArray,
        offset: Int,
        length: Int,
        nowMillis: Long,
    ): List<SessionOutput> =
        session {
            val ep = endpoints[id] ?: return@session
            if (ep.kind != Kind.TCP || ep.state != State.OPEN) return@session
            // 按归属把字节递给层即可，这里不解析。
            when (ep) {
                control -> {
                    val n = checkNotNull(nearby)
                    call(SessionLayer.NEARBY) {
                        handleNearby(n.feed(data, offset, length), it)
                    }
                }
                authConn -> {
                    val a = checkNotNull(auth)
                    call(SessionLayer.AUTH) { handleAuth(a.feed(data, offset, length), it) }
                }
                dmsdpConn ->
                    feedDmsdp(DmsdpChannel.SESSION, data, offset, length, nowMillis, it)
                dmsdpControl ->
                    feedDmsdp(DmsdpChannel.CONTROL, data, offset, length, nowMillis, it)
                audioListener?.accept ->
                    feedDmsdp(DmsdpChannel.AUDIO, data, offset, length, nowMillis, it)
                micListener?.accept ->
                    feedDmsdp(DmsdpChannel.MIC, data, offset, length, nowMillis, it)
                hisightControl -> {
                    val h = checkNotNull(hisight)
                    // The HiSight control path gets the config's wall clock rather than the
                    // callback's nowMillis.
                    val now = config.wallClock()
                    call(SessionLayer.HISIGHT) {
                        handleHiSight(h.feedControl(data, offset, length, now), it)
                    }
                }
                video ->
                    feedVideo(data, offset, length, it)
                remote -> {
                    val h = checkNotNull(hisight)
                    call(SessionLayer.HISIGHT) { h.feedRemoteControl(data, offset, length) }
                }
                else -> Unit
            }
        }

    /**
     * Handles only the keepalive socket and UDP audio. For UDP audio the first datagram triggers
     * onConnected(AUDIO) once, before the datagram is fed, so DMSDP sees the same
     * connect-then-data order as over TCP.
     */
    override fun onDatagram(
        id: Int,
        data: ByteArray,
        offset: Int,
        length: Int,
        nowMillis: Long,
    ): List<SessionOutput> =
        session {
            val ep = endpoints[id] ?: return@session
            if (ep.state != State.OPEN) return@session
            val d = checkNotNull(dmsdp)
            when (ep) {
                keepAlive ->
                    call(SessionLayer.DMSDP) { handleDmsdp(d.onDatagram(data, offset, length, nowMillis), it) }
                audioListener -> if (ep.kind == Kind.UDP) {
                    if (!audioUdpHeard) {
                        audioUdpHeard = true
                        activeLayer = SessionLayer.DMSDP
                        handleDmsdp(d.onConnected(DmsdpChannel.AUDIO, nowMillis), it)
                    }
                    call(SessionLayer.DMSDP) {
                        handleDmsdp(d.feed(DmsdpChannel.AUDIO, data, offset, length, nowMillis), it)
                    }
                }
                else -> Unit
            }
        }

    /**
     * Only open TCP connections count. The endpoint is closed first, so writes produced by the
     * handlers below are dropped for it and finish will not emit a second Close.
     */
    override fun onClosed(id: Int, nowMillis: Long): List<SessionOutput> =
        session {

            val ep = endpoints[id] ?: return@session
            if (ep.kind != Kind.TCP || ep.state != State.OPEN) return@session
            close(ep, it)
            when (ep) {
                control -> onControlClosed(it)
                // After auth succeeded the auth connection's closing is ignored.
                authConn ->
                    // 认证还没成功时，连接关闭要交给认证层处理。
                    if (!authSucceeded) {
                        activeLayer = SessionLayer.AUTH
                        handleAuth(checkNotNull(auth).onConnectionClosed(), it)
                    }

                // If DMSDP never asked for a control listener by the time the session connection
                // closes, nothing can continue and the session ends.
                dmsdpConn -> {
                    activeLayer = SessionLayer.DMSDP
                    handleDmsdp(checkNotNull(dmsdp).onClosed(DmsdpChannel.SESSION, nowMillis), it)
                    if (!isEnded && dmsdpControlListener == null) {
                        finish(
                            EndReason.PeerClosed(SessionChannel.DMSDP_SESSION, "还没协商出设备控制端口"),
                            it,
                        )
                    }
                }

                // Losing device control is tolerated only while HiSight is running; before
                // projection starts it ends the session.
                dmsdpControl -> {
                    activeLayer = SessionLayer.DMSDP
                    handleDmsdp(checkNotNull(dmsdp).onClosed(DmsdpChannel.CONTROL, nowMillis), it)
                    if (!isEnded) {
                        if (hisightActive()) {
                            diag(SessionLayer.SESSION, "设备控制连接被手机关闭，投屏继续", it)
                        } else {
                            finish(EndReason.PeerClosed(SessionChannel.DMSDP_CONTROL, "投屏还没开始"), it)
                        }
                    }
                }
                hisightControl -> onHiSightControlClosed(it)
                video -> {
                    activeLayer = SessionLayer.HISIGHT
                    handleHiSight(checkNotNull(hisight).onVideoClosed(), it)
                }
                remote -> {
                    activeLayer = SessionLayer.HISIGHT
                    handleHiSight(checkNotNull(hisight).onRemoteControlClosed(), it)
                }
                audioListener?.accept -> {
                    activeLayer = SessionLayer.DMSDP
                    handleDmsdp(checkNotNull(dmsdp).onClosed(DmsdpChannel.AUDIO, nowMillis), it)
                }
                micListener?.accept -> {
                    activeLayer = SessionLayer.DMSDP
                    handleDmsdp(checkNotNull(dmsdp).onClosed(DmsdpChannel.MIC, nowMillis), it)
                }
                else -> Unit
            }
        }

    /**
     * Errors on endpoints the session already closed are ignored. Audio and mic errors are
     * contained and affect only sound; an error on any other endpoint ends the session with
     * NetworkError for that endpoint's channel.
     */
    override fun onIoError(id: Int, message: String, nowMillis: Long): List<SessionOutput> =
        session {
            val ep = endpoints[id] ?: return@session
            if (ep.state == State.CLOSED) return@session // 自己关掉的不是错误。
            when {
                isAudio(ep) -> onAudioIoError(ep, message, nowMillis, it)
                isMic(ep) -> onMicIoError(ep, message, nowMillis, it)
                else -> finish(EndReason.NetworkError(ep.channel, message), it)
            }
        }

    /**
     * The isEnded check matters because the nearby tick may finish the session before DMSDP is
     * ticked.
     */
    override fun onTick(nowMillis: Long): List<SessionOutput> =
        session {
            val n = nearby
            if (n != null && control?.state == State.OPEN) {
                call(SessionLayer.NEARBY) { handleNearby(n.onTick(nowMillis), it) }
            }
            val d = dmsdp
            if (!isEnded && d != null) {
                call(SessionLayer.DMSDP) { handleDmsdp(d.onTick(nowMillis), it) }
            }
        }

    override fun stop(nowMillis: Long): List<SessionOutput> =
        session { finish(EndReason.LocalStop, it) }

    /**
     * 把一个输入事件发给手机。投屏没开始或已结束时返回空输出。
     */
    fun sendInput(input: HiSightInput): List<SessionOutput> {
        // Runs outside `session`, so an exception thrown by the HiSight layer reaches the caller
        // instead of ending the session. Only Send outputs are routed, to the endpoint for their
        // channel.
        if (isEnded || hisightEnded) return emptyList()
        val h = hisight ?: return emptyList()
        val outputs = h.sendInput(input)
        val out = Out()
        for (o in outputs) when (o) {
            is HiSightOutput.Send -> write(hisightEndpoint(o.channel), o.bytes, out)
            // 其余输出在这里不处理。
            else -> Unit
        }
        return out.list
    }

    /** 把平台采来的麦克风数据送给手机；麦克风连接没开时返回空输出。 */
    fun sendMicAudio(data: ByteArray, offset: Int, length: Int, nowMillis: Long): List<SessionOutput> {
        // Requires the accepted mic connection to be OPEN. A RuntimeException from the DMSDP layer
        // becomes a diagnostic and the session continues.
        if (isEnded) return emptyList()
        val d = dmsdp ?: return emptyList()
        micListener?.accept?.takeIf { it.state == State.OPEN } ?: return emptyList()
        val out = Out()
        try {
            handleDmsdp(d.sendMicAudio(data, offset, length, nowMillis), out)
        } catch (e: RuntimeException) {
            // 送麦克风出错只记一笔，不结束会话。
            diag(SessionLayer.DMSDP, "麦克风送声音出错（" + describe(e) + "），已忽略", out)
        }
        return out.list
    }

    /** 把车机的音频焦点变化发给手机。 */
    fun sendAudioFocus(change: CarAudioFocus): List<SessionOutput> {
        // Unlike sendInput this goes through `session`, so a failure here ends the session.
        if (isEnded) return emptyList()
        val d = dmsdp ?: return emptyList()
        return session { call(SessionLayer.DMSDP) { handleDmsdp(d.sendAudioFocus(change), it) } }
    }

    // ---- nearby ----

    /**
     * 还没回答的 socket 请求：对应的监听口还没开好，或（设备会话）认证还没成功。
     * 等对应的 TCP 口 `onListening` 到来、或认证成功后再用 nearby 回应。
     */
    private val pendingAuthRequests = ArrayList<NearbyOutput.SocketRequest>()
    /**
     * Requests are queued while their listener is still opening; DMSDP requests are also queued
     * while auth has been answered but has not yet succeeded.
     */
    private val pendingDmsdpRequests = ArrayList<NearbyOutput.SocketRequest>()

    // ---- 视频 ----

    /** 交付视频时发现的断档，在 [feedVideo] 里报出去。 */
    private val videoGaps = ArrayList<VideoGap>()

    /** 把投屏层交出的视频单元转给平台的 sink，顺便计帧。 */
    private val sinkAdapter = AccessUnitSink { unit ->
        framesDelivered++
        unit.gapBefore?.let(videoGaps::add)
        // frameDelivered and gap collection happen before the sink call, so a frame counts even if
        // the sink throws. The sink's exception is wrapped in SinkFailure so `session` can report
        // VideoSinkFailed instead of InternalError.
        try {
            videoSink.onAccessUnit(unit)
        } catch (e: Exception) {
            throw SinkFailure(describe(e))
        }
    }

    /**
     * Stops at the first output after the session ends, so actions after a terminal output are
     * dropped. The same pattern is used in every handle* loop.
     */
    private fun handleNearby(outputs: List<NearbyOutput>, out: Out) {
        for (output in outputs) {
            if (isEnded) break
            when (output) {
                is NearbyOutput.Send -> write(control, output.bytes, out)
                is NearbyOutput.HandshakeCompleted ->
                    out += SessionEvent.ControlHandshakeCompleted(encrypted = output.encrypted)
                NearbyOutput.HandshakeTimedOut ->
                    finish(EndReason.ControlHandshakeTimeout, out)
                is NearbyOutput.SocketRequest -> onSocketRequest(output, out)
                is NearbyOutput.Note -> diag(SessionLayer.NEARBY, output.text, out)
            }
        }
    }

    /**
     * Decides how to respond to one nearby socket request: reject it, answer it with an open port,
     * or queue it and open a listener.
     */
    private fun onSocketRequest(sr: NearbyOutput.SocketRequest, out: Out) {
        // 认证已经做完时，不再开认证口。
        if (sr.businessId == NearbySession.BUSINESS_AUTH && link.preAuthenticated) {
            return reject(sr, "认证已在蓝牙上做完", out)
        }

        // 认证口会留到 [finish]。第二次直接回已开的端口，别再开一个。
        when {
            // The first auth request queues itself and opens a listener on an OS-chosen port;
            // later requests are answered with that port once it is OPEN, or queued until
            // onListening.
            sr.businessId == NearbySession.BUSINESS_AUTH -> {
                var l = authListener
                if (l == null) {
                    pendingAuthRequests += sr
                    l = listen(SessionChannel.AUTH, config.localIp, 0, null, out)
                    authListener = l
                    authConn = l.accept
                    return
                }
                if (l.state == State.OPEN) answer(sr, l.port, out) else pendingAuthRequests += sr
            }
            // Accept after auth success, defer after the handshake was answered, and reject
            // otherwise.
            isDmsdpRequest(sr) -> when {
                authSucceeded -> acceptDmsdp(sr, out)
                authAnswered -> {
                    pendingDmsdpRequests += sr
                    diag(SessionLayer.SESSION, "设备会话请求先于认证完成到达，认证成功后再回端口", out)
                }
                else -> reject(sr, "认证还没开始", out)
            }
            else -> reject(sr, "不支持的业务", out)
        }
    }

    /**
     * A DMSDP request must match the business id, the link's channel and the tag; anything else
     * falls through to the unsupported-business branch.
     */
    private fun isDmsdpRequest(sr: NearbyOutput.SocketRequest): Boolean =
        sr.businessId == NearbySession.BUSINESS_DMSDP && sr.channel == link.channel && sr.tag == "DMSDP"

    /**
     * The same open-once pattern as the auth listener. The first call queues the request and opens
     * the listener; answers follow from onListening.
     */
    private fun acceptDmsdp(sr: NearbyOutput.SocketRequest, out: Out) {
        var l = dmsdpListener
        if (l == null) {
            pendingDmsdpRequests += sr
            l = listen(SessionChannel.DMSDP_SESSION, config.localIp, 0, null, out)
            dmsdpListener = l
            dmsdpConn = l.accept
            return
        }
        if (l.state == State.OPEN) answer(sr, l.port, out) else pendingDmsdpRequests += sr
    }

    /**
     * Iterates over a snapshot after clearing. answer runs handleNearby, which can reach
     * onSocketRequest and append new requests to the same list; those stay queued instead of
     * changing the list during iteration.
     */
    private fun answerAll(pending: MutableList<NearbyOutput.SocketRequest>, port: Int, out: Out) {
        val requests = ArrayList(pending)
        pending.clear()
        for (sr in requests) {
            if (isEnded) break
            answer(sr, port, out)
        }
    }

    /**
     * Routes nearby's response outputs through handleNearby, so sends go out on the control
     * connection.
     */
    private fun answer(sr: NearbyOutput.SocketRequest, port: Int, out: Out) {
        val n = checkNotNull(nearby)
        call(SessionLayer.NEARBY) { handleNearby(n.accept(sr, port), out) }
    }

    /**
     * The rejected request is logged as a diagnostic before nearby sends its refusal.
     */
    private fun reject(sr: NearbyOutput.SocketRequest, why: String, out: Out) {
        diag(SessionLayer.SESSION, "拒绝建 socket 请求（$sr）：$why", out)
        val n = checkNotNull(nearby)
        call(SessionLayer.NEARBY) { handleNearby(n.reject(sr), out) }
    }

    // ---- 关闭 ----

    /**
     * 控制连接被手机关闭。设备会话已在监听且没有待回答的请求时，会话继续；
     * 否则结束。
     */
    private fun onControlClosed(out: Out) {
        // The session survives losing control only when auth succeeded, the DMSDP listener is open
        // and no DMSDP request is still waiting for an answer. Example: with the listener OPEN and
        // one deferred request queued, the phone could never learn the port, so the session ends.
        val listener = dmsdpListener

        if (!authSucceeded) {
            return finish(EndReason.PeerClosed(SessionChannel.CONTROL, "认证完成前"), out)
        }
        if (listener == null) {
            return finish(EndReason.PeerClosed(SessionChannel.CONTROL, "设备会话还没开始"), out)
        }
        if (listener.state == State.OPEN && pendingDmsdpRequests.isEmpty()) {
            diag(SessionLayer.SESSION, "控制通道被手机关闭，设备会话继续", out)
            return
        }

        finish(EndReason.PeerClosed(SessionChannel.CONTROL, "设备会话请求还没应答"), out)
    }

    // ---- 认证层 ----

    private fun handleAuth(actions: List<HiCarAuthAction>, out: Out) {
        // Translates auth actions; HandshakeAnswered and Succeeded also move the cross-layer flags
        // that gate DMSDP requests.
        for (action in actions) {
            if (isEnded) break
            when (action) {
                is HiCarAuthAction.Send -> write(authConn, action.bytes, out)
                is HiCarAuthAction.HandshakeAnswered -> {
                    // HandshakeAnswered 是跨层状态，单独记一笔。
                    authAnswered = true
                    out += SessionEvent.AuthStarted(action.mode)
                    action.pinCode?.let { out += SessionEvent.ShowPinCode(it) }
                }
                is HiCarAuthAction.Succeeded -> {
                    // The session keeps its own copy and zeroes the array handed over in the
                    // action.
                    sessionKey = action.sessionKey.copyOf().also { action.sessionKey.fill(0) }
                    authSucceeded = true
                    phoneVersion = action.phoneVersion
                    out += SessionEvent.Authenticated(action.mode)
                    // 认证成功前到达的设备会话请求在这里补回。
                    if (pendingDmsdpRequests.isNotEmpty()) {
                        // The deferred requests are replayed through acceptDmsdp: the first one
                        // opens the listener and queues itself again, and the rest queue behind it
                        // until onListening answers them all.
                        val deferred = ArrayList(pendingDmsdpRequests)
                        pendingDmsdpRequests.clear()
                        deferred.forEach { acceptDmsdp(it, out) }
                    }
                }
                is HiCarAuthAction.Failed -> finish(EndReason.AuthFailed(action.failure), out)
                is HiCarAuthAction.Note -> diag(SessionLayer.AUTH, action.text, out)
            }
        }
    }

    // ---- DMSDP ----

    /** 把一段字节递给 DMSDP 层。 */
    private fun feedDmsdp(channel: DmsdpChannel, data: ByteArray, offset: Int, length: Int, now: Long, out: Out) {
        // Sets activeLayer directly so a parse failure is reported as a DMSDP protocol error.
        val d = checkNotNull(dmsdp)
        activeLayer = SessionLayer.DMSDP
        handleDmsdp(d.feed(channel, data, offset, length, now), out)
    }

    /**
     * Inside the loop, `continue` skips to the next output, so repeated open actions are ignored.
     */
    private fun handleDmsdp(outputs: List<DmsdpOutput>, out: Out) {
        for (output in outputs) {
            if (isEnded) break
            when (output) {
                is DmsdpAction.Send ->
                    write(dmsdpEndpoint(output.channel), output.bytes, out)
                is DmsdpAction.SendDatagram ->
                    keepAlive?.takeIf { it.state == State.OPEN }?.let { out += SessionAction.SendDatagram(it.id, output.bytes) }

                DmsdpAction.OpenControlListener -> {
                    // The control listener is opened at most once; its accept endpoint becomes
                    // dmsdpControl.
                    if (dmsdpControlListener != null) continue
                    val l = listen(SessionChannel.DMSDP_CONTROL, config.localIp, 0, null, out)
                    dmsdpControlListener = l
                    dmsdpControl = l.accept
                }

                is DmsdpAction.OpenKeepAliveSocket -> {
                    if (keepAlive != null) continue
                    // The keepalive socket targets the device-control peer. If that connection has
                    // no remote host yet, the action is dropped. UDP needs no listening report, so
                    // the endpoint is marked OPEN at once.
                    val remote = dmsdpControl?.remoteHost ?: continue
                    val k = newEndpoint(SessionChannel.KEEPALIVE, Kind.UDP).also { it.state = State.OPEN; it.remoteHost = remote }
                    keepAlive = k
                    out += SessionAction.OpenUdp(k.id, SessionChannel.KEEPALIVE, config.localIp, remote, output.remotePort)
                }

                is DmsdpAction.Connect -> {
                    // File-sharing channels map to no endpoint, so connect requests are only
                    // logged.
                    diag(SessionLayer.DMSDP, "文件分享没有启用，忽略连接请求（${output.channel}）", out)
                }

                is DmsdpAction.Close -> close(dmsdpEndpoint(output.channel), out)

                is DmsdpAction.OpenAudioListeners -> openAudioListeners(output.transport == AudioTransport.UDP, out)
                DmsdpAction.CloseAudioTransport -> closeAudio(out)
                DmsdpAction.OpenMicListener -> openMicListener(out)
                DmsdpAction.CloseMicTransport -> closeMic(out)

                is DmsdpEvent.EncryptionEnabled -> out += SessionEvent.DeviceSessionReady(output.keepAliveMode)
                is DmsdpEvent.KeepAliveTimeout -> finish(EndReason.KeepAliveTimeout(output.mode), out)
                is DmsdpEvent.DisplayPortAnnounced -> beginHiSight(output.port, out)

                is DmsdpEvent.ServiceStatusChanged -> {
                    // Every status change is logged; only a pause of the display service also
                    // raises ProjectionPaused.
                    diag(SessionLayer.DMSDP, output.toString(), out)
                    // 屏显业务被暂停。
                    if (output.action == SERVICE_ACTION_PAUSE && output.serviceType == SERVICE_TYPE_DISPLAY) {
                        out += SessionEvent.ProjectionPaused
                    }
                }

                is DmsdpEvent -> diag(SessionLayer.DMSDP, output.toString(), out)
            }
        }
    }

    /** 设备通道到端点的映射。 */
    private fun dmsdpEndpoint(channel: DmsdpChannel): Endpoint? = when (channel) {
        // Channels without an endpoint map to null, and `write` drops bytes for null.
        DmsdpChannel.SESSION -> dmsdpConn
        DmsdpChannel.CONTROL -> dmsdpControl
        DmsdpChannel.AUDIO -> audioListener?.accept
        DmsdpChannel.MIC -> micListener?.accept
        // 文件分享没有启用，这两条没有端点。
        DmsdpChannel.FILE_CONTROL, DmsdpChannel.FILE_DATA -> null
    }

    // ---- 音频 ----

    private fun openAudioListeners(udp: Boolean, out: Out) {
        // 重开前先关掉旧的音频端口。
        closeAudio(out)
        // The attempt counter restarts with every new open request; the transport choice is kept
        // for retries.
        audioAttempts = 0
        audioUdp = udp
        tryAudioPorts(out)
    }

    private fun tryAudioPorts(out: Out) {
        // Picks a random even port in [AUDIO_PORT_MIN, AUDIO_PORT_MAX]: (59998 − 20000) / 2 + 1 =
        // 20000 choices, so nextInt returns 0..19999, which doubled and offset gives 20000..59998.
        // Example: nextInt returning 5 gives 20010.
        audioAttempts++
        val port = AUDIO_PORT_MIN + config.random.nextInt((AUDIO_PORT_MAX - AUDIO_PORT_MIN) / 2 + 1) * 2
        audioPort = port
        // A new endpoint has not heard any datagram yet, so the next first datagram re-signals the
        // audio connection.
        audioUdpHeard = false
        audioListener =
            if (audioUdp) bindUdp(SessionChannel.AUDIO, config.localIp, port, out)
            else listen(SessionChannel.AUDIO, config.localIp, port, null, out)
    }

    /**
     * Ignores stale reports once the listener was replaced or closed.
     */
    private fun onAudioListening(now: Long, out: Out) {
        if (audioListener?.state != State.OPEN) return
        val d = dmsdp ?: return
        activeLayer = SessionLayer.DMSDP
        handleDmsdp(d.audioListenersReady(audioPort, now), out)
    }

    /**
     * 两种情形：开监听时端口开不了，换一个端口重试；或者音频连接本身出错，
     * 只影响声音。
     */
    private fun onAudioIoError(ep: Endpoint, message: String, now: Long, out: Out) {
        val d = dmsdp ?: return
        // An error while the listener is still OPENING means the port could not be bound. Attempts
        // are counted from 1, so bind errors retry until AUDIO_PORT_ATTEMPTS ports have been
        // tried; with 8, the eighth failure goes to audioListenersFailed.
        val isListener = ep == audioListener && ep.state == State.OPENING
        if (isListener) {
            closeAudio(out)
            if (audioAttempts < AUDIO_PORT_ATTEMPTS) {
                diag(SessionLayer.SESSION, "音频端口开不了（$message），换一个端口再试", out)
                tryAudioPorts(out)
            } else {
                // AUDIO_PORT_ATTEMPTS 个端口都开不了。
                activeLayer = SessionLayer.DMSDP; handleDmsdp(d.audioListenersFailed(message), out)
            }
            return
        }
        // A connection counts as lost if it was the TCP accept, or the UDP endpoint after its
        // first datagram. DMSDP hears onClosed only when that endpoint had been OPEN.
        val wasConnection = ep == audioListener?.accept || (ep == audioListener && ep.kind == Kind.UDP && audioUdpHeard)
        val wasOpen = ep.state == State.OPEN
        close(ep, out)
        diag(SessionLayer.SESSION, "${ep.channel.label}出错（$message），只影响声音", out)
        if (wasConnection && wasOpen) {
            activeLayer = SessionLayer.DMSDP; handleDmsdp(d.onClosed(DmsdpChannel.AUDIO, now), out)
        }
    }

    /**
     * The accept is closed before its listener. Clearing audioListener makes isAudio stop matching
     * the old endpoints, which are CLOSED and so ignored by onIoError anyway.
     */
    private fun closeAudio(out: Out) {
        listOf(audioListener?.accept, audioListener).forEach { close(it, out) }
        audioListener = null
        audioPort = 0
    }

    private fun isAudio(ep: Endpoint) = ep == audioListener || ep == audioListener?.accept

    // ---- 麦克风 ----

    private fun openMicListener(out: Out) {
        // Any previous mic listener is closed first, and the new one binds an OS-chosen port.
        closeMic(out)
        micListener = listen(SessionChannel.MIC, config.localIp, 0, null, out)
    }

    private fun onMicIoError(ep: Endpoint, message: String, now: Long, out: Out) {
        val d = dmsdp ?: return
        // 见 onAudioIoError：和音频同一个道理。
        if (ep == micListener && ep.state == State.OPENING) {
            // A bind failure on the mic listener is not retried; DMSDP is told at once.
            closeMic(out)
            activeLayer = SessionLayer.DMSDP; handleDmsdp(d.micListenerFailed(message), out)
            return
        }
        // DMSDP hears onClosed only if the accepted mic connection was OPEN.
        val wasConnection = ep == micListener?.accept && ep.state == State.OPEN
        close(ep, out)
        diag(SessionLayer.SESSION, "${ep.channel.label}出错（$message），只影响麦克风", out)
        if (wasConnection) {
            activeLayer = SessionLayer.DMSDP; handleDmsdp(d.onClosed(DmsdpChannel.MIC, now), out)
        }
    }

    private fun closeMic(out: Out) {
        close(micListener?.accept, out)
        close(micListener, out)
        micListener = null
    }

    private fun isMic(ep: Endpoint) = ep == micListener || ep == micListener?.accept

    // ---- 投屏 ----

    /**
     * 手机可能重复通告投屏端口：同一个端口忽略，不同的端口按协议错误结束。
     */
    private fun beginHiSight(port: Int, out: Out) {
        // Once hisight exists, a second announcement either is a harmless repeat or ends the
        // session with a DMSDP protocol error.
        if (hisight != null) {
            if (port == hisightPort) {
                return diag(SessionLayer.SESSION, "手机重复通告同一个投屏端口，忽略", out)
            }
            return finish(
                EndReason.ProtocolError(SessionLayer.DMSDP, "手机重复通告了不同的投屏端口"),
                out,
            )
        }
        // The HiSight layer needs the key from auth and the business-20 peer as its target host.
        val key = sessionKey ?: error("没有会话密钥")
        // 投屏连接连向业务 20 连接的对端主机。
        val host = dmsdpConn?.remoteHost ?: error("没有业务 20 连接")
        hisightHost = host

        hisightPort = port
        val h = layers.hisight(key, sinkAdapter)
        hisight = h

        // The key is wiped right after the HiSight layer is built, so from here the session holds
        // no key.
        wipeKey()
        out += SessionEvent.ProjectionRequested(port)
        // The HiSight control connection starts the exchange; the layer's start runs when
        // onConnected reports it open.
        hisightControl = connect(SessionChannel.HISIGHT_CONTROL, host, port, out)
    }

    /**
     * Translates HiSight outputs. Connect requests create each data endpoint at most once, and
     * Ended finishes the session.
     */
    private fun handleHiSight(outputs: List<HiSightOutput>, out: Out) {
        for (output in outputs) {
            if (isEnded) break
            when (output) {
                is HiSightOutput.Send ->
                    write(hisightEndpoint(output.channel), output.bytes, out)
                is HiSightOutput.Connect -> when (output.channel) {
                    HiSightChannel.VIDEO -> {
                        // The video connection is created only once; repeated requests are
                        // ignored.
                        if (video == null) video = connect(SessionChannel.VIDEO, hisightHost, output.port, out)
                    }
                    HiSightChannel.REMOTE_CONTROL -> {
                        if (remote == null) {
                            // Remote control is connected only after video is open; otherwise the
                            // port waits in pendingRemotePort for the video branch of onConnected.
                            if (video?.state == State.OPEN) {
                                remote = connect(SessionChannel.REMOTE_CONTROL, hisightHost, output.port, out)
                            } else {
                                pendingRemotePort = output.port
                            }
                        }
                    }
                    HiSightChannel.CONTROL -> diag(SessionLayer.HISIGHT, "忽略投屏层对控制连接的连接请求", out)
                }
                is HiSightOutput.StreamNegotiated -> {
                    val p = VideoParameters(output.width, output.height, output.fps, output.touchInput, output.keyInput, output.textInput)
                    videoParameters = p
                    out += SessionEvent.VideoNegotiated(p)
                }
                HiSightOutput.PlayAccepted -> { playAccepted = true; out += SessionEvent.PlayAccepted }
                // Closes the HiSight endpoints without ending the session; the session ends only
                // on Ended.
                HiSightOutput.CloseAll -> listOf(hisightControl, video, remote).forEach { close(it, out) }
                is HiSightOutput.Ended -> {
                    // Marking hisightEnded first stops finish from calling shutdown on a layer
                    // that already ended.
                    hisightEnded = true
                    finish(EndReason.ProjectionEnded(output.reason), out)
                }
                is HiSightOutput.Note -> diag(SessionLayer.HISIGHT, output.text, out)
            }
        }
    }

    /**
     * The frame count is taken before feeding, because sinkAdapter counts frames during feedVideo.
     * Gaps collected by the adapter are reported once and cleared.
     */
    private fun feedVideo(data: ByteArray, offset: Int, length: Int, out: Out) {
        val h = checkNotNull(hisight)
        val before = framesDelivered
        call(SessionLayer.HISIGHT) { h.feedVideo(data, offset, length) }
        // 交付时记下的断档在这里报出去。
        videoGaps.forEach {
            diag(
                SessionLayer.HISIGHT,
                "视频断档：$it（手机发送端拥塞时会整批丢掉普通帧），从下一帧接上，解码等关键帧",
                out,
            )
        }
        // Example: with before = 0 and a call delivering 3 frames, VideoStarted fires once; later
        // calls start with before ≥ 1 and never fire it again.
        videoGaps.clear()
        // 首帧给上层一个事件。
        if (before == 0L && framesDelivered > 0) out += SessionEvent.VideoStarted(videoParameters)
    }

    /**
     * After play is accepted, video keeps flowing without control, so the layer is not told;
     * otherwise it decides how to react.
     */
    private fun onHiSightControlClosed(out: Out) {
        // 已开播且视频还连着时，控制连接关闭不结束投屏。
        if (playAccepted && video?.state == State.OPEN) {
            return diag(SessionLayer.SESSION, "投屏控制连接被手机关闭，视频还在推流，继续接收到视频连接结束", out)
        }
        activeLayer = SessionLayer.HISIGHT
        handleHiSight(checkNotNull(hisight).onControlClosed(), out)
    }

    /**
     * True from the time the layer is built until it ends.
     */
    private fun hisightActive() = hisight != null && !hisightEnded

    // ---- 取端点 ----

    private fun hisightEndpoint(channel: HiSightChannel): Endpoint? = when (channel) {
        HiSightChannel.CONTROL -> hisightControl
        HiSightChannel.VIDEO -> video
        HiSightChannel.REMOTE_CONTROL -> remote
    }

    // ---- 收尾 ----

    /**
     * 结束会话，只会执行一次。先让投屏层和 DMSDP 层发出收尾的字节，再关掉
     * 所有端点、擦掉密钥，最后报终态。
     */
    private fun finish(reason: EndReason, out: Out) {
        // The isEnded guard makes this idempotent; it is set before anything else so nested finish
        // calls from the loops below return at once.
        if (isEnded) return
        isEnded = true
        // HiSight's goodbye bytes are written while its endpoints are still OPEN, before the close
        // loop below. Layer exceptions are swallowed by quietly.
        hisight?.takeUnless { hisightEnded }?.let {
            hisightEnded = true
            quietly { it.shutdown() }.forEach { o ->
                when (o) {
                    is HiSightOutput.Send -> write(hisightEndpoint(o.channel), o.bytes, out)
                    is HiSightOutput.Note -> diag(SessionLayer.HISIGHT, o.text, out)
                    else -> Unit
                }
            }
        }
        // Only DMSDP Send outputs are written during teardown; other outputs are dropped.
        dmsdp?.let {
            quietly { it.close() }.forEach { o ->
                if (o is DmsdpAction.Send) write(dmsdpEndpoint(o.channel), o.bytes, out)
            }
        }
        // Closes from the newest services to the oldest, each accept before its listener; close
        // skips nulls and endpoints that are already CLOSED.
        for (ep in arrayOf(hisightControl, video, remote, audioListener?.accept, audioListener,
            micListener?.accept, micListener, keepAlive, dmsdpControl, dmsdpControlListener,
            dmsdpConn, dmsdpListener, authConn, authListener, control, controlListener)) {
            close(ep, out)
        }

        wipeKey()
        // Queued requests are dropped, since no listener will answer them.
        pendingAuthRequests.clear()
        pendingDmsdpRequests.clear()
        // Ended is always the last output of the terminal batch.
        out += SessionEvent.Ended(reason)
    }

    // -------------------------------------------------------------- internals

    /** 收尾时吞掉层的异常，保证收尾能走完。 */
    private inline fun <T> quietly(block: () -> List<T>): List<T> =
        try { block() } catch (@Suppress("TooGenericExceptionCaught") e: Exception) { emptyList() }

    /**
     * 所有回调共用这一处兜底：把异常接住、折成终态。
     */
    private inline fun session(block: (Out) -> Unit): List<SessionOutput> {
        // Returning early after the end gives every late callback an empty list.
        if (isEnded) return emptyList()

        val out = Out()
        return try {
            block(out)
            out.list
        } catch (e: MalformedMessageException) {
            finish(EndReason.ProtocolError(activeLayer, e.message ?: "数据格式不对"), out)
            out.list
        } catch (e: SinkFailure) {
            finish(EndReason.VideoSinkFailed(e.message ?: ""), out)
            out.list
        } catch (@Suppress("TooGenericExceptionCaught") e: Exception) {
            finish(EndReason.InternalError("${activeLayer}：${describe(e)}"), out)
            out.list
        }
    }

    /**
     * 先置活动层，再调它。出错时报给上层的层名来自这一步。
     */
    private inline fun <T> call(layer: SessionLayer, block: () -> T): T {
        // Setting the layer before running the block is what makes errors name the layer that
        // failed.
        activeLayer = layer
        return block()
    }

    /** 端点表里没人会消失。关了的就留着。 */
    private fun newEndpoint(channel: SessionChannel, kind: Kind) =
        Endpoint(id = ids.next(), channel = channel, kind = kind).also { endpoints[it.id] = it }

    /**
     * Creates a listener and its accept endpoint together. The Listen action carries both ids, so
     * the platform reports the incoming connection under the accept id, which onAccepted then
     * matches.
     */
    private fun listen(channel: SessionChannel, host: String, port: Int, requireLocalHost: String?, out: Out): Endpoint {
        val listener = newEndpoint(channel, Kind.LISTENER)
        val accept = newEndpoint(channel, Kind.TCP)
        listener.accept = accept
        out += SessionAction.Listen(listener.id, channel, host, port, accept.id, requireLocalHost)
        return listener
    }

    /**
     * A UDP bind has no accept endpoint; its readiness comes through onListening.
     */
    private fun bindUdp(channel: SessionChannel, host: String, port: Int, out: Out): Endpoint {
        val udp = newEndpoint(channel, Kind.UDP)
        out += SessionAction.BindUdp(udp.id, channel, host, port)
        return udp
    }

    /**
     * remoteHost is known up front for outgoing connections.
     */
    private fun connect(channel: SessionChannel, host: String, port: Int, out: Out): Endpoint {
        val target = newEndpoint(channel, Kind.TCP)
        target.remoteHost = host
        out += SessionAction.Connect(target.id, channel, host, port)
        return target
    }

    /**
     * Writes to null, OPENING or CLOSED endpoints are dropped silently.
     */
    private fun write(ep: Endpoint?, bytes: ByteArray, out: Out) {
        if (ep?.state == State.OPEN) out += SessionAction.Write(ep.id, bytes)
    }

    /**
     * 可以对同一个端点调多次，只会发一次 Close。
     */
    private fun close(ep: Endpoint?, out: Out) {
        // Marks the endpoint CLOSED before asking the platform, so later events for it are
        // filtered by the state checks.
        if (ep != null && ep.state != State.CLOSED) {
            ep.state = State.CLOSED
            out += SessionAction.Close(ep.id)
        }
    }

    private fun diag(layer: SessionLayer, message: String, out: Out) {
        out += SessionEvent.Diagnostic(layer, message)
    }

    /** 把会话密钥清零并丢掉。 */
    private fun wipeKey() {
        // Zeroes the array before dropping the reference.
        sessionKey?.fill(0)
        sessionKey = null
    }

    /** 一次回调攒下的输出。 */
    private class Out {
        /**
         * One list per callback; the initial capacity of 4 is only a sizing hint.
         */
        val list = ArrayList<SessionOutput>(4)

        operator fun plusAssign(output: SessionOutput) {
            list += output
        }
    }

    override fun toString() =
        "ReceiverSession(已结束=$isEnded, 认证=$authSucceeded, 投屏=${hisight != null}, 帧=$framesDelivered)"

    // 视频 sink 抛的异常，单独报成 VideoSinkFailed。
    private class SinkFailure(message: String) : RuntimeException(message)

    private class Endpoint(val id: Int, val channel: SessionChannel, val kind: Kind) {
        /**
         * Moves OPENING → OPEN → CLOSED or directly OPENING → CLOSED; no path sets it back to an
         * earlier state.
         */
        var state: State = State.OPENING
        /**
         * Set only when the platform reports listening; the keepalive endpoint and outgoing
         * connections keep 0.
         */
        var port = 0
        var remoteHost: String? = null
        /** 只有 TCP 监听口有：等着被接受的那条连接。 */
        var accept: Endpoint? = null
    }

    private enum class Kind { LISTENER, TCP, UDP }

    private enum class State { OPENING, OPEN, CLOSED }

    /**
     * The audio port bounds are even, which the doubling in tryAudioPorts relies on for its upper
     * limit.
     */
    private companion object {
        /** 屏显业务类型。 */
        const val SERVICE_TYPE_DISPLAY = 8L

        /** 音频端口随机取偶数，下限。 */
        const val AUDIO_PORT_MIN = 20_000

        /** 业务状态变化里的“暂停”动作。 */
        const val SERVICE_ACTION_PAUSE = 202

        /** 音频端口上限。 */
        const val AUDIO_PORT_MAX = 59_998

        /** 音频端口最多试几次。 */
        const val AUDIO_PORT_ATTEMPTS = 8

        /** 异常的类名加消息，没有消息时只给类名。 */
        fun describe(e: Throwable): String =
            "${e.javaClass.simpleName}${e.message?.let { "：$it" } ?: ""}"
    }
}
