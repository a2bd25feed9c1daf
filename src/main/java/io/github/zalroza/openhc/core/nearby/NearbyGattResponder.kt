/*
 * Tracks per-client ATT state for the nearby GATT service and turns each request into a status
 * plus optional bytes, without Android types. All client state lives in one map keyed by the
 * client string. `connected` adds an entry, `disconnected` drops it, and some reads and writes
 * also create an entry on demand. Prepared writes build up in the client's buffer until
 * `executeWrite` returns the whole content. CCCD writes are stored per characteristic and read
 * back by `readDescriptor` and `notificationsEnabled`.
 */
package io.github.zalroza.openhc.core.nearby

import java.io.ByteArrayOutputStream
import java.util.Locale
import java.util.UUID

/**
 * 示能层私藏的 nearby 服务端小状态机——**纯确定、零安卓**。
 *
 * 按客户端记下 nearby 服务上的 ATT 操作状态：
 *
 * - 特征**准备写入 / 执行写入**（prepared write queue）：按客户端缓存，execute 时整段吐出；
 * - **2902 CCCD 订通知**（经 [NearbyGatt.CLIENT_CONFIG]）：记下“谁订了哪个特征”，
 *   供 [notificationsEnabled] 查询；
 * - **传统兼容特征** [NearbyGatt.LEGACY_EXCHANGE] 的读：回 [NearbyGatt.LEGACY_BUSY] 静态忙闲表。
 *
 * 未知特征的读/写一律拒绝。
 *
 * “连接”= 任一 GATT 客户端正连着本端 GATT 服务器。
 *
 * 线程安全：所有入口以 `this` 串行化，回调线程随便调。
 */
