/*
 * Runs the wireless receiver's connection setup as a pure state machine. Each start, on-event or
 * stop call takes the current time and returns a list of WirelessOutput actions and events for the
 * platform to carry out. Bytes on the Bluetooth control connection go through a nearby layer, and
 * bytes on the auth sub-channel go through an auth layer. Once authentication succeeds and the
 * phone confirms the WiFi frequency, a ReceiverSession is built, and events for endpoint ids not
 * held here are routed to it. Endpoints live in one id map with OPENING/OPEN/CLOSED states, and
 * onTick checks nullable absolute deadlines. Any exception in a handler ends the session through
 * finish, after which every call returns an empty list.
 */
package io.github.zalroza.openhc.core.session

import io.github.zalroza.openhc.core.auth.AuthMode
import io.github.zalroza.openhc.core.auth.HiCarAuthAction
import io.github.zalroza.openhc.core.auth.PinCodes
import io.github.zalroza.openhc.core.common.MalformedMessageException
import io.github.zalroza.openhc.core.common.identity.BluetoothAddress
import io.github.zalroza.openhc.core.dmsdp.audio.AudioStreamListener
import io.github.zalroza.openhc.core.dmsdp.audio.CarAudioFocus
import io.github.zalroza.openhc.core.hisight.AccessUnitSink
import io.github.zalroza.openhc.core.hisight.HiSightInput
import io.github.zalroza.openhc.core.nearby.DataChannelRefusal
import io.github.zalroza.openhc.core.nearby.NearbySession
import io.github.zalroza.openhc.core.nearby.WifiConnectionInfo
import java.util.UUID

/**
 * 无线接收端会话：蓝牙握手 → 认证子通道 → 认证 → 数据通道频率协商 → 车机建热点 →
 * 手机连上车机 WiFi → 后续交给 [ReceiverSession]。
 *
 * 和 [ReceiverSession] 是同一个设计：**纯状态机**，不持有线程、时钟、蓝牙或网络。
 * 所有 I/O 由外部完成，本类吃事件吐事件：
 *
 *  - 启动先 [start]（监听蓝牙控制通道），或用 [startReconnect] 先主动连回记住的手机，
 *    或用 [startWithDial] 边监听边拨手机
 *  - 原生层把结果分别喂回 onListening / onAccepted / onConnected / onData /
 *    onClosed / onIoError / onWifiNetworkReady / onTick / stop
 *  - 状态机返回要执行的 [WirelessOutput]（RFCOMM 读写、原生监听/连接请求、网络操作、
 *    事件），安卓端照做即可
 *
 * 本类只做这几段的拼接、端点路由和超时。
 */
