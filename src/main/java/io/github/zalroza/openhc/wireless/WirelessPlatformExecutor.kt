/*
 * Executes wireless actions from the session layer against injected platform factories for
 * Bluetooth RFCOMM, a local Wi-Fi hotspot or a Wi-Fi Direct group, and routes their callbacks back
 * to WirelessResults keyed by action id. execute dispatches each output. Listen, dial and the
 * network starters create a handle, register it under the lock in listeners, connections or
 * hotspots, and start it only if closeAll has not run. Every callback first checks that its id is
 * still registered, so once closeRfcomm, stopHotspot or closeAll removes an entry, later callbacks
 * for it are dropped. readyHotspot and readyDirect keep the last ready network for the
 * ConnectionInfoSent log lines.
 */
package io.github.zalroza.openhc.wireless

import io.github.zalroza.openhc.core.nearby.WifiMode
import io.github.zalroza.openhc.core.session.WifiNetwork
import io.github.zalroza.openhc.core.session.WirelessAction
import io.github.zalroza.openhc.core.session.WirelessChannel
import io.github.zalroza.openhc.core.session.WirelessEvent
import io.github.zalroza.openhc.core.session.WirelessOutput
import io.github.zalroza.openhc.platform.bluetooth.RfcommChannel
import io.github.zalroza.openhc.platform.bluetooth.RfcommClient
import io.github.zalroza.openhc.platform.bluetooth.RfcommEndpoint
import io.github.zalroza.openhc.platform.bluetooth.RfcommEvents
import io.github.zalroza.openhc.platform.wifi.DirectGroup
import io.github.zalroza.openhc.platform.wifi.DirectGroupEvents
import io.github.zalroza.openhc.platform.wifi.DirectMacSource
import io.github.zalroza.openhc.platform.wifi.HotspotMacSource
import io.github.zalroza.openhc.platform.wifi.LocalHotspot
import io.github.zalroza.openhc.platform.wifi.LocalHotspotEvents
import io.github.zalroza.openhc.platform.wifi.LocalHotspotHandle
import io.github.zalroza.openhc.platform.wifi.MacText
import java.util.UUID

/**
 * 无线连接动作的执行者：持有蓝牙端点和热点 / 直连组句柄，把回调交回 [WirelessResults]。
 *
 * @param openRfcomm 开蓝牙通道监听（控制通道 [WirelessChannel.BLUETOOTH_CONTROL] 和认证通道共用）。
 * @param dialRfcomm 车机主动去连手机，返回那支连接的端点。
 * @param onEvent 把 [WirelessEvent] 交出去。
 * @param log 把真实情况写进日志——做了什么、等什么、在哪里等不到。
 */