public class NearbyGattResponder(
    private val maxPreparedBytes: Int = DEFAULT_MAX_PREPARED_BYTES,
) {

    /**
     * Entries are created lazily by `getOrPut` and removed only by `disconnected`, so
     * `connectedCount` also counts clients that only read or wrote.
     */
    private val clients = HashMap<String, Client>()

    /** 一次操作的回应：ATT status（[STATUS_SUCCESS] 等）+ 回给对端的值（可为 null）。 */
    public class Reply(public val status: Int, value: ByteArray?) {
        private val bytes: ByteArray? = value?.copyOf()
        /** 回给对端的值；内部一律防御复制。 */
        public val value: ByteArray? get() = bytes?.copyOf()
        override fun toString(): String = "Reply(状态 $status, ${bytes?.size ?: 0} 字节)"
    }

    /**
     * 写操作的完整含义：回应 + 写落点特征 + 真正落地的内容。
     * 内容用 [received] 取（取出即拷，与上游缓冲区无共享）。
     */
    public class Write(
        public val reply: Reply,
        public val characteristic: UUID?,
        received: ByteArray?,
    ) {
        private val data: ByteArray? = received?.copyOf()
        /** 真正落到特征上的内容（非准备写成功或执行准备写时给出，其余为 null）；防御复制，同 [Reply.value]。 */
        public val received: ByteArray? get() = data?.copyOf()
    }

    /** 连接=任一 GATT 客户端接入（不分传输层）。 */
    @Synchronized
    public fun connected(client: String) {
        // `getOrPut` keeps an existing entry, so a repeated connect does not wipe queued prepared
        // bytes or subscriptions.
        clients.getOrPut(client) { Client() }
    }

    /** 该客户端断链：丢光它的所有状态（未 execute 的 prepared、CCCD 订阅）。 */
    @Synchronized
    public fun disconnected(client: String) {
        clients.remove(client)
    }

    /** 当前已连的客户端数（观察日志/UI 用，不作判据）。 */
    @get:Synchronized
    public val connectedCount: Int
        get() = clients.size

    /**
     * 读特征。[offset] 为分块读的字节偏移（0=整读起点）；越界给 STATUS_INVALID_OFFSET。
     * 只认 [NearbyGatt.LEGACY_EXCHANGE]（静态忙闲表）；其余特征一律 STATUS_READ_NOT_PERMITTED。
     */
    @Synchronized
    public fun readCharacteristic(client: String, characteristic: UUID, offset: Int): Reply {
        if (characteristic != NearbyGatt.LEGACY_EXCHANGE) return Reply(STATUS_READ_NOT_PERMITTED, null)
        val body = NearbyGatt.LEGACY_BUSY
        // An offset equal to the body size is accepted and yields an empty value, so a chunked
        // read ends cleanly on its last boundary.
        if (offset < 0 || offset > body.size) return Reply(STATUS_INVALID_OFFSET, null)
        clients.getOrPut(client) { Client() }
        return Reply(STATUS_SUCCESS, body.copyOfRange(offset, body.size))
    }

    /**
     * 写特征。[prepared]=是否走准备写入队列（execute 前只缓存不落地）；非准备写要求
     * [offset] 为 0，非零给 STATUS_INVALID_OFFSET。
     * 非准备写成功时 [Write.received] 给出写入内容；准备写的内容由 [executeWrite] 整段给出——
     * 安卓 onExecuteWrite 只有 requestId 没有内容，调用方无需再维护一份副本。
     */
    @Synchronized
    public fun writeCharacteristic(
        client: String,
        characteristic: UUID,
        prepared: Boolean,
        offset: Int,
        value: ByteArray?,
    ): Write {
        val def = NearbyGatt.characteristic(characteristic)
        if (def == null || !def.writable) return Write(Reply(STATUS_WRITE_NOT_PERMITTED, null), characteristic, null)
        // A null value is treated as a zero-length write rather than rejected.
        val bytes = value ?: ByteArray(0)
        if (!prepared) {
            if (offset != 0) return Write(Reply(STATUS_INVALID_OFFSET, null), characteristic, null)
            // Plain writes never touch client state, so they leave any pending prepared queue
            // intact.
            return Write(Reply(STATUS_SUCCESS, bytes), characteristic, bytes)
        }
        val state = clients.getOrPut(client) { Client() }
        // The queue holds bytes for one characteristic only. A prepared write to a different
        // characteristic silently discards the earlier queue, which resets the expected offset to
        // 0.
        if (state.preparedFor != null && state.preparedFor != characteristic) state.reset()
        // Chunks must arrive contiguous and in order. For example, after 20 queued bytes the next
        // chunk must carry offset 20, and anything else is rejected without changing the queue.
        if (offset != state.prepared.size()) return Write(Reply(STATUS_INVALID_OFFSET, null), characteristic, null)
        // The limit is inclusive. With the default 4096, a queue of 4090 bytes accepts 6 more, but
        // 7 more would total 4097, which discards the whole queue and reports it full.
        if (state.prepared.size() + bytes.size > maxPreparedBytes) {
            state.reset()
            return Write(Reply(STATUS_PREPARE_QUEUE_FULL, null), characteristic, null)
        }
        // The target is recorded only after every check has passed, so a rejected chunk never
        // retargets the queue.
        state.preparedFor = characteristic
        state.prepared.write(bytes, 0, bytes.size)
        // The reply echoes the chunk, but `received` stays null because prepared content is only
        // delivered by `executeWrite`.
        return Write(Reply(STATUS_SUCCESS, bytes), characteristic, null)
    }

    /**
     * 执行（[execute]=true）或取消（false）该客户端缓存的准备写。缓冲区无论哪条路都清空。
     * @return 回应 + 执行出的 prepared 写（取消时 [Write.received] 为 null）。
     */
    @Synchronized
    public fun executeWrite(client: String, execute: Boolean): Write {
        // A client with no entry has nothing queued, so execute and cancel both succeed with no
        // characteristic and no content.
        val state = clients[client] ?: return Write(Reply(STATUS_SUCCESS, null), null, null)
        val characteristic = state.preparedFor
        // The bytes are copied out before `reset` replaces the stream, because the reset would
        // otherwise lose them.
        val content = state.prepared.toByteArray()
        state.reset()
        // Execute with an empty queue leaves `preparedFor` null, so no content is returned. Cancel
        // reports the characteristic it discarded.
        return if (execute && characteristic != null) {
            Write(Reply(STATUS_SUCCESS, null), characteristic, content)
        } else {
            Write(Reply(STATUS_SUCCESS, null), characteristic, null)
        }
    }

    /**
     * 读描述符。目前只有一种：2902 CCCD（[NearbyGatt.CLIENT_CONFIG]），回该客户端某特征的
     * 订阅位（未写过则为特征定义的初值）。其余 UUID 给 STATUS_READ_NOT_PERMITTED。
     */
    @Synchronized
    public fun readDescriptor(
        client: String,
        characteristic: UUID,
        descriptor: UUID,
        offset: Int,
    ): Reply {
        // Only a CCCD on a defined characteristic that declares an initial value passes this
        // check. Anything else reads as not permitted.
        val initial = clientConfigInitial(characteristic, descriptor)
            ?: return Reply(STATUS_READ_NOT_PERMITTED, null)
        if (offset != 0) return Reply(STATUS_INVALID_OFFSET, null)
        val stored = clients[client]?.clientConfig?.get(characteristic)
        // Any value the client wrote overrides the characteristic's initial value for this client
        // only. `Reply` copies the array, so the stored bytes are not exposed.
        return Reply(STATUS_SUCCESS, stored ?: initial)
    }

    /**
     * 写描述符。CCCD 写记该客户端对该特征的订阅（[notificationsEnabled] 可查）；
     * 长度不是两字节给 STATUS_INVALID_ATTRIBUTE_LENGTH，其余描述符给 STATUS_WRITE_NOT_PERMITTED。
     */
    @Synchronized
    public fun writeDescriptor(
        client: String,
        characteristic: UUID,
        descriptor: UUID,
        offset: Int,
        value: ByteArray?,
    ): Reply {
        // The helper is used here only as a gate, and its initial value is discarded.
        clientConfigInitial(characteristic, descriptor)
            ?: return Reply(STATUS_WRITE_NOT_PERMITTED, null)
        if (offset != 0) return Reply(STATUS_INVALID_OFFSET, null)
        if (value == null || value.size != CLIENT_CONFIG_LENGTH) {
            return Reply(STATUS_INVALID_ATTRIBUTE_LENGTH, null)
        }
        // A copy is stored so that later changes to the caller's array cannot alter the
        // subscription.
        clients.getOrPut(client) { Client() }
            .clientConfig[characteristic] = value.copyOf()
        return Reply(STATUS_SUCCESS, value)
    }

    /**
     * 该客户端是否订了该特征的通知/指示（2902 的 bit0/bit1）。
     * 该客户端没写过 CCCD 时按特征定义的初值判断；特征没有 CCCD 则为 false。
     */
    @Synchronized
    public fun notificationsEnabled(client: String, characteristic: UUID): Boolean {
        val def = NearbyGatt.characteristic(characteristic) ?: return false
        val initial = def.clientConfig ?: return false
        val stored = clients[client]?.clientConfig?.get(characteristic)
        // Only bits 0 and 1 of the first byte are tested. For example, a stored value {0x02, 0x00}
        // gives 2 and 3 = 2, which is non-zero, so the result is true.
        return ((stored ?: initial)[0].toInt() and 0x03) != 0
    }

    /** 该描述符是 [characteristic] 上、我们愿返/收的 CCCD；不愿则 null（调用方拒绝）。 */
    private fun clientConfigInitial(characteristic: UUID, descriptor: UUID): ByteArray? {
        if (descriptor != NearbyGatt.CLIENT_CONFIG) return null
        // 只认已定义特征上的 CCCD
        val def = NearbyGatt.characteristic(characteristic) ?: return null
        return def.clientConfig
    }

    /** 清空该客户端的准备写缓冲。 */
    private fun Client.reset() {
        // Clearing the target together with the bytes lets the next prepared write start fresh at
        // offset 0.
        preparedFor = null
        prepared = ByteArrayOutputStream()
    }

    /** 单客户端的可变小状态——出现在 [clients] 里即“该端已在 nearby GATT 树上活动过”的逐端活记录。 */
    private class Client {
        /**
         * Null means the queue is empty or was last reset.
         */
        var preparedFor: UUID? = null
        /**
         * A missing key means the client never wrote that CCCD, and callers fall back to the
         * characteristic's initial value.
         */
        val clientConfig = HashMap<UUID, ByteArray>()
        /**
         * This is a `var` because `reset` swaps in a new stream instead of clearing the old one.
         */
        var prepared: ByteArrayOutputStream = ByteArrayOutputStream()
    }

    public companion object {
        /** ATT status 常量（安卓 BluetoothGatt 同值）。 */
        public const val STATUS_SUCCESS: Int = 0x00
        public const val STATUS_READ_NOT_PERMITTED: Int = 0x02
        public const val STATUS_WRITE_NOT_PERMITTED: Int = 0x03
        public const val STATUS_INVALID_OFFSET: Int = 0x07
        public const val STATUS_INVALID_ATTRIBUTE_LENGTH: Int = 0x0D
        public const val STATUS_PREPARE_QUEUE_FULL: Int = 0x09

        /** CCCD 两字节小端格式。 */
        private const val CLIENT_CONFIG_LENGTH = 2

        /** 默认准备写缓冲上限（字节）。 */
        public const val DEFAULT_MAX_PREPARED_BYTES: Int = 4096

        /** nearby 控制帧的首字节。 */
        private const val FRAME_HEAD = 0x7F

        /**
         * 组包调试读数：`"17 字节，首字节 7F（像 nearby 控制帧…）"`。
         * 首字节为 nearby 控制帧头时附注提示；0 字节单写一种标签。
         */
        public fun describe(data: ByteArray): String {
            if (data.isEmpty()) return "0 字节"
            // Masking with 0xFF makes the byte unsigned, so negative bytes compare correctly and
            // print as two hex digits. For example, -1 prints as FF.
            val head = data[0].toInt() and 0xFF
            val mark = if (head == FRAME_HEAD) "（像 nearby 控制帧：手机想在 GATT 上跑控制通道）" else ""
            return "${data.size} 字节，首字节 ${"%02X".format(Locale.ROOT, head)}$mark"
        }
    }
}
