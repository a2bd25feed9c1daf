/*
 * Carries out the actions chosen by ReconnectBeaconMachine. Each public call, timer tick or
 * callback asks the machine for a list of actions, and run executes them in order against the BLE
 * beacon, the optional GATT server, a handler timer and the status callback. Beacon and GATT
 * callbacks are re-posted to the handler and only reach the machine if they come from the instance
 * currently held, so replaced or closed instances are ignored. The machine, beacon and gatt fields
 * are shared between the public methods and those handler-posted callbacks.
 */
package io.github.zalroza.openhc.wireless

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.os.Handler
import io.github.zalroza.openhc.core.common.identity.HostIdentity
import io.github.zalroza.openhc.core.nearby.BleAdvertisement
import io.github.zalroza.openhc.platform.bluetooth.BeaconGattServer
import io.github.zalroza.openhc.platform.bluetooth.BleBeacon

/**
 * The reconnect advertisement and, optionally, the GATT announcement service.
 *
 * The machine only says *what*; this executes its actions.
 */
internal class ReconnectBeacon(
    context: Context,
    private val adapter: BluetoothAdapter,
    private val host: HostIdentity,
    private val options: Options,
    private val sequence: () -> Int,
    private val handler: Handler,
    private val onStatus: (BeaconStatus) -> Unit,
    private val log: (String) -> Unit,
) {
    /** Only the application context is kept, if there is one. */
    private val app = context.applicationContext ?: context

    class Options(
        val gatt: Boolean,
        val republishMillis: Long,
        /** Whether the advertisement declares a random address. */
        val declareRandomAddress: Boolean,
    )

    /**
     * The sequence supplier goes to the machine, which hands a number back in each
     * StartAdvertising action.
     */
    private val machine =
        ReconnectBeaconMachine(
            ReconnectBeaconMachine.Config(options.gatt, options.republishMillis),
            sequence,
        )

    /**
     * Live handles, null when not running; callbacks compare against these by identity to tell the
     * current object from a replaced one.
     */
    private var beacon: BleBeacon? = null
    private var gatt: BeaconGattServer? = null

    /**
     * A single Runnable instance, so StartTimer and CancelTimer can remove it by identity; firing
     * asks the machine what to do next.
     */
    private val timer =
        Runnable { run(machine.onTimer()) }

    /**
     * True only when the machine reports clean and neither handle is left open.
     */
    val isClean: Boolean
        get() = machine.isClean && beacon == null && gatt == null

    fun onListenerReady() = run(machine.onListenerReady())

    /** Re-advertises right away, if the machine has anything to do. */
    fun republishNow(reason: String) {
        val actions = machine.republishNow()
        // An empty action list means there is nothing to republish, so nothing is logged.
        if (actions.isEmpty()) return
        log("马上重新发布：$reason")
        run(actions)
    }

    /** Stops the beacon; does nothing once it is already stopped. */
    fun stop(reason: String) {
        // This guard makes a second stop a no-op, without logging.
        if (machine.isStopped) return
        log("停广播：$reason")
        run(machine.stop())
    }

    /**
     * Executes the machine's actions strictly in list order.
     */
    private fun run(actions: List<ReconnectBeaconMachine.Action>) = actions.forEach(::execute)

    private fun execute(action: ReconnectBeaconMachine.Action) {
        when (action) {
            ReconnectBeaconMachine.Action.OpenGatt -> openGatt()
            ReconnectBeaconMachine.Action.CloseGatt -> {
                gatt?.close()
                // Clearing the field makes any late callback from the closed server fail the
                // identity check in post.
                gatt = null
            }
            is ReconnectBeaconMachine.Action.StartAdvertising -> startAdvertising(action.sequence)
            ReconnectBeaconMachine.Action.StopAdvertising -> {
                beacon?.stop()
                // As with gatt, clearing the field makes late callbacks from the stopped beacon
                // fail the check in postBeacon.
                beacon = null
            }
            is ReconnectBeaconMachine.Action.StartTimer -> {
                // Removing first keeps at most one pending timer, so a new StartTimer replaces the
                // earlier deadline rather than adding a second one.
                handler.removeCallbacks(timer)
                handler.postDelayed(timer, action.delayMillis)
            }
            ReconnectBeaconMachine.Action.CancelTimer -> handler.removeCallbacks(timer)
            is ReconnectBeaconMachine.Action.Status -> onStatus(action.status)
        }
    }

    private fun openGatt() {
        // The handle is set only once the constructor returns; until then a
        // callback finds it null and is dropped.
        val owner = arrayOfNulls<BeaconGattServer>(1)
        val events =
            object : BeaconGattServer.Events {
                override fun onReady() = post(owner) { run(machine.onGattReady()) }
                override fun onFailed(message: String) =
                    post(owner) {
                        log("GATT 服务开不了（$message），只发广播")
                        // The field is dropped before the machine is told, so isClean can become
                        // true and later callbacks from this server are ignored.
                        gatt = null
                        run(machine.onGattFailed())
                    }
                override fun onClientConnected(address: String) =
                    post(owner) { run(machine.onGattClientConnected()) }
            }
        val server = BeaconGattServer(app, events, log)
        owner[0] = server
        // Assigning gatt before open() lets post recognise this server as current.
        gatt = server
        server.open()
    }

    private fun startAdvertising(seq: Int) {
        // The payload is built anew for each start from the host identity and the machine's
        // sequence number; its size is only logged.
        val payload =
            BleAdvertisement.payload(
                host,
                seq,
                BleAdvertisement.Options(options.declareRandomAddress),
            )
        // The same one-slot holder as in openGatt lets callbacks find the beacon they belong to.
        val owner = arrayOfNulls<BleBeacon>(1)
        val events =
            object : BleBeacon.Events {
                override fun onStarted() =
                    postBeacon(owner) {
                        log(
                            "广播已开始：序列号 $seq，载荷 ${payload.size} 字节" +
                                if (options.declareRandomAddress) "（声明随机地址）" else "",
                        )
                        run(machine.onAdvertisingStarted())
                    }
                override fun onFailed(message: String, permanent: Boolean) =
                    postBeacon(owner) {
                        log("广播没发出去：$message" + if (permanent) "（这台车机发不了）" else "")
                        // The failed beacon is forgotten, so a later StartAdvertising creates a
                        // fresh one and this beacon's callbacks are ignored.
                        beacon = null
                        run(machine.onAdvertisingFailed(message, permanent))
                    }
            }
        val beacon = BleBeacon(adapter, BleAdvertisement.SERVICE_DATA_UUID, payload, events)
        owner[0] = beacon
        this.beacon = beacon
        // start() is called last, after the field is set, so that callbacks match this beacon as
        // current.
        beacon.start()
    }

    /** A superseded server must not advance the machine or speak. */
    private fun post(owner: Array<BeaconGattServer?>, block: () -> Unit) {
        handler.post {
            val server = owner[0]
            // The check runs when the block executes on the handler, not when the event arrives:
            // if gatt was closed or replaced in between, the event is dropped.
            if (server != null && server === gatt) block()
        }
    }

    /**
     * This applies the same rule as post to advertising callbacks, comparing the callback's owner
     * against beacon.
     */
    private fun postBeacon(owner: Array<BleBeacon?>, block: () -> Unit) {
        handler.post {
            val current = owner[0]
            if (current != null && current === beacon) block()
        }
    }
}
