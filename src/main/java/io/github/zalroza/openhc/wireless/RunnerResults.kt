/*
 * Turns each wireless IO callback into a task submitted to runner, and that task calls the
 * matching bridge method with the now value the runner passes in. runner must be assigned before
 * the first callback, because it is read at call time. bridge is read only when a submitted task
 * runs.
 */
package io.github.zalroza.openhc.wireless

import io.github.zalroza.openhc.core.session.SocketRunner
import io.github.zalroza.openhc.core.session.WifiNetwork
import io.github.zalroza.openhc.core.session.WirelessRunnerBridge

/**
 * 把无线 IO 事件交给 [SocketRunner]，再由 runner 转给 bridge。
 * 两个依赖在构造之后才注入，所以用 lateinit。
 */
internal class RunnerResults : WirelessResults {
    lateinit var runner: SocketRunner
    lateinit var bridge: WirelessRunnerBridge

    override fun onListening(id: Int, port: Int) =
        runner.submit { now -> bridge.onListening(id, port, now) }

    override fun onAccepted(id: Int, remote: String) =
        runner.submit { now -> bridge.onAccepted(id, remote, now) }

    override fun onConnected(id: Int) =
        runner.submit { now -> bridge.onConnected(id, now) }

    /**
     * The array reference is captured, not copied, with offset 0 and length data.size, so its
     * contents are read when the task runs.
     */
    override fun onData(id: Int, data: ByteArray) =
        runner.submit { now -> bridge.onData(id, data, 0, data.size, now) }

    override fun onClosed(id: Int) =
        runner.submit { now -> bridge.onClosed(id, now) }

    override fun onIoError(id: Int, message: String) =
        runner.submit { now -> bridge.onIoError(id, message, now) }

    override fun onWifiNetworkReady(id: Int, network: WifiNetwork) =
        runner.submit { now -> bridge.onWifiNetworkReady(id, network, now) }
}
