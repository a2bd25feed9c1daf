/*
 * Runs an Android GATT server that publishes the NearbyGatt service list and passes client reads,
 * writes, execute-writes and descriptor requests to one NearbyGattResponder, sending each reply
 * back with sendResponse. open creates the server, queues the declared services and adds them one
 * at a time. Each later add is triggered from the onServiceAdded callback, and a failed status is
 * retried up to MAX_ADD_RETRIES times; an empty queue fires Events.onReady. One lock guards the
 * queue, in-flight service, server handle, retry count and the started/closed flags, which caller
 * threads and system callback threads share. Failures go through fail, which closes the server
 * before reporting.
 */
package io.github.zalroza.openhc.platform.bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import io.github.zalroza.openhc.core.nearby.NearbyGatt
import io.github.zalroza.openhc.core.nearby.NearbyGatt.short
import io.github.zalroza.openhc.core.nearby.NearbyGattResponder
import io.github.zalroza.openhc.platform.wifi.MacText
import java.util.ArrayDeque
import java.util.UUID

/**
 * Nearby 的 Android GATT **服务端**——把 [NearbyGattResponder] 的逻辑接到真实 `BluetoothGattServer` 回调上。
 *
 * 生命周期：[open] → 逐个加服务（单个失败最多重试 [MAX_ADD_RETRIES] 次）→ [Events.onReady]；连接期间
 * [Events.onClientConnected] 送对端地址；[close] 拆掉服务端。**契约**：[open] 只能调一次，[close] 可重复。
 */