class WirelessReceiverSession internal constructor(
    private val config: WirelessReceiverConfig,
    private val videoSink: AccessUnitSink,
    private val layers: WirelessLayers,
) {
    /** 产线用装配。 */
    constructor(
        config: WirelessReceiverConfig,
        videoSink: AccessUnitSink,
        audio: AudioStreamListener = AudioStreamListener.NONE,
    ) : this(config, videoSink, ProductionWirelessLayers(config, audio))

    /** 配对码：屏幕显示、扫码和手动连接都用它，和后续认证密码同一个值 */
    val pinCode: String = config.pin ?: PinCodes.random(config.random)

    /**
     * Every endpoint this class creates, keyed by id. Entries are never removed: a closed endpoint
     * stays with state CLOSED, so late events for it are ignored. An id that is missing here is
     * treated as belonging to the WiFi-phase ReceiverSession and is passed on through routeWired.
     */
    private val endpoints = HashMap<Int, Endpoint>()
    /**
     * Auth sub-channel requests that arrive while the auth listener is still OPENING.
     * onAuthListening answers them once a channel number is known, or rejects them all if none is
     * available. finish clears the list.
     */
    private val pendingAuthRequests = ArrayList<BluetoothOutput.SocketRequest>()
    /**
     * The same IdSource is handed to the ReceiverSession in startWifiPhase, so ids from both come
     * from this one counter.
     */
    private val ids = IdSource()

    /**
     * The connection treated as the Bluetooth control channel. In start it is the accept endpoint
     * paired with controlListener, and in startReconnect it is the dialled endpoint. In
     * startWithDial it is replaced by the dial endpoint if that connects before the phone dials
     * in.
     */
    private var control: Endpoint? = null
    private var controlListener: Endpoint? = null
    /**
     * In the passive path, authListener and authConn are both set by listenRfcomm. In the
     * reconnect path the car dials, so only authConn is set and authListener stays null.
     * onSocketRequest and onTick use that null to tell the two paths apart.
     */
    private var authListener: Endpoint? = null
    private var authConn: Endpoint? = null
    /**
     * Hotspot endpoint, created by startNetwork after the first successful auth. It becomes OPEN
     * only through onWifiNetworkReady.
     */
    private var network: Endpoint? = null

    /**
     * Created when the control connection opens; every nearby call below uses checkNotNull on it,
     * so a call made before that point ends the session as an internal error.
     */
    private var nearby: BluetoothNearbyLayer? = null
    /**
     * Created when the auth connection opens, whether the phone dialled in or the car dialled out.
     */
    private var auth: AuthLayer? = null

    private var authSucceeded = false
    /**
     * Holds a copy of the session key only from auth success until startWifiPhase hands it over;
     * wipeKey zeroes and drops it.
     */
    private var sessionKey: ByteArray? = null
    private var phoneVersion: String? = null

    /**
     * Used as a sentinel. Zero means no frequency has been answered yet: a DataChannelResult is
     * ignored while it is zero, and a repeated request is answered with the stored value once it
     * is set.
     */
    private var negotiatedFrequency = 0          // 协商确认前为 0
    private var negotiationConfirmed = false
    /**
     * Only one parked request is held; a second request before the hotspot is ready replaces the
     * first.
     */
    private var pendingDataChannel: BluetoothOutput.DataChannelRequest? = null
    private var networkInfo: WifiNetwork? = null
    private var wired: ReceiverSession? = null
    /**
     * Set when the wired session reports PhoneConnected; after that, losing the Bluetooth control
     * channel is only logged.
     */
    private var phoneOnWifi = false

    /**
     * Stays 0 until the first ControlListening port is accepted. The macRequested and
     * connectionInfoSent flags that follow let onPeerMac act only once, and only after the MAC was
     * asked for.
     */
    private var wifiPort = 0
    private var macRequested = false
    private var connectionInfoSent = false

    /**
     * Set just before calls into each layer, so an exception is reported against the step that was
     * running.
     */
    private var activeStep = WirelessStep.BLUETOOTH
    private var ended = false
    /**
     * Shared by all three start variants, so only one of them can ever run.
     */
    private var started = false

    private var reconnect: ReconnectTarget? = null  // 主动回连手机
    private var awaitingPhone = false               // 手机没当场拒绝，等手机上确认
    private var pendingDial: ReconnectTarget? = null  // 车机主动拨手机
    private var dialEndpoint: Endpoint? = null
    /**
     * Time of the last requestAuthChannel; onReconnectDeclined measures the phone's answer time
     * against it.
     */
    private var authRequestedAt = 0L

    /**
     * Each deadline is an absolute time in millis, or null when unarmed. onTick fires any deadline
     * with now >= deadline, and finish clears all of them.
     */
    private var reconnectDeadline: Long? = null
    private var authAcceptDeadline: Long? = null
    private var authDeadline: Long? = null
    private var networkDeadline: Long? = null
    private var joinDeadline: Long? = null

    val isEnded: Boolean get() = ended

    /** 最早要叫醒的绝对时刻；没有到期中的定时任务时为 null */
    val nextTickAtMillis: Long? get() {
        if (ended) return null
        // The nearby layer's own timer counts only while the control connection is OPEN, matching
        // onTick, which calls nearby.onTick only then.
        val nearbyTick = if (control?.state == State.OPEN) nearby?.nextTickAtMillis else null
        // The earliest armed time wins. For example, with reconnectDeadline 5000, authDeadline
        // 3000 and no wired session, the result is 3000; with nothing armed, the result is null.
        return listOfNotNull(
            nearbyTick,
            reconnectDeadline, authAcceptDeadline, authDeadline,
            networkDeadline, joinDeadline,
            wired?.nextTickAtMillis,
        ).minOrNull()
    }

    /** 已接收视频帧数；WiFi 阶段才有 */
    val videoFrames: Long get() = wired?.videoFrames ?: 0L

    /** 开始被动建联：监听蓝牙控制通道，等手机扫码连上来。 */
    fun start(nowMillis: Long): List<WirelessOutput> {
        // check throws before started is set and outside the try, so a second start reaches the
        // caller as an exception instead of an Ended output.
        check(!started) { "start 只能调用一次" }
        started = true
        // A stop before start already ended the session; start then only marks started and emits
        // nothing.
        if (ended) return emptyList()
        val out = Out()
        try {
            // Creates the listener/accept pair and a ListenRfcomm action. The QR code and PIN go
            // out only when onListening reports this listener open.
            val ep = listenRfcomm(WirelessChannel.BLUETOOTH_CONTROL, NearbySession.BLUETOOTH_SERVICE_UUID, false, out)
            controlListener = ep
            // The accept endpoint stays OPENING until onAccepted reports the phone's connection.
            control = ep.accept
        } catch (e: MalformedMessageException) {
            finish(WirelessEndReason.Failed(activeStep, "数据格式不对：${e.message}"), nowMillis, out)
        } catch (e: Exception) {
            finish(WirelessEndReason.InternalError("${activeStep.label}：${describe(e)}"), nowMillis, out)
        }
        return out.list
    }

    /**
     * 主动回连记住的手机：直接拨控制通道，握手完成后按手机名标签请求认证子通道，
     * 手机答应了就在车机拨的认证子通道上做认证。
     */
    fun startReconnect(phoneAddress: String, phoneName: String, nowMillis: Long): List<WirelessOutput> {
        check(!started) { "start 只能调用一次" }
        require(phoneName.isNotBlank()) { "手机名不能为空" }
        // Parsing and formatting run before the try, so a bad address is not turned into an Ended
        // output.
        val address = BluetoothAddress.format(BluetoothAddress.parse(phoneAddress))
        started = true
        // The tag is the UTF-8 bytes of the phone name; requestAuthChannel sends it after the
        // handshake.
        reconnect = ReconnectTarget(address, phoneName.toByteArray(Charsets.UTF_8))
        if (ended) return emptyList()

        val out = Out()
        try {
            // A plain outgoing endpoint with no listener; onConnected picks it up because
            // reconnect is already set.
            val ep = newEndpoint(WirelessChannel.BLUETOOTH_CONTROL, listener = false)
            control = ep
            out.add(WirelessAction.ConnectRfcomm(ep.id, WirelessChannel.BLUETOOTH_CONTROL, address, NearbySession.BLUETOOTH_SERVICE_UUID, null))
        } catch (e: MalformedMessageException) {
            finish(WirelessEndReason.Failed(activeStep, "数据格式不对：${e.message}"), nowMillis, out)
        } catch (e: Exception) {
            finish(WirelessEndReason.InternalError("${activeStep.label}：${describe(e)}"), nowMillis, out)
        }
        return out.list
    }

    /**
     * 边监听蓝牙控制通道等扫码，边由车机主动拨手机的控制通道：谁先连上谁当控制通道。
     * 拨通了就按主动回连继续。
     */
    fun startWithDial(phoneAddress: String, phoneName: String, nowMillis: Long): List<WirelessOutput> {
        check(!started) { "start 只能调用一次" }
        require(phoneName.isNotBlank()) { "手机名不能为空" }
        val address = BluetoothAddress.format(BluetoothAddress.parse(phoneAddress))
        started = true
        // Kept in pendingDial, not reconnect, so the session acts as a plain passive start until
        // the dial actually connects.
        pendingDial = ReconnectTarget(address, phoneName.toByteArray(Charsets.UTF_8))
        if (ended) return emptyList()

        val out = Out()
        try {
            // 监听和拨号一起开着，谁先连上谁当控制通道
            val ep = listenRfcomm(WirelessChannel.BLUETOOTH_CONTROL, NearbySession.BLUETOOTH_SERVICE_UUID, false, out)
            controlListener = ep
            control = ep.accept
            // Kept apart from control. Whichever arrives first wins: onAccepted for control, or
            // onConnected for dialEndpoint.
            val dial = newEndpoint(WirelessChannel.BLUETOOTH_CONTROL, listener = false)
            dialEndpoint = dial
            out.add(WirelessAction.ConnectRfcomm(dial.id, WirelessChannel.BLUETOOTH_CONTROL, address, NearbySession.BLUETOOTH_SERVICE_UUID, null))
        } catch (e: MalformedMessageException) {
            finish(WirelessEndReason.Failed(activeStep, "数据格式不对：${e.message}"), nowMillis, out)
        } catch (e: Exception) {
            finish(WirelessEndReason.InternalError("${activeStep.label}：${describe(e)}"), nowMillis, out)
        }
        return out.list
    }

    /** 侦听起来了：控制通道就亮码等手机，认证子通道就回排队的请求 */
    fun onListening(id: Int, port: Int, nowMillis: Long): List<WirelessOutput> {
        if (ended) return emptyList()
        val out = Out()
        try {
            val ep = endpoints[id]
            // Before the WiFi phase wired is null, so events for unknown ids are dropped.
            if (ep == null) routeWired(nowMillis, out) { it.onListening(id, port, nowMillis) }
            else if (ep.listener && ep.state == State.OPENING) {
                ep.state = State.OPEN
                ep.port = port
                when (ep) {
                    // The same pin is both shown in the QR code and used later as the auth
                    // password.
                    controlListener -> out.add(WirelessEvent.PairingReady(config.qrCode(pinCode), pinCode))
                    authListener -> onAuthListening(port, nowMillis, out)
                }
            }
        } catch (e: MalformedMessageException) {
            finish(WirelessEndReason.Failed(activeStep, "数据格式不对：${e.message}"), nowMillis, out)
        } catch (e: Exception) {
            finish(WirelessEndReason.InternalError("${activeStep.label}：${describe(e)}"), nowMillis, out)
        }
        return out.list
    }

    /** 手机拨进来了：控制通道开始蓝牙握手，认证子通道开始认证 */
    fun onAccepted(id: Int, remote: String, nowMillis: Long): List<WirelessOutput> {
        if (ended) return emptyList()
        val out = Out()
        try {
            val ep = endpoints[id]
            if (ep == null) routeWired(nowMillis, out) { it.onAccepted(id, remote, nowMillis) }
            else if (!ep.listener && ep.state == State.OPENING) {
                ep.state = State.OPEN
                when (ep) {
                    control -> {
                        // 手机先连上来了：车机拨手机的在途尝试作废
                        dialEndpoint?.let { close(it, out); diag(SessionLayer.SESSION, "手机先连上来了，停掉车机拨手机", out) }
                        dialEndpoint = null
                        pendingDial = null
                        out.add(WirelessEvent.PhoneBluetoothConnected(remote))
                        // The passive path passes false here, while the reconnect and dial paths
                        // pass true.
                        val n = layers.bluetoothNearby(false)
                        nearby = n
                        activeStep = WirelessStep.BLUETOOTH
                        handleBluetooth(n.start(nowMillis), nowMillis, out)
                    }
                    authConn -> {
                        // 认证子通道接上了：不再需要侦听
                        close(authListener, out)
                        close(controlListener, out)
                        authAcceptDeadline = null
                        // The auth timeout starts when the connection opens, not when the listener
                        // started.
                        authDeadline = nowMillis + config.timeouts.authMillis
                        auth = layers.auth(pinCode)
                    }
                }
            }
        } catch (e: MalformedMessageException) {
            finish(WirelessEndReason.Failed(activeStep, "数据格式不对：${e.message}"), nowMillis, out)
        } catch (e: Exception) {
            finish(WirelessEndReason.InternalError("${activeStep.label}：${describe(e)}"), nowMillis, out)
        }
        return out.list
    }

    /** 拨出去的连接通了：车机拨手机、回连时的控制通道或认证子通道 */
    fun onConnected(id: Int, nowMillis: Long): List<WirelessOutput> {
        if (ended) return emptyList()
        val out = Out()
        try {
            val ep = endpoints[id]
            when {
                ep == null -> routeWired(nowMillis, out) { it.onConnected(id, nowMillis) }
                // This is checked before the reconnect branch because reconnect is still null
                // until the dial wins.
                ep == dialEndpoint -> onDialConnected(ep, nowMillis, out)
                else -> reconnect?.let { target ->
                    if (!ep.listener && ep.state == State.OPENING) {
                        ep.state = State.OPEN
                        when (ep) {
                            control -> {
                                out.add(WirelessEvent.PhoneBluetoothConnected(target.address))
                                val n = layers.bluetoothNearby(true)
                                nearby = n
                                activeStep = WirelessStep.BLUETOOTH
                                handleBluetooth(n.start(nowMillis), nowMillis, out)
                            }
                            // In reconnect mode the car dialled the auth channel itself, so there
                            // is no listener to close.
                            authConn -> {
                                authAcceptDeadline = null
                                authDeadline = nowMillis + config.timeouts.authMillis
                                auth = layers.auth(pinCode)
                            }
                        }
                    }
                }
            }
        } catch (e: MalformedMessageException) {
            finish(WirelessEndReason.Failed(activeStep, "数据格式不对：${e.message}"), nowMillis, out)
        } catch (e: Exception) {
            finish(WirelessEndReason.InternalError("${activeStep.label}：${describe(e)}"), nowMillis, out)
        }
        return out.list
    }

    /** 收到蓝牙字节 */
    fun onData(id: Int, data: ByteArray, offset: Int, length: Int, nowMillis: Long): List<WirelessOutput> {
        if (ended) return emptyList()
        val out = Out()
        try {
            val ep = endpoints[id]
            if (ep == null) routeWired(nowMillis, out) { it.onData(id, data, offset, length, nowMillis) }
            else if (!ep.listener && ep.state == State.OPEN) when (ep) {
                control -> {
                    // nearby is set whenever control becomes OPEN; if it were missing, this would
                    // throw and end the session as an internal error.
                    val n = checkNotNull(nearby)
                    activeStep = WirelessStep.BLUETOOTH
                    handleBluetooth(n.feed(data, offset, length), nowMillis, out)
                }
                authConn -> {
                    val a = checkNotNull(auth)
                    activeStep = WirelessStep.AUTH
                    handleAuth(a.feed(data, offset, length), nowMillis, out)
                }
            }
        } catch (e: MalformedMessageException) {
            finish(WirelessEndReason.Failed(activeStep, "数据格式不对：${e.message}"), nowMillis, out)
        } catch (e: Exception) {
            finish(WirelessEndReason.InternalError("${activeStep.label}：${describe(e)}"), nowMillis, out)
        }
        return out.list
    }

    /** 收到 UDP，交给 WiFi 阶段的 [ReceiverSession] */
    fun onDatagram(id: Int, data: ByteArray, offset: Int, length: Int, nowMillis: Long): List<WirelessOutput> {
        if (ended) return emptyList()
        val out = Out()
        try {
            // Datagrams only exist in the WiFi phase, so they always go to the wired session.
            routeWired(nowMillis, out) { it.onDatagram(id, data, offset, length, nowMillis) }
        } catch (e: MalformedMessageException) {
            finish(WirelessEndReason.Failed(activeStep, "数据格式不对：${e.message}"), nowMillis, out)
        } catch (e: Exception) {
            finish(WirelessEndReason.InternalError("${activeStep.label}：${describe(e)}"), nowMillis, out)
        }
        return out.list
    }

    /** 连接关闭 */
    fun onClosed(id: Int, nowMillis: Long): List<WirelessOutput> {
        if (ended) return emptyList()
        val out = Out()
        try {
            val ep = endpoints[id]
            if (ep == null) routeWired(nowMillis, out) { it.onClosed(id, nowMillis) }
            else if (!ep.listener && ep.state == State.OPEN) when (ep) {
                control -> {
                    close(ep, out)
                    when {
                        // WiFi 已接上，蓝牙控制通道不再需要
                        phoneOnWifi -> diag(SessionLayer.SESSION, "蓝牙控制通道被手机关闭（WiFi 已接上，会话继续）", out)
                        // A reconnect that never authenticated is reported as a reconnect failure.
                        // The text tells whether the phone had already been asked to confirm.
                        reconnect != null && !authSucceeded -> finish(
                            WirelessEndReason.ReconnectFailed(if (awaitingPhone) "手机上没确认（关了连接）" else "手机关了蓝牙控制通道"),
                            nowMillis, out,
                        )
                        else -> finish(WirelessEndReason.Failed(WirelessStep.BLUETOOTH, "WiFi 数据通道接上之前手机关闭了蓝牙控制通道"), nowMillis, out)
                    }
                }
                // 认证已经成功就不影响会话；否则交给认证层判定
                authConn -> {
                    close(ep, out)
                    when {
                        authSucceeded -> diag(SessionLayer.SESSION, "认证子通道被手机关闭（认证已完成）", out)
                        else -> {
                            activeStep = WirelessStep.AUTH
                            // Before success, the auth layer decides whether the closed connection
                            // means failure; auth is always set here because authConn reached
                            // OPEN.
                            handleAuth(checkNotNull(auth).onConnectionClosed(), nowMillis, out)
                        }
                    }
                }
                // Losing the hotspot after it opened ends the session at any stage, including the
                // WiFi phase.
                network -> {
                    close(ep, out)
                    finish(WirelessEndReason.Failed(WirelessStep.WIFI_NETWORK, "车机的 WiFi 网络没了"), nowMillis, out)
                }
                else -> {}
            }
        } catch (e: MalformedMessageException) {
            finish(WirelessEndReason.Failed(activeStep, "数据格式不对：${e.message}"), nowMillis, out)
        } catch (e: Exception) {
            finish(WirelessEndReason.InternalError("${activeStep.label}：${describe(e)}"), nowMillis, out)
        }
        return out.list
    }

    /** I/O 报错 */
    fun onIoError(id: Int, message: String, nowMillis: Long): List<WirelessOutput> {
        if (ended) return emptyList()
        val out = Out()
        try {
            val ep = endpoints[id]
            if (ep == null) routeWired(nowMillis, out) { it.onIoError(id, message, nowMillis) }
            // 已经关掉的端点再报错就不管了
            else if (ep.state != State.CLOSED) {
                // Errors are tolerated only on channels the session no longer needs: control after
                // the phone joined WiFi, and the auth connection after success.
                val optional = (ep == control && phoneOnWifi) || (ep == authConn && authSucceeded)
                when {
                    // 车机拨手机没拨通：别判失败，继续等手机扫码
                    ep == dialEndpoint -> { close(ep, out); dialEndpoint = null; pendingDial = null
                        diag(SessionLayer.SESSION, "车机拨手机没拨通，接着等扫码（$message）", out) }
                    optional -> { close(ep, out); diag(SessionLayer.SESSION, "${ep.channel.label}出错，已经用不到了，会话继续（$message）", out) }
                    // 重连期间控制通道挂了：回连失败
                    ep == control && reconnect != null && !authSucceeded ->
                        finish(WirelessEndReason.ReconnectFailed("${if (ep.state == State.OPENING) "连不上手机" else "蓝牙控制通道出错"}：$message"), nowMillis, out)
                    ep == network -> finish(WirelessEndReason.Failed(WirelessStep.WIFI_NETWORK, "${if (ep.state == State.OPENING) "建网失败" else "网络出错"}：$message"), nowMillis, out)
                    // Covers both the auth listener and the auth connection.
                    ep.channel == WirelessChannel.BLUETOOTH_AUTH ->
                        finish(WirelessEndReason.Failed(WirelessStep.AUTH, "${ep.channel.label}出错：$message"), nowMillis, out)
                    else -> finish(WirelessEndReason.Failed(WirelessStep.BLUETOOTH, "${ep.channel.label}出错：$message"), nowMillis, out)
                }
            }
        } catch (e: MalformedMessageException) {
            finish(WirelessEndReason.Failed(activeStep, "数据格式不对：${e.message}"), nowMillis, out)
        } catch (e: Exception) {
            finish(WirelessEndReason.InternalError("${activeStep.label}：${describe(e)}"), nowMillis, out)
        }
        return out.list
    }

    /** WiFi 网络已就绪 */
    fun onWifiNetworkReady(id: Int, network: WifiNetwork, nowMillis: Long): List<WirelessOutput> {
        if (ended) return emptyList()
        val out = Out()
        try {
            val ep = endpoints[id]
            // Uses an identity check against the current network endpoint, and only the first
            // ready report while OPENING is taken.
            if (ep != null && ep === this.network && ep.state == State.OPENING) {
                ep.state = State.OPEN
                networkDeadline = null
                // Checks the network by actually building the connection info the phone will get.
                val problem = checkNetwork(network)
                if (problem != null) {
                    finish(WirelessEndReason.Failed(WirelessStep.WIFI_NETWORK, "网络信息不合法：$problem"), nowMillis, out)
                } else {
                    networkInfo = network
                    out.add(WirelessEvent.WifiNetworkReady(network.frequencyMhz))
                    // 补回热点就绪前压着的协商请求
                    pendingDataChannel?.let { pending ->
                        pendingDataChannel = null
                        answerWithHotspot(pending, nowMillis, out)
                    }
                }
            }
        } catch (e: MalformedMessageException) {
            finish(WirelessEndReason.Failed(activeStep, "数据格式不对：${e.message}"), nowMillis, out)
        } catch (e: Exception) {
            finish(WirelessEndReason.InternalError("${activeStep.label}：${describe(e)}"), nowMillis, out)
        }
        return out.list
    }

    /** 定时巡检 */
    fun onTick(nowMillis: Long): List<WirelessOutput> {
        if (ended) return emptyList()
        val out = Out()
        try {
            val n = nearby
            // This matches nextTickAtMillis: the nearby timer runs only on an open control
            // connection.
            if (n != null && control?.state == State.OPEN) {
                activeStep = WirelessStep.BLUETOOTH
                handleBluetooth(n.onTick(nowMillis), nowMillis, out)
            }

            // due checks ended, so after the first deadline ends the session, the later checks do
            // nothing and only one Ended is emitted.
            if (due(reconnectDeadline, nowMillis)) finish(
                WirelessEndReason.ReconnectFailed(if (awaitingPhone) "手机上一直没确认" else "手机一直没回应"),
                nowMillis, out,
            )
            if (due(authAcceptDeadline, nowMillis)) {
                // A null authListener means the reconnect path, where the car dialled, so the
                // message names the reconnect timeout instead of the accept timeout.
                val why = if (authListener == null)
                    "车机 ${config.timeouts.reconnectAuthConnectMillis} 毫秒内没连上手机的认证子通道"
                else "手机 ${config.timeouts.authChannelAcceptMillis} 毫秒内没连上认证子通道"
                close(authListener, out)
                finish(WirelessEndReason.Failed(WirelessStep.AUTH, why), nowMillis, out)
            }
            if (due(authDeadline, nowMillis)) finish(WirelessEndReason.Failed(WirelessStep.AUTH, "认证超时"), nowMillis, out)
            if (due(networkDeadline, nowMillis)) finish(WirelessEndReason.Failed(WirelessStep.WIFI_NETWORK, "建网超时"), nowMillis, out)
            if (due(joinDeadline, nowMillis)) finish(WirelessEndReason.Failed(WirelessStep.PHONE_JOIN, "手机没在时限内连上车机 WiFi 上的端口"), nowMillis, out)

            // WiFi 阶段的定时任务交给 ReceiverSession
            if (!ended) routeWired(nowMillis, out) { it.onTick(nowMillis) }
        } catch (e: MalformedMessageException) {
            finish(WirelessEndReason.Failed(activeStep, "数据格式不对：${e.message}"), nowMillis, out)
        } catch (e: Exception) {
            finish(WirelessEndReason.InternalError("${activeStep.label}：${describe(e)}"), nowMillis, out)
        }
        return out.list
    }

    /** 用户停止 */
    fun stop(nowMillis: Long): List<WirelessOutput> {
        if (ended) return emptyList()
        val out = Out()
        try {
            // finish stops any wired session, closes all endpoints and emits Ended(LocalStop).
            finish(WirelessEndReason.LocalStop, nowMillis, out)
        } catch (e: MalformedMessageException) {
            finish(WirelessEndReason.Failed(activeStep, "数据格式不对：${e.message}"), nowMillis, out)
        } catch (e: Exception) {
            finish(WirelessEndReason.InternalError("${activeStep.label}：${describe(e)}"), nowMillis, out)
        }
        return out.list
    }

    // 包一层没别的用处：把 ReceiverSession 的输出裹成无线输出。
    fun sendInput(input: HiSightInput): List<WirelessOutput> {
        if (ended) return emptyList()
        // Before the WiFi phase there is no target, so input is silently dropped.
        val r = wired ?: return emptyList()
        return r.sendInput(input).map(WirelessOutput::Common)
    }

    fun sendAudioFocus(change: CarAudioFocus): List<WirelessOutput> {
        if (ended) return emptyList()
        // Before the WiFi phase there is no target, so focus changes are silently dropped.
        val r = wired ?: return emptyList()
        return r.sendAudioFocus(change).map(WirelessOutput::Common)
    }

    override fun toString(): String = "WirelessReceiverSession(已结束=$ended, 认证=$authSucceeded, 频率=$negotiatedFrequency, WiFi 已接上=$phoneOnWifi)"

    // ---- 蓝牙阶段 ----

    private fun handleBluetooth(outputs: List<BluetoothOutput>, nowMillis: Long, out: Out) {
        // Stops as soon as a step ended the session, so outputs after a fatal step are dropped.
        // Handlers may call back into nearby, and handleBluetooth then runs again and appends to
        // the same out.
        for (step in outputs) {
            if (ended) return
            when (step) {
                is BluetoothOutput.Send -> write(control, step.bytes, out)

                // 握手完成；回连时接着请求认证子通道
                is BluetoothOutput.HandshakeCompleted -> {
                    out.add(WirelessEvent.BluetoothHandshakeCompleted(step.encrypted))
                    // In the passive path the car does not ask for the auth channel; it waits for
                    // the phone's SocketRequest.
                    if (reconnect != null) requestAuthChannel(nowMillis, out)
                }

                BluetoothOutput.HandshakeTimedOut ->
                    finish(WirelessEndReason.Failed(WirelessStep.BLUETOOTH, "连上后 5 秒内握手没完成"), nowMillis, out)

                is BluetoothOutput.SocketRequest -> onSocketRequest(step, nowMillis, out)

                is BluetoothOutput.DataChannelRequest -> onDataChannelRequest(step, nowMillis, out)

                is BluetoothOutput.DataChannelResult -> onDataChannelResult(step, nowMillis, out)

                is BluetoothOutput.PeerMac -> onPeerMac(step.mac, nowMillis, out)

                is BluetoothOutput.AuthChannelReady -> onAuthChannelReady(step, nowMillis, out)

                is BluetoothOutput.AuthChannelRejected -> onReconnectDeclined(step.status, nowMillis, out)

                // A busy answer from the phone is reported as a PHONE_JOIN failure.
                BluetoothOutput.PeerBusy ->
                    finish(WirelessEndReason.Failed(WirelessStep.PHONE_JOIN, "手机回了忙"), nowMillis, out)

                is BluetoothOutput.Note -> diag(SessionLayer.NEARBY, step.text, out)
            }
        }
    }

    /**
     * Rules, in order: accept only RFCOMM requests for the auth business id; in reconnect mode,
     * drop requests once the car is dialling; start one listener lazily and queue until it is
     * open; reject once it has closed.
     */
    private fun onSocketRequest(request: BluetoothOutput.SocketRequest, nowMillis: Long, out: Out) {
        // 只接业务 19 的 RFCOMM 子通道（认证子通道）
        if (request.businessId != NearbySession.BUSINESS_AUTH || !request.rfcomm) {
            return rejectSubchannel(request, "蓝牙控制通道上只开认证子通道", nowMillis, out)
        }
        if (reconnect != null) {
            // 车机已经在按手机给的通道号拨认证子通道了，手机的请求就拒掉
            if (authConn != null && authListener == null) {
                return rejectSubchannel(request, "车机已经在按手机给的通道号连认证子通道", nowMillis, out)
            }
            // The phone opening the channel itself counts as an answer to the reconnect request,
            // so the answer timeout is disarmed.
            reconnectDeadline = null
        }
        // 侦听还没起来的时候请求先排队，侦听起来了再回
        val listener = authListener
        // The first request starts the auth listener, with a UUID the nearby layer derives from
        // the request. The request is queued because no channel number exists yet.
        if (listener == null) {
            pendingAuthRequests.add(request)
            // needChannelNumber is true here because the channel number must be sent back to the
            // phone.
            listenRfcomm(WirelessChannel.BLUETOOTH_AUTH, checkNotNull(nearby).rfcommUuid(request), true, out).also {
                authListener = it
                authConn = it.accept
            }
            return
        }
        // CLOSED happens once the auth connection opened (onAccepted closes the listener) or after
        // the listener was closed on error.
        when (listener.state) {
            State.OPENING -> pendingAuthRequests.add(request)
            State.OPEN -> answerSubchannel(request, listener.port, nowMillis, out)
            else -> rejectSubchannel(request, "认证子通道已经连上", nowMillis, out)
        }
    }

    private fun onAuthListening(port: Int, nowMillis: Long, out: Out) {
        // The queue is copied and cleared first. Answering runs handleBluetooth, which can reach
        // onSocketRequest again and add to the list during the loop.
        val queued = ArrayList(pendingAuthRequests)
        pendingAuthRequests.clear()
        // For example, a port of 0 rejects every queued request and then ends the session in the
        // AUTH step.
        if (port !in 1..NearbySession.MAX_RFCOMM_CHANNEL) {
            for (request in queued) rejectSubchannel(request, "拿不到 RFCOMM 通道号", nowMillis, out)
            return finish(WirelessEndReason.Failed(WirelessStep.AUTH, "认证子通道拿不到 RFCOMM 通道号"), nowMillis, out)
        }
        // 手机拨认证子通道的时限从车机侦听起来算
        authAcceptDeadline = nowMillis + config.timeouts.authChannelAcceptMillis
        // 侦听起来之前到的请求现在可以回了
        for (request in queued) if (!ended) answerSubchannel(request, port, nowMillis, out)
    }

    /** 把侦听到的 RFCOMM 通道号回给手机 */
    private fun answerSubchannel(request: BluetoothOutput.SocketRequest, channel: Int, nowMillis: Long, out: Out) {
        val n = checkNotNull(nearby)
        activeStep = WirelessStep.BLUETOOTH
        // The nearby layer builds the reply; its outputs, including the Send bytes, are processed
        // like any other Bluetooth output.
        handleBluetooth(n.acceptRfcomm(request, channel), nowMillis, out)
    }

    /** 拒绝子通道请求 */
    private fun rejectSubchannel(request: BluetoothOutput.SocketRequest, why: String, nowMillis: Long, out: Out) {
        // The diagnostic includes the request's own text form.
        diag(SessionLayer.SESSION, "拒绝子通道请求（$request）：$why", out)
        val n = checkNotNull(nearby)
        activeStep = WirelessStep.BLUETOOTH
        handleBluetooth(n.reject(request), nowMillis, out)
    }

    /** 车机拨手机的控制通道连通了：不再等扫码，按主动回连继续 */
    private fun onDialConnected(ep: Endpoint, nowMillis: Long, out: Out) {
        // pendingDial is always set together with dialEndpoint, so it is present here.
        val target = checkNotNull(pendingDial)
        dialEndpoint = null
        pendingDial = null
        // Only an OPENING dial can become the control channel; otherwise the dial state is just
        // cleared.
        if (ep.state != State.OPENING) return
        // 不再等手机拨进来：关掉原来的控制通道和侦听
        close(control, out)
        close(controlListener, out)
        controlListener = null
        // From here on, the session runs exactly as if startReconnect had been called with this
        // target.
        reconnect = target
        ep.state = State.OPEN
        control = ep
        diag(SessionLayer.SESSION, "车机拨通了手机，不再等扫码，按车机主动回连继续", out)
        out.add(WirelessEvent.PhoneBluetoothConnected(target.address))
        val n = layers.bluetoothNearby(true)
        nearby = n
        activeStep = WirelessStep.BLUETOOTH
        handleBluetooth(n.start(nowMillis), nowMillis, out)
    }

    /** 回连时按手机标签请求手机开认证子通道 */
    private fun requestAuthChannel(nowMillis: Long, out: Out) {
        val target = checkNotNull(reconnect)
        val n = checkNotNull(nearby)
        // Arms the answer timeout. onSocketRequest, onAuthChannelReady or a slow decline then
        // moves it or clears it.
        reconnectDeadline = nowMillis + config.timeouts.reconnectAnswerMillis
        // Saved for onReconnectDeclined, which uses it to tell a quick decline from one that came
        // after the phone asked its user.
        authRequestedAt = nowMillis
        activeStep = WirelessStep.BLUETOOTH
        handleBluetooth(n.requestAuthChannel(target.messageTag), nowMillis, out)
    }

    private fun onAuthChannelReady(ready: BluetoothOutput.AuthChannelReady, nowMillis: Long, out: Out) {
        val target = reconnect
        // Applies only when reconnecting with no auth connection yet; duplicate or stray answers
        // are just logged.
        if (target == null || authConn != null) {
            // 不在回连，或认证子通道已经有了：不理
            diag(SessionLayer.SESSION, "认证子通道已经有了，不理手机的应答（$ready）", out)
            return
        }
        reconnectDeadline = null
        // The car dials the phone's auth channel. It uses the port the phone gave, and the phone's
        // UUID or a default one.
        val ep = newEndpoint(WirelessChannel.BLUETOOTH_AUTH, listener = false)
        authConn = ep
        // This reuses authAcceptDeadline with the reconnect timeout; onTick tells the two cases
        // apart by the null authListener.
        authAcceptDeadline = nowMillis + config.timeouts.reconnectAuthConnectMillis
        out.add(WirelessAction.ConnectRfcomm(
            ep.id, WirelessChannel.BLUETOOTH_AUTH, target.address,
            ready.uuid ?: NearbySession.DEFAULT_SUBCHANNEL_UUID,
            ready.port,
        ))
    }

    /** 手机很快拒绝：回连直接失败；否则等手机上确认 */
    private fun onReconnectDeclined(status: Int, nowMillis: Long, out: Out) {
        // Rejections after the auth connection exists, or outside reconnect mode, are only logged.
        if (reconnect == null || authConn != null) {
            diag(SessionLayer.SESSION, "认证子通道已经有了，不理手机的拒绝（状态 $status）", out)
            return
        }
        // Example: a request at 10000 and a reject at 12000 gives 2000 < 3000, so the reconnect
        // fails at once. A reject at 14000 instead waits for the phone's confirmation, with a new
        // deadline.
        if (nowMillis - authRequestedAt < QUICK_DECLINE_MILLIS) finish(
            WirelessEndReason.ReconnectFailed("手机当场拒绝了（状态 $status，多半是手机上删了这辆车）", true),
            nowMillis, out,
        )
        else {
            awaitingPhone = true
            reconnectDeadline = nowMillis + config.timeouts.reconnectConfirmMillis
            out.add(WirelessEvent.ReconnectAwaitingPhone(status))
        }
    }

    // ---- 认证阶段 ----

    private fun handleAuth(actions: List<HiCarAuthAction>, nowMillis: Long, out: Out) {
        // Stops once a step ended the session, so actions after a failure are dropped.
        for (action in actions) {
            if (ended) return
            when (action) {
                is HiCarAuthAction.Send -> write(authConn, action.bytes, out)

                is HiCarAuthAction.HandshakeAnswered -> {
                    // 回连时手机却要求输码配对：判回连失败
                    if (reconnect != null && action.mode == AuthMode.PIN_PAIRING) {
                        return finish(
                            WirelessEndReason.ReconnectFailed("手机要求输码配对", true),
                            nowMillis, out,
                        )
                    }
                    out.common(SessionEvent.AuthStarted(action.mode))
                }

                is HiCarAuthAction.Note -> diag(SessionLayer.AUTH, action.text, out)

                is HiCarAuthAction.Succeeded -> {
                    // The key is copied, then the action's array is zeroed, so only this class's
                    // copy remains until wipeKey.
                    sessionKey = action.sessionKey.copyOf()
                    action.sessionKey.fill(0)
                    authSucceeded = true
                    phoneVersion = action.phoneVersion
                    authDeadline = null
                    out.common(SessionEvent.Authenticated(action.mode))
                    // The hotspot is started only once, even if a second Succeeded arrives. It
                    // starts right after auth and does not wait for the frequency request.
                    if (network == null) startNetwork(nowMillis, out)
                }

                is HiCarAuthAction.Failed ->
                    finish(WirelessEndReason.AuthFailed(action.failure), nowMillis, out)
            }
        }
    }

    // ---- 协商和建网 ----

    private fun onDataChannelRequest(request: BluetoothOutput.DataChannelRequest, nowMillis: Long, out: Out) {
        // The partial-parse notice is logged only while no frequency has been answered, so
        // repeated requests do not log it again.
        val bad = request.capability.unparsedFrom
        if (bad != null && negotiatedFrequency == 0) {
            diag(SessionLayer.SESSION, "手机报的 WiFi 能力没有全解开，只用解开的部分：${request.capability}", out)
        }
        when {
            // The order matters: auth first, then the channel type, then resends, then hotspot
            // readiness. For example, a resend before auth is still refused as BUSY.
            !authSucceeded -> refuse(request, DataChannelRefusal.BUSY, "认证完成之前收到数据通道协商请求", nowMillis, out)
            // 数据通道 3 = WiFi
            request.dataChannel != NearbySession.CHANNEL_WIFI -> refuse(
                request, DataChannelRefusal.NO_CHANNEL, "手机要的数据通道 ${request.dataChannel} 不是 WiFi", nowMillis, out,
            )
            // 协商请求重发：回同一个频率，别开第二个热点
            negotiatedFrequency != 0 -> {
                diag(SessionLayer.SESSION, "手机重发了数据通道协商请求，回同一个频率", out)
                acceptDataChannel(request, negotiatedFrequency, nowMillis, out)
            }
            // 热点还没建好：先记着，网络就绪后补回
            networkInfo == null -> {
                pendingDataChannel = request
                diag(SessionLayer.SESSION, "热点还没开好，协商请求等热点就绪再回", out)
            }
            else -> answerWithHotspot(request, nowMillis, out)
        }
    }

    /** 热点搭好了，把协商请求按这个频率回了手机（[onDataChannelRequest] 和网络就绪后的补发共用） */
    private fun answerWithHotspot(request: BluetoothOutput.DataChannelRequest, nowMillis: Long, out: Out) {
        // Called only after networkInfo is set, either from onDataChannelRequest or from
        // onWifiNetworkReady.
        val frequency = checkNotNull(networkInfo).frequencyMhz
        if (!request.capability.canUse(frequency)) {
            // The rejection goes out before finish, so the phone gets the refusal ahead of the
            // close actions.
            refuse(request, DataChannelRefusal.NO_CHANNEL, "手机用不了热点所在的频率", nowMillis, out)
            finish(WirelessEndReason.Failed(WirelessStep.NEGOTIATION, "热点在 $frequency MHz，手机报的能力用不了"), nowMillis, out)
        } else {
            acceptDataChannel(request, frequency, nowMillis, out)
        }
    }

    private fun acceptDataChannel(request: BluetoothOutput.DataChannelRequest, frequency: Int, nowMillis: Long, out: Out) {
        // Stored before the nearby call, so any later DataChannelResult finds a non-zero frequency
        // and is not ignored.
        negotiatedFrequency = frequency
        val n = checkNotNull(nearby)
        activeStep = WirelessStep.NEGOTIATION
        handleBluetooth(n.acceptDataChannel(request, frequency), nowMillis, out)
    }

    private fun refuse(
        request: BluetoothOutput.DataChannelRequest,
        refusal: DataChannelRefusal,
        why: String,
        nowMillis: Long,
        out: Out,
    ) {
        // Both the diagnostic and the nearby reply carry the refusal.
        diag(SessionLayer.SESSION, "拒绝数据通道协商（${refusal.name}）：$why", out)
        val n = checkNotNull(nearby)
        activeStep = WirelessStep.NEGOTIATION
        handleBluetooth(n.rejectDataChannel(request, refusal), nowMillis, out)
    }

    /** 手机回了协商结果：接受就进 WiFi 阶段 */
    private fun onDataChannelResult(result: BluetoothOutput.DataChannelResult, nowMillis: Long, out: Out) {
        // A result that arrives before the car sent a frequency has nothing to confirm.
        if (negotiatedFrequency == 0) {
            diag(SessionLayer.SESSION, "还没回协商应答就收到协商结果，忽略", out)
            return
        }
        // A rejection ends the session even after an earlier confirmation.
        if (!result.accepted) {
            val why = if (result.result == DataChannelRefusal.NO_CHANNEL.code) "手机：没有可用的数据通道"
            else "手机忙（结果 ${result.result}）"
            finish(WirelessEndReason.Failed(WirelessStep.NEGOTIATION, why), nowMillis, out)
            return
        }
        // Only the first positive result starts the WiFi phase.
        if (negotiationConfirmed) {
            diag(SessionLayer.SESSION, "手机重复确认了协商结果，忽略", out)
            return
        }
        val confirmed = result.frequencyMhz
        // A different frequency from the phone is only logged; the car's frequency is the one
        // reported and used.
        if (confirmed != null && confirmed != negotiatedFrequency) {
            diag(SessionLayer.SESSION, "手机确认的频率 $confirmed MHz 和车机给的 $negotiatedFrequency MHz 不同", out)
        }
        negotiationConfirmed = true
        out.add(WirelessEvent.DataChannelNegotiated(negotiatedFrequency))
        startWifiPhase(nowMillis, out)
    }

    /** 认证成功了，该建热点了 */
    private fun startNetwork(nowMillis: Long, out: Out) {
        // The result comes back through onWifiNetworkReady or onIoError under this endpoint's id,
        // and it must come before networkStartMillis runs out.
        val ep = newEndpoint(WirelessChannel.WIFI_NETWORK, listener = false)
        network = ep
        networkDeadline = nowMillis + config.timeouts.networkStartMillis
        out.add(WirelessAction.StartWifiNetwork(ep.id))
    }

    /**
     * Port 1 is only a valid placeholder for the check. IllegalArgumentException and
     * IllegalStateException become the problem text, and any other exception reaches the handler's
     * catch as an internal error.
     */
    private fun checkNetwork(network: WifiNetwork): String? = try {
        connectionInfo(network, 1)
        null
    } catch (e: IllegalArgumentException) { e.message ?: "格式不对" }
    catch (e: IllegalStateException) { e.message ?: "格式不对" }

    /** 由车机热点信息和 WiFi 控制端口拼出发给手机的连接信息 */
    private fun connectionInfo(network: WifiNetwork, port: Int) = WifiConnectionInfo(
        network.mode,
        WifiConnectionInfo.pickPhoneAddress(network.localIp),
        network.ssid,
        network.bssid,
        network.passphrase,
        network.frequencyMhz,
        port,
        network.localIp,
    )

    /**
     * Requires both the hotspot info and the session key. It builds the ReceiverSession over the
     * hotspot's local IP, wipes the local key, and starts the session through routeWired, so
     * ControlListening is handled here.
     */
    private fun startWifiPhase(nowMillis: Long, out: Out) {
        val network = checkNotNull(networkInfo)
        val key = checkNotNull(sessionKey) { "认证成功之前不该进 WiFi 阶段" }
        val wifiConfig = config.wifiPhaseConfig(network.localIp)
        wired = ReceiverSession(
            wifiConfig,
            videoSink,
            layers.wifiPhase(wifiConfig),
            ControlLink.wifi(network.localIp, key, phoneVersion),
            ids,
        )
        // The local reference is zeroed and dropped right after the handoff.
        wipeKey()
        routeWired(nowMillis, out) { it.start(nowMillis) }
    }

    private fun onWifiControlListening(port: Int, nowMillis: Long, out: Out) {
        // A later ControlListening with a new port does not change what the phone was told.
        if (wifiPort != 0) return                // 只处理第一次 ControlListening
        // For example, a port of 0 ends the session in the PHONE_JOIN step without asking the
        // phone for its MAC.
        if (port !in 1..65535) {
            return finish(WirelessEndReason.Failed(WirelessStep.PHONE_JOIN, "WiFi 控制监听没有拿到端口"), nowMillis, out)
        }
        wifiPort = port
        macRequested = true
        // The phone's join timeout starts when the WiFi control port is known, and it is disarmed
        // when PhoneConnected arrives.
        joinDeadline = nowMillis + config.timeouts.phoneJoinMillis
        val n = checkNotNull(nearby)
        activeStep = WirelessStep.PHONE_JOIN
        handleBluetooth(n.requestPeerMac(), nowMillis, out)
    }

    /** 收到手机的 WiFi MAC：凑齐连接信息发回去，剩下的等手机自己连 */
    private fun onPeerMac(mac: String, nowMillis: Long, out: Out) {
        // A MAC is used only after requestPeerMac was sent, and only the first one counts.
        if (!macRequested) return diag(SessionLayer.SESSION, "还没要就收到了手机 MAC，忽略", out)
        // 连接信息只发一次
        if (connectionInfoSent) return diag(SessionLayer.SESSION, "手机重复报了 MAC，忽略", out)
        val network = checkNotNull(networkInfo)
        val info = connectionInfo(network, wifiPort)
        // Marked sent before the nearby call, so a MAC that arrives again inside that call is
        // ignored.
        connectionInfoSent = true
        val n = checkNotNull(nearby)
        activeStep = WirelessStep.PHONE_JOIN
        handleBluetooth(n.sendConnectionInfo(info), nowMillis, out)
        // The event is added only if sending the info did not end the session.
        if (!ended) out.add(WirelessEvent.ConnectionInfoSent(wifiPort, mac, info.hotspotChannel))
    }

    // ---- 路由、终结、工具 ----

    /** 把 ReceiverSession 的输出转成无线事件：控制端口监听、手机连上、结束都要改自己的状态 */
    private inline fun routeWired(nowMillis: Long, out: Out, block: (ReceiverSession) -> List<SessionOutput>) {
        // This does nothing before the WiFi phase. ControlListening is consumed here,
        // PhoneConnected updates state and is forwarded, Ended becomes finish with a Wired reason,
        // and every other output is forwarded wrapped.
        val w = wired ?: return
        for (step in block(w)) {
            if (ended) return
            when (step) {
                is SessionEvent.ControlListening -> onWifiControlListening(step.port, nowMillis, out)
                is SessionEvent.PhoneConnected -> {
                    phoneOnWifi = true
                    joinDeadline = null
                    out.common(step)
                }
                is SessionEvent.Ended -> finish(WirelessEndReason.Wired(step.reason), nowMillis, out)
                else -> out.common(step)
            }
        }
    }

    /**
     * finish can be called more than once, but only the first call acts. ended is set first, so
     * any re-entrant call returns at once. The wired session's outputs are forwarded except its
     * own Ended, and the closes emit actions only for endpoints not yet CLOSED. Ended is always
     * the last output.
     */
    private fun finish(reason: WirelessEndReason, nowMillis: Long, out: Out) {
        if (ended) return
        ended = true

        // 停掉 WiFi 阶段；它自己的结束事件不转发，结束原因以这里为准
        wired?.let { w ->
            if (!w.isEnded) quietly { w.stop(nowMillis) }
                .forEach { if (it !is SessionEvent.Ended) out.common(it) }
        }

        // 关闭顺序固定：认证子通道 → 控制通道 → 拨手机 → WiFi 网络
        for (ep in listOf(authConn, authListener, control, controlListener, dialEndpoint, network)) close(ep, out)
        // Clears any key not yet handed to a ReceiverSession, and drops queued requests so nothing
        // can answer them later.
        wipeKey()
        pendingAuthRequests.clear()
        pendingDataChannel = null

        reconnectDeadline = null
        authAcceptDeadline = null
        authDeadline = null
        networkDeadline = null
        joinDeadline = null
        // After this output every public call returns an empty list.
        out.add(WirelessEvent.Ended(reason))
    }

    /** 结束路径上出错就当没有输出 */
    private inline fun quietly(block: () -> List<SessionOutput>): List<SessionOutput> =
        try { block() } catch (e: Exception) { emptyList() }

    /** 一次事件处理：出错就结束会话 */
    private inline fun session(nowMillis: Long, block: Out.() -> Unit): List<WirelessOutput> {
        if (ended) return emptyList()
        val out = Out()
        try { out.block() }
        catch (e: MalformedMessageException) {
            finish(WirelessEndReason.Failed(activeStep, "数据格式不对：${e.message}"), nowMillis, out)
        } catch (e: Exception) {
            finish(WirelessEndReason.InternalError("${activeStep.label}：${describe(e)}"), nowMillis, out)
        }
        return out.list
    }

    private inline fun <T> call(step: WirelessStep, block: () -> T): T {
        activeStep = step
        return block()
    }

    /**
     * Example: a deadline of 5000 is due at now 5000; a null deadline is never due; after ended,
     * nothing is due.
     */
    private fun due(deadline: Long?, nowMillis: Long) = !ended && deadline != null && nowMillis >= deadline

    /**
     * Registering here is what makes later events for this id stay inside this class instead of
     * going to the wired session.
     */
    private fun newEndpoint(channel: WirelessChannel, listener: Boolean): Endpoint =
        Endpoint(ids.next(), channel, listener).also { endpoints[it.id] = it }

    // 侦听端点和它接进来的连接端点成对建
    private fun listenRfcomm(channel: WirelessChannel, uuid: UUID, needChannelNumber: Boolean, out: Out): Endpoint {
        // The listener and its accept endpoint get separate ids. The action carries both, so the
        // platform reports the accepted connection under the accept id.
        val listener = newEndpoint(channel, listener = true)
        val accept = newEndpoint(channel, listener = false)
        listener.accept = accept
        out.add(WirelessAction.ListenRfcomm(listener.id, channel, uuid, accept.id, needChannelNumber))
        return listener
    }

    /**
     * Writes to null, OPENING or CLOSED endpoints are dropped without error.
     */
    private fun write(ep: Endpoint?, bytes: ByteArray, out: Out) {
        if (ep == null || ep.state != State.OPEN) return
        out.add(WirelessAction.RfcommWrite(ep.id, bytes))
    }

    /**
     * Closing an endpoint twice emits only one close action. The WiFi network endpoint is stopped,
     * and every other endpoint gets an RFCOMM close.
     */
    private fun close(ep: Endpoint?, out: Out) {
        if (ep == null || ep.state == State.CLOSED) return
        ep.state = State.CLOSED
        out.add(if (ep.channel == WirelessChannel.WIFI_NETWORK) WirelessAction.StopWifiNetwork(ep.id) else WirelessAction.RfcommClose(ep.id))
    }

    private fun diag(layer: SessionLayer, message: String, out: Out) {
        out.common(SessionEvent.Diagnostic(layer, message))
    }

    /** 会话密钥交给 [ReceiverSession] 后立刻擦掉本地副本 */
    private fun wipeKey() {
        sessionKey?.fill(0)
        sessionKey = null
    }

    /**
     * OPENING until the platform confirms; CLOSED is final, and every handler ignores or drops
     * events for it.
     */
    private enum class State { OPENING, OPEN, CLOSED }

    /** 一条连接、侦听或网络在本地的镜像状态 */
    private class Endpoint(val id: Int, val channel: WirelessChannel, val listener: Boolean) {
        /**
         * A new endpoint starts as OPENING and changes only through the handlers and close.
         */
        var state = State.OPENING
        /**
         * Set only on listeners, from onListening.
         */
        var port = 0
        /**
         * Set only on listeners, from listenRfcomm, and points to the paired endpoint that
         * receives the accepted connection.
         */
        var accept: Endpoint? = null
    }

    /** 回连目标手机：地址 + 标签（手机名的 UTF-8 字节，请求认证子通道时带上） */
    private class ReconnectTarget(val address: String, val messageTag: ByteArray)

    /** 一次事件处理攒下的输出 */
    private class Out {
        /**
         * Collects every output of one call in order; the handler returns this list.
         */
        val list = ArrayList<WirelessOutput>(4)
        fun add(output: WirelessOutput) {
            list.add(output)
        }

        /** 把 [SessionOutput] 包成无线输出 */
        fun common(output: SessionOutput) {
            list.add(WirelessOutput.Common(output))
        }
    }

    companion object {
        /** 请求认证子通道后这么快被拒，就判回连失败，不再等手机上确认 */
        const val QUICK_DECLINE_MILLIS = 3_000L

        /**
         * Example: an IOException with message "x" becomes "IOException：x"; without a message, it
         * is just "IOException".
         */
        fun describe(e: Throwable): String = "${e.javaClass.simpleName}${e.message?.let { "：$it" } ?: ""}"
    }
}
