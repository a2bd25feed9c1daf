/*
 * Dials out to one remote device over classic Bluetooth RFCOMM, then runs a duplex link on that
 * single socket. start launches a daemon thread that resolves the address, opens a socket either
 * by fixed channel or by SDP lookup of the UUID, and connects. It then starts a writer thread and
 * becomes the reader itself. Callers enqueue frames with write, and the writer sends them in order
 * until it takes the CLOSE marker. All state changes go through lock, and close works at any
 * stage: before dialing, mid-dial by closing the pending socket, or after connecting by letting
 * queued frames flush for a bounded time.
 */
package io.github.zalroza.openhc.platform.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.os.SystemClock
import java.io.Closeable
import java.io.IOException
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue

/**
 * 经典蓝牙 RFCOMM 客户端:主动向 [remoteAddress] 拨出一条 socket。
 *
 * 跟 [RfcommServer] 守本机等对面找上门正相反:这里是发起方。连上之后读写在同一条
 * socket 上,数据面跟 [RfcommServer] 对称:[write] 把帧交后台串行写,
 * [Events.onData] 拿回原始字节。
 */
class RfcommClient(
    private val adapter: BluetoothAdapter,
    private val remoteAddress: String,
    private val uuid: UUID,
    private val events: Events,
    private val threadName: String = "OpenHC-RfcommClient",
    /**
     * RFCOMM 通道号。非 null → 先走 [BluetoothDevice] 的 @hide
     * `createInsecureRfcommSocket`(跳过 SDP 直连);null → 走常规 SDP 查 [uuid]。
     *
     * 反射失败或被系统拦下时自动回退 SDP 流程。
     */
    private val channel: Int? = null,
) : RfcommEndpoint {

    /**
     * Set only after connect succeeds and only if close has not run yet; close reads it under lock
     * to choose between aborting a dial and a graceful flush.
     */
    private var socket: BluetoothSocket? = null

    /** 在 [run] 拨号到 [BluetoothSocket.connect] 返回之间驻留,close() 直接关它 = 掐断拨号 */
    private var connecting: BluetoothSocket? = null
    /**
     * Set once by close and never reset. Every callback checks it, so once close has run no event
     * reaches the caller, including the failures the close itself provokes.
     */
    private var closed = false
    private var started = false
    @Volatile private var lastWriteAt = 0L
    private val lock = Any()
    /**
     * Holds ByteArray frames plus at most one CLOSE marker, since close returns early on a second
     * call. It is unbounded, so write never blocks.
     */
    private val writes = LinkedBlockingQueue<Any>()

    /** 连接状态与数据的回调,在内部线程上调用 */
    interface Events {
        /** 拨号成功、连接已起 */
        fun onConnected()

        /**
         * 对端关了这条 socket(读到 -1)。本地断开走 [close] / [RfcommEndpoint.closeConnection],不进这个回调。
         */
        fun onClosed()

        /** 拨号阶段失败(地址不对 / 建 socket 失败 / 没权限 / 连接失败) */
        fun onConnectFailed(message: String)

        fun onData(data: ByteArray)

        fun onNote(message: String) {}

        /** 连接起来过,但读写出了 IOException。拨号阶段的失败走 [onConnectFailed] */
        fun onConnectionError(message: String)
    }

    override fun start() {
        synchronized(lock) {
            // A second call throws IllegalStateException from check, before any thread is started.
            check(!started) { "start 只能调用一次" }
            started = true
        }
        daemon(threadName) { run() }
    }

    /**
     * Frames written before the connection is up wait in the queue and are sent once the writer
     * thread starts; after close they are dropped silently.
     */
    override fun write(bytes: ByteArray) {
        if (isClosed()) return
        writes.add(bytes)
    }

    override fun closeConnection() { close() }

    fun close() {
        // Both slots are read under lock. run moves the socket from connecting to socket inside
        // the same lock and rechecks closed there, so exactly one side ends up closing it.
        val (connected, raw) = synchronized(lock) {
            if (closed) return
            closed = true
            socket to connecting
        }
        // 还没连上:没有数据在途,关掉拨号中的 socket 就行
        if (connected == null) {
            // If raw is null too, run has not reached connect yet; it will see closed under lock
            // and close the socket on its own.
            raw?.let { closeQuietly(it) }
            return
        }
        // 往队尾放个 CLOSE 标记,writeLoop 发完它前面那段就退
        writes.add(CLOSE)
        // 最多给写线程这么久把队列发完,然后关 socket
        daemon("$threadName-close") {
            // This timer closes the socket after FLUSH_LIMIT_MS even if the writer is still busy.
            // Closing also wakes the blocked read in readLoop, which then returns without a
            // callback because closed is true.
            sleepQuietly(FLUSH_LIMIT_MS)
            closeQuietly(connected)
        }
    }

    private fun run() {
        val device: BluetoothDevice = try {
            adapter.getRemoteDevice(remoteAddress)
        } catch (e: IllegalArgumentException) {
            // getRemoteDevice throws IllegalArgumentException for a malformed address, so dialing
            // ends before any socket exists.
            failConnect("蓝牙地址不对：${describe(e)}"); return
        }
        // 搜索中会拖慢 connect,拨号前先停掉
        try { adapter.cancelDiscovery() } catch (e: SecurityException) { /* 停不了也照样拨 */ }

        val raw = try {
            // 通道号优先;[openByChannel] 返回 null 就走 SDP
            openByChannel(device) ?: device.createInsecureRfcommSocketToServiceRecord(uuid)
        } catch (e: IOException) {
            failConnect("建 socket 失败：${describe(e)}"); return
        } catch (e: SecurityException) {
            failConnect("没有蓝牙权限（安卓 12 起要「附近的设备」权限）：${describe(e)}"); return
        }

        // 先把它挂到 [connecting] 上再阻塞拨号,[close] 才能掐断它
        val stillOpen = synchronized(lock) {
            if (closed) false else { connecting = raw; true }
        }
        if (!stillOpen) { closeQuietly(raw); return }

        try {
            // connect blocks. If close closes raw meanwhile, connect throws IOException and
            // failConnect stays silent because closed is already true.
            raw.connect()
        } catch (e: IOException) {
            closeQuietly(raw)
            failConnect("连接失败：${describe(e)}"); return
        } catch (e: SecurityException) {
            closeQuietly(raw)
            failConnect("没有蓝牙权限：${describe(e)}"); return
        }

        // 连接已起:升到正式槽,起写线程,再回报 onConnected
        val stillAlive = synchronized(lock) {
            // connecting is cleared before closed is checked, so a close that arrives after this
            // block finds the socket and takes the flush path instead.
            connecting = null
            if (closed) false else { socket = raw; true }
        }
        if (!stillAlive) { closeQuietly(raw); return }

        // Frames queued during dialing are sent as soon as this thread starts.
        daemon("$threadName-write") { writeLoop(raw) }

        if (!isClosed()) events.onConnected()

        // The dialing thread becomes the reader and ends when the peer closes or an IOException
        // occurs.
        readLoop(raw)
    }

    /**
     * 用 @hide `BluetoothDevice.createInsecureRfcommSocket(channel)` 直连 RFCOMM 通道,
     * 跳过 SDP。[channel] 非 null 才调;反射失败或系统拒绝调用
     * (SecurityException)就返回 null,调用方退回常规 SDP 流程。
     */
    private fun openByChannel(device: BluetoothDevice): BluetoothSocket? {
        val ch = channel ?: return null
        return try {
            // Int::class.javaPrimitiveType is int.class, so the lookup matches the int overload.
            // An exception thrown inside the target arrives wrapped in InvocationTargetException,
            // which is a ReflectiveOperationException, so it also falls back to SDP.
            val method = BluetoothDevice::class.java.getMethod(
                "createInsecureRfcommSocket", Int::class.javaPrimitiveType
            )
            val created = method.invoke(device, ch) as BluetoothSocket
            note("按通道号 $ch 直连")
            created
        } catch (e: ReflectiveOperationException) {
            note("按通道号直连的系统接口用不了（${describe(e)}），改按 SDP 查 $uuid")
            null
        } catch (e: SecurityException) {
            note("按通道号直连被系统拦了（${describe(e)}），改按 SDP 查 $uuid")
            null
        }
    }

    /** 读线程 —— 读到 -1 / IOException 就结束 */
    private fun readLoop(s: BluetoothSocket) {
        val buffer = ByteArray(READ_BUFFER_BYTES)
        try {
            val input = s.inputStream
            while (true) {
                val count = input.read(buffer)
                if (count < 0) {
                    if (!isClosed()) events.onClosed()
                    return
                }
                // copyOf hands the callback its own array because buffer is reused by the next
                // read; a zero-length read produces no callback.
                if (count > 0 && !isClosed()) events.onData(buffer.copyOf(count))
            }
        } catch (e: IOException) {
            if (isClosed()) return
            // 对端关了 socket 时安卓抛出的异常带这句文本,按正常关闭处理
            if (e.message?.contains(PEER_CLOSED_TEXT) == true) {
                events.onClosed()
            } else {
                events.onConnectionError("读失败：${describe(e)}")
            }
        }
    }

    /**
     * 写线程 —— 把队列里的帧挨个写进 socket,遇到 CLOSE 标记就停,然后关 socket。
     *
     * 停之前保证最后一帧写完后至少过了 [LINGER_MS] 再关。时间基用
     * [SystemClock.elapsedRealtime],不受墙钟调整影响。
     */
    private fun writeLoop(s: BluetoothSocket) {
        try {
            val output = s.outputStream
            while (true) {
                // take blocks until a frame or the CLOSE marker arrives; frames leave in the order
                // write added them.
                val frame = writes.take()
                if (frame === CLOSE) break
                output.write(frame as ByteArray)
                output.flush()
                lastWriteAt = SystemClock.elapsedRealtime()
            }
            // 最后一帧刚写进 socket 缓冲,立即关可能来不及整帧下发
            val sinceLastWrite = SystemClock.elapsedRealtime() - lastWriteAt
            if (lastWriteAt != 0L && sinceLastWrite < LINGER_MS) sleepQuietly(LINGER_MS - sinceLastWrite)
        } catch (e: IOException) {
            if (!isClosed()) events.onConnectionError("写失败：${describe(e)}")
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
        }
        // Reached on every exit path, so the writer always closes the socket, and that also ends
        // the reader's blocking read.
        closeQuietly(s)
    }

    private fun failConnect(message: String) {
        // Stays silent after close, so a dial aborted by close reports nothing.
        if (!isClosed()) events.onConnectFailed(message)
    }

    private fun note(message: String) {
        if (!isClosed()) events.onNote(message)
    }

    private fun isClosed() = synchronized(lock) { closed }

    /** 客户端没有监听这一头 */
    override fun closeListener() {}

    private companion object {
        /** 写队列里的结束标记,用引用相等区分,不会跟字节数组撞上 */
        val CLOSE = Any()

        /** 对端关 socket 时安卓读出的异常文本 */
        const val PEER_CLOSED_TEXT = "read return: -1"
        const val READ_BUFFER_BYTES = 4096

        /** [close] 之后最多等写队列这么久再关 socket */
        const val FLUSH_LIMIT_MS = 1500L

        /** 最后一帧写完到关 socket 的最短间隔 */
        const val LINGER_MS = 200L

        fun daemon(name: String, body: () -> Unit) {
            val thread = Thread({ body() }, name)
            // Daemon threads do not keep the process alive, including a writer idle in take.
            thread.isDaemon = true
            thread.start()
        }

        fun sleepQuietly(millis: Long) {
            try {
                Thread.sleep(millis)
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
            }
        }

        fun closeQuietly(closeable: Closeable) {
            try {
                closeable.close()
            } catch (e: IOException) {
            }
        }

        fun describe(e: Throwable): String {
            val simpleName = e.javaClass.simpleName
            // Example: an IOException with message x gives "IOException：x"; with no message it
            // gives just "IOException".
            return simpleName + (e.message?.let { "：$it" } ?: "")
        }
    }
}