class WirelessPlatformExecutor(
    private val openRfcomm: (serviceName: String, uuid: UUID, callbacks: RfcommEvents) -> RfcommEndpoint,
    private val dialRfcomm: (address: String, uuid: UUID, channelNumber: Int?, callbacks: RfcommClient.Events) -> RfcommEndpoint,
    private val startHotspot: (callbacks: LocalHotspotEvents) -> LocalHotspotHandle,
    /** 直连组入参。null 时 `WirelessAction.StartWifiNetwork` 走本地热点 [startHotspot]。 */
    private val startDirect: ((DirectGroupEvents) -> LocalHotspotHandle)? = null,
    private val results: WirelessResults,
    private val onEvent: (WirelessEvent) -> Unit,
    private val log: (String) -> Unit,
) {
    /**
     * Guards the three maps and the closed flag, and is held only while they are read or changed;
     * platform calls, logging and results callbacks all run outside it.
     */
    private val lock = Any()
    /**
     * Keyed by ListenRfcomm id; presence gates the listen-side callbacks onListening and
     * onListenFailed.
     */
    private val listeners = HashMap<Int, RfcommEndpoint>()
    /**
     * Keyed by acceptId for listened endpoints and by ConnectRfcomm id for dialed ones; write and
     * closeRfcomm look endpoints up here, and ifConnected gates data, close and error callbacks.
     */
    private val connections = HashMap<Int, RfcommEndpoint>()   // 已连上的控制键 + 认证共用这里
    /**
     * Holds both local hotspot and direct group handles, since both factories return
     * LocalHotspotHandle; keyed by StartWifiNetwork id.
     */
    private val hotspots = HashMap<Int, LocalHotspotHandle>()
    /**
     * Set only by closeAll and never reset, so after it no listen, dial or network start stays
     * registered.
     */
    private var closed = false

    // 最近一次就绪的热点：连接串发出后，日志里写它的频率和频率来源。
    @Volatile private var readyHotspot: LocalHotspot? = null
    /** 直连组的就绪回报——连接串发出后，日志从这里取频率和来源。 */
    @Volatile private var readyDirect: DirectGroup? = null

    /** 按输出类型分发到蓝牙、热点或直连组；事件记完日志后交给 [onEvent]。 */
    fun execute(output: WirelessOutput) {
        when (output) {
            is WirelessAction.ListenRfcomm -> listen(output)
            is WirelessAction.ConnectRfcomm -> dial(output)
            is WirelessAction.RfcommWrite -> write(output)
            is WirelessAction.RfcommClose -> closeRfcomm(output.id)
            // 有直连组入参就建直连组，否则开本地热点。
            is WirelessAction.StartWifiNetwork -> {
                val direct = startDirect
                if (direct != null) startDirectGroup(output.id, direct) else startLocalHotspot(output.id)
            }
            is WirelessAction.StopWifiNetwork -> stopHotspot(output.id)
            is WirelessEvent -> {
                // channel 为 null 是直连格式的连接串，否则是热点格式。
                when {
                    // A ConnectionInfoSent with a null channel takes this branch, and any other
                    // one takes the next; other WirelessEvent types are not logged. If no group is
                    // ready yet, the frequency shows as "?".
                    output is WirelessEvent.ConnectionInfoSent && output.channel == null -> log(
                        "连接串已发给手机（端口 ${output.port}，直连格式），" +
                            "等手机加入直连组（以手机连上 TCP 端口为准）" +
                            "（手机报的 MAC ${MacText.mask(output.phoneMac)}；" +
                            "组在 ${readyDirect?.frequencyMhz ?: "?"} MHz，${readyDirect?.frequencySource ?: "来源未知"}）",
                    )
                    output is WirelessEvent.ConnectionInfoSent -> {
                        log(
                            "连接串已发给手机（端口 ${output.port}），" +
                                "等手机连上车机热点（以手机连上 TCP 端口为准，热点看不到终端列表）" +
                                "（手机报的 MAC ${MacText.mask(output.phoneMac)}）",
                        )
                        log(
                            "连接串端口后一段填信道号 ${output.channel}：" +
                                "按报给手机的频率 ${readyHotspot?.frequencyMhz ?: "?"} MHz " +
                                "换算，频率来源：${readyHotspot?.frequencySource?.label ?: "未知"}",
                        )
                    }
                }
                // Reached for every WirelessEvent, whichever logging branch ran.
                onEvent(output)
            }
            // TCP 输出不归这里处理：记一笔，不抛异常。
            is WirelessOutput.Common -> log("平台回调收到了 TCP 输出，忽略：$output")
        }
    }

    /** 关掉所有蓝牙端点和热点；之后再登记的会被立即关掉。 */
    fun closeAll() {
        // Snapshot and clear under the lock, then close outside it so endpoint and hotspot
        // callbacks never run while the lock is held.
        val (endpoints, handles) = synchronized(lock) {
            // Set before the snapshot, so a listen, dial or network start that registers
            // afterwards sees closed, skips registering and closes its own handle.
            closed = true
            // A listened endpoint sits in both maps; for example, ListenRfcomm with id 1 and
            // acceptId 2 gives two entries but one endpoint, which distinct closes once.
            val endpoints = (listeners.values + connections.values).distinct()
            val handles = hotspots.values.toList()
            // Emptying the maps also makes every pending callback's if* check fail, so nothing
            // reaches results after this point.
            listeners.clear(); connections.clear(); hotspots.clear()
            endpoints to handles
        }
        if (endpoints.isNotEmpty() || handles.isNotEmpty())
            log("兜底关闭：${endpoints.size} 个蓝牙监听或连接、${handles.size} 个热点")
        // The snapshot does not record each endpoint's role, so every one gets both closeListener
        // and closeConnection.
        endpoints.forEach {
            it.closeListener()
            it.closeConnection()
        }
        handles.forEach { it.stop() }
    }

    private fun listen(action: WirelessAction.ListenRfcomm) {
        val label = action.channel.label
        // The endpoint is created but not started; start runs only after registration, so its
        // first callbacks find their ids registered.
        val endpoint = openRfcomm(
            if (action.channel == WirelessChannel.BLUETOOTH_CONTROL) CONTROL_SERVICE_NAME
            else AUTH_SERVICE_NAME,
            action.uuid,
            object : RfcommEvents {
                // Listener events check action.id while accepted-connection events check acceptId,
                // so closing either id silences only its own side.
                override fun onListening(channel: Int) { ifListening(action.id) {
                    // 超出合法范围的通道号一律记为 0（读不到）。
                    val channel = if (channel in RFCOMM_CHANNELS) channel else 0
                    log("$label：监听已开（UUID ${action.uuid}，通道号 ${if (channel == 0) "读不到" else channel}）")
                    // This is only logged here; the 0 still reaches results unchanged.
                    if (channel == 0 && action.needChannelNumber)
                        log("$label：拿不到通道号，手机连不上这个子通道，会话会结束")
                    results.onListening(action.id, channel)
                } }
                override fun onListenFailed(message: String) { ifListening(action.id) {
                    log("$label：$message")
                    results.onIoError(action.id, message)
                } }
                override fun onAccepted(remoteAddress: String) { ifConnected(action.acceptId) {
                    log("$label：手机连上了（${MacText.mask(remoteAddress)}）")
                    results.onAccepted(action.acceptId, remoteAddress)
                } }
                override fun onData(data: ByteArray) { ifConnected(action.acceptId) {
                    results.onData(action.acceptId, data)
                } }
                override fun onClosed() { ifConnected(action.acceptId) {
                    log("$label：手机关闭了连接")
                    results.onClosed(action.acceptId)
                } }
                override fun onConnectionError(message: String) { ifConnected(action.acceptId) {
                    log("$label：$message")
                    results.onIoError(action.acceptId, message)
                } }
            },
        )
        // When closed is already set, the endpoint is not registered, so none of its callbacks
        // pass the if* checks before it is closed below.
        synchronized(lock) {
            if (!closed) {
                // 监听和它接进来的连接是同一个端点，分别按两个 id 登记。
                listeners[action.id] = endpoint
                connections[action.acceptId] = endpoint
            }
        }
        // closeAll 可能恰好落在 open 和 register 之间——它扫不到就不会关这一支，
        // 没有这次补刀它就是泄漏的。等于 ConnectRfcomm 那边已经有的同一道门。
        if (isClosed) { endpoint.closeListener(); endpoint.closeConnection(); return }
        endpoint.start()
    }

    /**
     * 车机主动去连手机：端点按 action.id 登记到 [connections]，之后的 write/close 经同一个 id 够得着。
     */
    private fun dial(action: WirelessAction.ConnectRfcomm) {
        val label = action.channel.label
        // With no channel number, a null channel is passed to dialRfcomm and the log names the
        // UUID for an SDP lookup.
        val place = action.rfcommChannel?.let { "通道 $it" } ?: "按 SDP 查 ${action.uuid}"
        log("$label：车机去连手机（${MacText.mask(action.address)}，$place）")
        val endpoint = dialRfcomm(
            action.address, action.uuid, action.rfcommChannel,
            object : RfcommClient.Events {
                // Every dial callback is gated on the same action.id; a failed connect is reported
                // to results as an IO error.
                override fun onConnected() { ifConnected(action.id) {
                    log("$label：连上手机了")
                    results.onConnected(action.id)
                } }
                override fun onConnectFailed(message: String) { ifConnected(action.id) {
                    log("$label：$message")
                    results.onIoError(action.id, message)
                } }
                override fun onData(data: ByteArray) { ifConnected(action.id) {
                    results.onData(action.id, data)
                } }
                override fun onClosed() { ifConnected(action.id) {
                    log("$label：手机关闭了连接")
                    results.onClosed(action.id)
                } }
                override fun onConnectionError(message: String) { ifConnected(action.id) {
                    log("$label：$message")
                    results.onIoError(action.id, message)
                } }
                // Notes are logged only and never forwarded to results.
                override fun onNote(message: String) { ifConnected(action.id) { log("$label：$message") } }
            },
        )
        synchronized(lock) { if (!closed) connections[action.id] = endpoint }
        // A dialed endpoint has no listener, so only the connection side is closed.
        if (isClosed) { endpoint.closeConnection(); return }
        endpoint.start()
    }

    private fun write(action: WirelessAction.RfcommWrite) {
        // Only the lookup is locked; the write runs outside the lock.
        val endpoint = synchronized(lock) { connections[action.id] }
        if (endpoint == null) {
            // 写到已经不存在的连接：记一笔再丢弃，不悄悄吞掉。
            log("写到已经关闭或不存在的蓝牙连接 ${action.id}，丢弃 ${action.bytes.size} 字节")
            return
        }
        // The endpoint gets its own array, so later changes to action.bytes do not alter what is
        // written.
        val bytes = action.bytes.copyOf()
        endpoint.write(bytes)
    }

    private fun closeRfcomm(id: Int) {
        // Removes the id from both maps in one locked step. For a listen, closing action.id stops
        // the listener and closing acceptId stops the connection side of the same endpoint.
        val (listener, connection) = synchronized(lock) { listeners.remove(id) to connections.remove(id) }
        listener?.closeListener()
        connection?.closeConnection()
    }

    private fun startLocalHotspot(id: Int) {
        val handle = startHotspot(object : LocalHotspotEvents {
            // Gated on the StartWifiNetwork id; after stopHotspot or closeAll a late onReady does
            // nothing.
            override fun onReady(hotspot: LocalHotspot) { ifHotspot(id) {
                // 频率没核对过就留个记录，照发不拦。
                if (!hotspot.frequencySource.verified)
                    log("热点的频率是推测值（${hotspot.frequencySource.label}）：手机找不到网时先查这个")
                // 读不到真实 MAC 时只记日志，不抛异常；连接串照常用占位值。
                if (hotspot.bssidSource == HotspotMacSource.PLACEHOLDER)
                    log("读不到热点网卡的真实 MAC，连接串里的 BSSID 用占位值")
                // Stored before results is told, so a ConnectionInfoSent logged afterwards can
                // read this hotspot's frequency and source.
                readyHotspot = hotspot
                results.onWifiNetworkReady(id, WifiNetwork(
                    hotspot.localIp, hotspot.networkName, hotspot.bssid, hotspot.passphrase, hotspot.frequencyMhz,
                ))
            } }
            // Failure is passed to results as an IO error without a log line here.
            override fun onFailed(message: String) { ifHotspot(id) { results.onIoError(id, message) } }
            // Loss of the hotspot is logged and reported as a close, not as an error.
            override fun onLost(message: String) { ifHotspot(id) {
                log(message)
                results.onClosed(id)
            } }
        })
        // Same closeAll gate as listen and dial: an unregistered handle is stopped before it ever
        // starts.
        synchronized(lock) { if (!closed) hotspots[id] = handle }
        if (isClosed) { handle.stop(); return }
        log("开始开热点（手机已经认证通过）")
        handle.start()
    }

    /** 起车机的 Wi-Fi 直连组；就绪后记下组信息，网络按直连模式交给 [results]。 */
    private fun startDirectGroup(id: Int, factory: (DirectGroupEvents) -> LocalHotspotHandle) {
        val handle = factory(object : DirectGroupEvents {
            override fun onReady(group: DirectGroup) { ifHotspot(id) {
                // Unlike the hotspot path, this network is passed with WifiMode.DIRECT and carries
                // the group owner MAC in the BSSID position.
                if (group.macSource == DirectMacSource.PLACEHOLDER)
                    log("读不到直连网卡的真实 MAC，连接串里的组主 MAC 用占位值")
                readyDirect = group
                results.onWifiNetworkReady(id, WifiNetwork(
                    group.localIp, group.networkName, group.ownerMac, group.passphrase,
                    group.frequencyMhz, WifiMode.DIRECT,
                ))
            } }
            override fun onFailed(message: String) { ifHotspot(id) { results.onIoError(id, message) } }
            override fun onLost(message: String) { ifHotspot(id) { log(message); results.onClosed(id) } }
        })
        synchronized(lock) { if (!closed) hotspots[id] = handle }
        if (isClosed) { handle.stop(); return }
        log("开始建直连组（手机已经认证通过）")
        handle.start()
    }

    private fun stopHotspot(id: Int) {
        // An unknown or already-stopped id returns silently, with no log.
        val handle = synchronized(lock) { hotspots.remove(id) } ?: return
        // 有直连组入参时，这个 id 关的是直连组而不是热点。
        log(if (startDirect != null) "拆掉直连组" else "关掉热点")
        handle.stop()
    }

    // 回调来得再晚都一样：登记和它的事件是同一件事，关了就不再向外说话。
    private fun ifListening(id: Int, block: () -> Unit) { if (synchronized(lock) { id in listeners }) block() }
    /**
     * Only the membership test is locked; block runs after the lock is released.
     */
    private fun ifConnected(id: Int, block: () -> Unit) { if (synchronized(lock) { id in connections }) block() }
    private fun ifHotspot(id: Int, block: () -> Unit) { if (synchronized(lock) { id in hotspots }) block() }
    /**
     * Read under the lock so a closeAll on another thread is seen by listen, dial and the network
     * starters.
     */
    private val isClosed: Boolean get() = synchronized(lock) { closed }

    companion object {
        /** 蓝牙服务名：控制通道和认证通道。 */
        const val CONTROL_SERVICE_NAME = "OpenHC"
        const val AUTH_SERVICE_NAME = "OpenHC-Auth"

        /** RFCOMM 的合法通道号范围。 */
        private val RFCOMM_CHANNELS = RfcommChannel.MIN..RfcommChannel.MAX
    }
}
