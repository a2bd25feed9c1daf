/*
 * Adapts a WirelessReceiverSession to SessionLogic so the socket runner can drive it. Each
 * callback forwards to the session and passes the session's outputs through route. Outputs collect
 * in a shared backlog, and drain does three things in order: it hands the leading platform outputs
 * to the platform callback, returns the run of Common outputs that follows to the runner, and, if
 * platform outputs remain, schedules another drain through submit. A drain that needs to schedule
 * must only happen after attach, otherwise submit throws.
 */
package io.github.zalroza.openhc.core.session

import io.github.zalroza.openhc.core.dmsdp.audio.CarAudioFocus
import io.github.zalroza.openhc.core.hisight.HiSightInput
import java.util.ArrayDeque

/**
 * 把无线会话接到收发循环上。
 *
 * 会话的输出按顺序分发：队首的非 [WirelessOutput.Common] 输出直接交给 [platform]，
 * 随后连续的 Common 输出交回收发循环；其后若还有平台输出，就借 [submit] 排一次后续处理，
 * 以保持两类输出之间的先后顺序。
 */
internal class WirelessRunnerBridge(
    private val session: WirelessReceiverSession,
    private val begin: (Long) -> List<WirelessOutput> = session::start,
    private val platform: (WirelessOutput) -> Unit,
) : SessionLogic {
    // 调用 attach 之前提交会报错
    private var submit: ((Long) -> List<SessionOutput>) -> Unit =
        { error("先调用 attach") }

    /**
     * Holds outputs in arrival order across calls until they are handed out.
     */
    private val backlog = ArrayDeque<WirelessOutput>()
    /**
     * This is true from the moment a deferred drain is submitted until it runs. While it is true,
     * new outputs are queued behind the pending ones and cannot jump ahead of them.
     */
    private var drainScheduled = false

    /** 把后续处理提交给 [runner]。 */
    fun attach(runner: SocketRunner) {
        submit = runner::submit
    }

    /** 直接指定提交函数。 */
    internal fun attach(submit: ((Long) -> List<SessionOutput>) -> Unit) {
        this.submit = submit
    }

    override val nextTickAtMillis: Long? get() = session.nextTickAtMillis

    /**
     * The session ending is not enough: queued or scheduled outputs must still be delivered before
     * the runner treats the logic as finished.
     */
    override val isEnded: Boolean get() = session.isEnded && backlog.isEmpty() && !drainScheduled

    /**
     * begin defaults to session::start but can be replaced through the constructor.
     */
    override fun start(nowMillis: Long): List<SessionOutput> = route(begin(nowMillis))

    override fun onListening(connId: Int, port: Int, nowMillis: Long): List<SessionOutput> =
        route(session.onListening(connId, port, nowMillis))

    override fun onAccepted(
        connId: Int,
        remoteHost: String,
        nowMillis: Long,
    ): List<SessionOutput> =
        route(session.onAccepted(connId, remoteHost, nowMillis))

    override fun onConnected(connId: Int, nowMillis: Long): List<SessionOutput> =
        route(session.onConnected(connId, nowMillis))

    override fun onData(
        connId: Int,
        data: ByteArray,
        offset: Int,
        length: Int,
        nowMillis: Long,
    ): List<SessionOutput> = route(session.onData(connId, data, offset, length, nowMillis))

    override fun onDatagram(
        connId: Int,
        data: ByteArray,
        offset: Int,
        length: Int,
        nowMillis: Long,
    ): List<SessionOutput> = route(session.onDatagram(connId, data, offset, length, nowMillis))

    override fun onClosed(connId: Int, nowMillis: Long): List<SessionOutput> =
        route(session.onClosed(connId, nowMillis))

    override fun onIoError(connId: Int, message: String, nowMillis: Long): List<SessionOutput> =
        route(session.onIoError(connId, message, nowMillis))

    override fun onTick(nowMillis: Long): List<SessionOutput> = route(session.onTick(nowMillis))

    override fun stop(nowMillis: Long): List<SessionOutput> = route(session.stop(nowMillis))

    fun onWifiNetworkReady(
        connId: Int,
        network: WifiNetwork,
        nowMillis: Long,
    ): List<SessionOutput> = route(session.onWifiNetworkReady(connId, network, nowMillis))

    /** 把输入转发给会话。 */
    fun sendInput(input: HiSightInput): List<SessionOutput> = route(session.sendInput(input))

    /** 把音频焦点变化转发给会话。 */
    fun sendAudioFocus(change: CarAudioFocus): List<SessionOutput> =
        route(session.sendAudioFocus(change))

    private fun route(outputs: List<WirelessOutput>): List<SessionOutput> {
        backlog.addAll(outputs)
        // While a drain is pending, route only appends to the backlog and returns nothing; the
        // scheduled drain delivers these outputs in order.
        if (drainScheduled) return emptyList()
        return drain()
    }

    /**
     * For example, with a backlog of [P1, C1, C2, P2, C3], P1 goes to the platform and [C1, C2] is
     * returned, and a drain is scheduled. That later drain sends P2 to the platform and returns
     * [C3].
     */
    private fun drain(): List<SessionOutput> {
        // 先把队首的平台输出交出去
        while (true) when (val head = backlog.peekFirst() ?: return emptyList()) {
            is WirelessOutput.Common -> break
            else -> {
                backlog.removeFirst()
                platform(head)
            }
        }

        val commons = ArrayList<SessionOutput>()
        // An empty backlog makes peekFirst return null, which falls into the else branch; no drain
        // is scheduled and the collected commons are returned.
        while (true) when (val head = backlog.peekFirst()) {
            is WirelessOutput.Common -> {
                backlog.removeFirst()
                commons.add(head.output)
            }
            else -> {
                // 后面还有平台输出：等这批交出后再接着处理
                if (backlog.isNotEmpty()) {
                    drainScheduled = true
                    // The scheduled lambda ignores the time argument. The list it returns reaches
                    // the runner only after the current batch, which keeps the two kinds of output
                    // in order.
                    submit { _ ->
                        drainScheduled = false
                        drain()
                    }
                }
                return commons
            }
        }
    }

    override fun toString(): String = "WirelessRunnerBridge($session, 待交出 ${backlog.size})"
}