@SuppressLint("MissingPermission") // 蓝牙权限由调用方负责；缺权限时 open 捕获 SecurityException 并 fail
internal class BeaconGattServer(
    context: Context,
    private val events: Events,
    private val log: (String) -> Unit,
) {
    /** GATT 服务上线与接入连接的通知。 */
    interface Events {
        /** 服务加完、可接入。 */
        fun onReady()
        /** 对端连上了（[address] 为未掩码的原始地址）。 */
        fun onClientConnected(address: String)
        /** 启动 / 运行失败（已带说明）。 */
        fun onFailed(message: String)
    }

    /**
     * Falls back to the given context when applicationContext is null.
     */
    private val app = context.applicationContext ?: context
    /**
     * One responder serves every peer: each call passes the peer address, and the connection
     * callback tells it when a peer connects or disconnects.
     */
    private val responder = NearbyGattResponder()
    // 锁守下面整组可变状态：open/close 与系统回调线程都会读写它们。
    private val lock = Any()
    /**
     * Services not yet submitted, in declaration order. open fills it once, addNext drains it and
     * close clears it.
     */
    private val pending = ArrayDeque<NearbyGatt.Service>()
    /**
     * Service whose addService is in flight; a retry resubmits this one rather than the service
     * reported by the callback.
     */
    private var current: NearbyGatt.Service? = null
    private var server: BluetoothGattServer? = null
    /**
     * Reset to 0 whenever addNext takes a new service, so the retry budget is per service.
     */
    private var retries = 0
    /**
     * Set once by open and never cleared, so a second open always throws.
     */
    private var started = false
    /**
     * Set once by close or fail and never cleared; every callback checks it first and returns if
     * it is set.
     */
    private var closed = false

    /** 起服务端（只能调一次）。 */
    fun open() {
        synchronized(lock) {
            // Checked and set under the lock, so two concurrent open calls cannot both pass; the
            // second throws IllegalStateException.
            check(!started) { "open 只能调用一次" }
            started = true
        }
        // as? yields null instead of throwing if the system service is missing or has another
        // type.
        val manager = app.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        if (manager == null) { fail("没有蓝牙服务"); return }
        val opened = try {
            manager.openGattServer(app, callback)
        } catch (e: SecurityException) {
            fail("没有蓝牙权限（安卓 12 起要「附近的设备」权限）：${describe(e)}"); return
        } catch (e: RuntimeException) {
            fail("开不了 GATT 服务端：${describe(e)}"); return
        }
        if (opened == null) { fail("系统没有给 GATT 服务端（蓝牙没开？）"); return }
        // close may have run while openGattServer was in progress. In that case the new server is
        // not stored and is torn down at once. Otherwise the server and the queue are published
        // under the same lock, so addNext sees both.
        val stale = synchronized(lock) {
            if (closed) opened else {
                server = opened
                pending.addAll(NearbyGatt.SERVICES)
                null
            }
        }
        if (stale != null) { closeQuietly(stale); return }
        // Submits only the first service; the rest follow from onServiceAdded.
        addNext()
    }

    /** 拆掉服务端、清掉待加队列（可重复调）。拆掉的引用留到锁外再调系统 `close()`。 */
    fun close() {
        val toClose = synchronized(lock) {
            // A second call returns here, which makes close repeatable.
            if (closed) return
            closed = true
            pending.clear()
            current = null
            // Hands back the old server while nulling the field, so racing callbacks and respond
            // see no server.
            server.also { server = null }
        }
        if (toClose != null) closeQuietly(toClose)
    }

    /** 逐个加服务：下一个在 [onServiceAdded] 回来后再加（加完一个才能加下一个）。 */
    private fun addNext() {
        val srv: BluetoothGattServer
        val next: NearbyGatt.Service?
        synchronized(lock) {
            // A null server means close already ran, so neither onReady nor another add happens.
            srv = server ?: return
            next = pending.pollFirst()
            current = next
            retries = 0
        }
        if (next == null) {
            log("GATT：${NearbyGatt.SERVICES.size} 个服务都加好了")
            // close can run between the poll above and this point; onReady is skipped then.
            if (!isClosed()) events.onReady()
            return
        }
        add(srv, next)
    }

    /** 加一个服务；系统拒绝（返回 false / 抛异常）就 fail。 */
    private fun add(srv: BluetoothGattServer, spec: NearbyGatt.Service) {
        // A false return or a thrown exception fails at once with no retry. Retries apply only to
        // a non-success status delivered later to onServiceAdded.
        val added = try {
            srv.addService(build(spec))
        } catch (e: RuntimeException) {
            log("GATT：加服务 ${short(spec.uuid)} 出错：${describe(e)}")  // 下一行 fail 又报；这里留现场
            false
        }
        // fail tears down the whole server, not just this service.
        if (!added) fail("加服务 ${short(spec.uuid)} 失败")
    }

    /**
     * uuid is only a short label for logs. The service that is retried comes from current.
     */
    private fun onServiceAdded(status: Int, uuid: String) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            log("GATT：服务 $uuid 已加上")
            addNext()
            return
        }
        val r = synchronized(lock) {
            val cur = current
            val srv = server
            // With MAX_ADD_RETRIES = 2: the first failed status moves retries from 0 to 1, the
            // second from 1 to 2, and the third sees 2 >= 2 and fails. That gives three attempts
            // per service.
            if (cur == null || srv == null || retries >= MAX_ADD_RETRIES)
                null
            else { retries++; cur to srv }
        }
        if (r == null) {
            fail("加服务 $uuid 失败（状态 $status）")
        } else {
            log("GATT：加服务 $uuid 失败（状态 $status），重试")
            // Resubmits outside the lock; the next outcome comes back through onServiceAdded
            // again.
            add(r.second, r.first)
        }
    }

    /** 把声明建成平台服务对象（含每个可通知特征配的 client-config 描述符）。 */
    private fun build(spec: NearbyGatt.Service): BluetoothGattService {
        val service = BluetoothGattService(spec.uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        spec.characteristics.forEach { ch ->
            val permissions = (if (ch.readable) BluetoothGattCharacteristic.PERMISSION_READ else 0) or
                (if (ch.writable) BluetoothGattCharacteristic.PERMISSION_WRITE else 0)
            val gattChar = BluetoothGattCharacteristic(ch.uuid, ch.properties, permissions)
            // Adds a readable and writable client-config descriptor so a client can switch
            // notifications; onDescriptorWriteRequest handles those writes.
            if (ch.hasClientConfig) {
                gattChar.addDescriptor(
                    BluetoothGattDescriptor(
                        NearbyGatt.CLIENT_CONFIG,
                        BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE,
                    ),
                )
            }
            service.addCharacteristic(gattChar)
        }
        return service
    }

    private fun logReceived(peer: String, write: NearbyGattResponder.Write) {
        // A write whose data has not been taken in yet, such as a pending prepared segment, logs
        // nothing here.
        val received = write.received ?: return  // 只记收进了数据的写
        val c = write.characteristic
        val label = c?.let { short(it) } ?: "?"
        log("GATT：${MacText.mask(peer)} 写入 $label：${NearbyGattResponder.describe(received)}")
    }

    /**
     * 回应一次请求——系统拒收或抛异常只记日志，不 fail。
     */
    private fun respond(device: BluetoothDevice, requestId: Int, status: Int, offset: Int, value: ByteArray?) {
        // Reads the server under the lock but calls sendResponse outside it. After close, no
        // response is sent.
        val srv = synchronized(lock) { server } ?: return
        try {
            // A failed reply is only logged, so one bad request does not tear down the server.
            if (!srv.sendResponse(device, requestId, status, offset, value)) {
                log("GATT：回应请求 $requestId 失败")
            }
        } catch (e: RuntimeException) {
            log("GATT：回应请求 $requestId 出错：${describe(e)}")
        }
    }

    /** 报失败并自拆；只在此前尚未关闭时通知 [Events.onFailed]。 */
    private fun fail(message: String) {
        // Read before close() so that onFailed is skipped when the server was already closed.
        val alreadyClosed = isClosed()
        log("GATT：$message")
        close()
        if (!alreadyClosed) events.onFailed(message)
    }

    private fun isClosed(): Boolean = synchronized(lock) { closed }

    private companion object {
        /** 单个服务加失败时的最多重试次数。 */
        const val MAX_ADD_RETRIES = 2

        /** 尽力拆服务端，吞掉异常。 */
        fun closeQuietly(server: BluetoothGattServer) {
            // Each step has its own try, so a failing clearServices still lets close run.
            try {
                server.clearServices()
            } catch (e: RuntimeException) {
            }
            try {
                server.close()
            } catch (e: RuntimeException) {
            }
        }

        /** 尽力取对端地址，取不到为空串。 */
        fun addressOf(device: BluetoothDevice?): String {
            var address: String? = null
            if (device != null) {
                // A RuntimeException from reading the address is swallowed, like a null device.
                try {
                    address = device.address
                } catch (e: RuntimeException) {
                }
            }
            return address.orEmpty()
        }

        /** 一条异常的现场摘要（类型 + 消息），失败日志用。 */
        fun describe(e: Throwable): String {
            val m = e.message
            // Example: an IllegalStateException with message m gives the class name, a full-width
            // colon, then m. A null message gives just the class name.
            return "${e.javaClass.simpleName}${if (m == null) "" else "：$m"}"
        }
    }

    // 以下回调在系统线程上执行，先判 closed，忽略拆掉后迟到的回调。
    private val callback = object : BluetoothGattServerCallback() {
        override fun onServiceAdded(status: Int, service: BluetoothGattService?) {
            if (isClosed()) return
            // A null service is labelled "?".
            this@BeaconGattServer.onServiceAdded(status, service?.uuid?.let { short(it) } ?: "?")
        }

        override fun onConnectionStateChange(device: BluetoothDevice?, status: Int, newState: Int) {
            if (isClosed()) return
            val peer = addressOf(device)
            // Any state other than STATE_CONNECTED counts as a disconnect. status is only logged.
            // The unmasked address goes to the responder and to onClientConnected; logs show only
            // the masked form.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                responder.connected(peer)
                log("GATT：${MacText.mask(peer)} 连上了（状态 $status）")
                events.onClientConnected(peer)
            } else {
                responder.disconnected(peer)
                log("GATT：${MacText.mask(peer)} 断开（状态 $status，新状态 $newState）")
            }
        }

        override fun onMtuChanged(device: BluetoothDevice?, mtu: Int) {
            if (isClosed()) return
            // The negotiated MTU is logged but not passed to the responder.
            log("GATT：${MacText.mask(addressOf(device))} 协商 MTU $mtu")
        }

        override fun onCharacteristicReadRequest(
            device: BluetoothDevice?,
            requestId: Int,
            offset: Int,
            characteristic: BluetoothGattCharacteristic?,
        ) {
            // Without a device there is nothing to send a response to, so the request goes
            // unanswered.
            if (device == null || characteristic == null) return  // 源缺失：不回也无处可回
            if (isClosed()) return
            val peer = addressOf(device)
            // The responder picks status and value for this peer and offset; the same offset is
            // echoed in the response.
            val reply = responder.readCharacteristic(peer, characteristic.uuid, offset)
            log("GATT：${MacText.mask(peer)} 读 ${short(characteristic.uuid)}（偏移 $offset）→ 状态 ${reply.status}")
            respond(device, requestId, reply.status, offset, reply.value)
        }

        override fun onCharacteristicWriteRequest(
            device: BluetoothDevice?,
            requestId: Int,
            characteristic: BluetoothGattCharacteristic?,
            preparedWrite: Boolean,
            responseNeeded: Boolean,
            offset: Int,
            value: ByteArray?,
        ) {
            if (device == null || characteristic == null) return
            if (isClosed()) return
            val peer = addressOf(device)
            val write = responder.writeCharacteristic(peer, characteristic.uuid, preparedWrite, offset, value)
            // Logs only refused writes and prepared segments; data from a successful plain write
            // is logged by logReceived instead.
            if (write.reply.status != BluetoothGatt.GATT_SUCCESS || preparedWrite) {
                log(
                    "GATT：${MacText.mask(peer)} 写 ${short(characteristic.uuid)}" +
                        "（${if (preparedWrite) "分段，" else ""}偏移 $offset，${value?.size ?: 0} 字节）→ 状态 ${write.reply.status}",
                )
            }
            // A write without response gets no sendResponse, but its received data is still
            // logged.
            if (responseNeeded) respond(device, requestId, write.reply.status, offset, write.reply.value)
            logReceived(peer, write)
        }

        override fun onExecuteWrite(device: BluetoothDevice?, requestId: Int, execute: Boolean) {
            if (device == null) return
            if (isClosed()) return
            val peer = addressOf(device)
            // execute false cancels the queued segments; a response is always sent, with offset 0
            // and no value.
            val write = responder.executeWrite(peer, execute)
            if (!execute) log("GATT：${MacText.mask(peer)} 取消分段写")  // 写入成功由 logReceived 记
            respond(device, requestId, write.reply.status, 0, null)
            logReceived(peer, write)
        }

        override fun onDescriptorReadRequest(
            device: BluetoothDevice?,
            requestId: Int,
            offset: Int,
            descriptor: BluetoothGattDescriptor?,
        ) {
            if (device == null || descriptor == null) return
            if (isClosed()) return
            val peer = addressOf(device)
            val parent = descriptor.characteristic?.uuid
            // A descriptor not attached to a characteristic is refused with READ_NOT_PERMITTED
            // without asking the responder.
            val reply = if (parent == null) {
                NearbyGattResponder.Reply(BluetoothGatt.GATT_READ_NOT_PERMITTED, null)
            } else {
                responder.readDescriptor(peer, parent, descriptor.uuid, offset)
            }
            log("GATT：${MacText.mask(peer)} 读 ${parent?.let { short(it) }} 的 ${short(descriptor.uuid)} → 状态 ${reply.status}")
            respond(device, requestId, reply.status, offset, reply.value)
        }

        override fun onDescriptorWriteRequest(
            device: BluetoothDevice?,
            requestId: Int,
            descriptor: BluetoothGattDescriptor?,
            preparedWrite: Boolean,
            responseNeeded: Boolean,
            offset: Int,
            value: ByteArray?,
        ) {
            if (device == null || descriptor == null) return
            if (isClosed()) return
            val peer = addressOf(device)
            val parent = descriptor.characteristic?.uuid
            // Prepared writes to descriptors and detached descriptors are refused with
            // WRITE_NOT_PERMITTED.
            val reply = if (parent == null || preparedWrite) {
                NearbyGattResponder.Reply(BluetoothGatt.GATT_WRITE_NOT_PERMITTED, null)
            } else {
                responder.writeDescriptor(peer, parent, descriptor.uuid, offset, value)
            }
            // 客户端写 CCCD 就是它的「开/关通知」决定。
            val subscribed = parent != null && responder.notificationsEnabled(peer, parent)
            log(
                "GATT：${MacText.mask(peer)} 写 ${parent?.let { short(it) }} 的 ${short(descriptor.uuid)}" +
                    " → 状态 ${reply.status}，通知${if (subscribed) "开" else "关"}",
            )
            // As with characteristic writes, no response is sent when the client did not ask for
            // one.
            if (responseNeeded) respond(device, requestId, reply.status, offset, reply.value)
        }
    }
}
