/*
 * Registers an insecure RFCOMM service record under a name and UUID, accepts one incoming
 * connection, and then runs a duplex link on it. start launches a daemon thread that opens the
 * listening socket, reports its channel, and blocks in accept. On success it starts a writer
 * thread that drains the shared queue, then reads on its own thread. Listener and connection have
 * separate closed flags under one lock, so the listener can be torn down without dropping an
 * established link. Callbacks for each side are suppressed once that side is closed.
 */
package io.github.zalroza.openhc.platform.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import android.os.SystemClock
import java.io.Closeable
import java.io.IOException
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue

/**
 * 经典蓝牙 RFCOMM 服务端:以 [serviceName] / [uuid] 在系统里登记一条服务记录并监听,
 * 等对面连上来。只接受一条连接。
 */
class RfcommServer(
    private val adapter: BluetoothAdapter,
    private val serviceName: String,
    private val uuid: UUID,
    private val events: RfcommEvents,
    private val threadName: String = "OpenHC-Rfcomm",
) : RfcommEndpoint {

    /**
     * Set under lock only if closeListener has not run, so closeListener can close it and break a
     * blocked accept.
     */
    private var server: BluetoothServerSocket? = null
    private var socket: BluetoothSocket? = null

    /**
     * Each flag is set once and never reset. listenerClosed gates listening callbacks;
     * connectionClosed gates write, data and close callbacks.
     */
    private var listenerClosed = false
    private var connectionClosed = false
    private var started = false
    @Volatile private var lastWriteAt = 0L
    private val lock = Any()
    private val writes = LinkedBlockingQueue<Any>()

    override fun start() {
        synchronized(lock) {
            check(!started) { "start 只能调用一次" }
            started = true
        }
        daemon(threadName) { run() }
    }

    override fun write(bytes: ByteArray) {
        if (isConnectionClosed()) return
        writes.add(bytes)
    }

    /**
     * Closing the server socket makes a blocked accept throw IOException, which run treats as a
     * deliberate stop because listenerClosed is true.
     */
    override fun closeListener() {
        val s = synchronized(lock) {
            if (listenerClosed) return
            listenerClosed = true
            server
        }
        s?.let { closeQuietly(it) }
    }

    /**
     * With no accepted socket yet, nothing is queued. run checks connectionClosed right after
     * accept and closes the client itself.
     */
    override fun closeConnection() {
        val s = synchronized(lock) {
            if (connectionClosed) return
            connectionClosed = true
            socket
        } ?: return
        // 往队尾放个 CLOSE 标记让写线程发完就退,最多等 [FLUSH_LIMIT_MS] 再关 socket
        writes.add(CLOSE)
        daemon("$threadName-close") {
            sleepQuietly(FLUSH_LIMIT_MS)
            closeQuietly(s)
        }
    }

    private fun run() {
        val s = try {
            // SecurityException is caught before RuntimeException because it is a subclass and
            // needs its own message.
            adapter.listenUsingInsecureRfcommWithServiceRecord(serviceName, uuid)
        } catch (e: IOException) {
            failListen("开监听失败：${describe(e)}"); return
        } catch (e: SecurityException) {
            failListen("没有蓝牙权限（安卓 12 起要「附近的设备」权限）：${describe(e)}"); return
        } catch (e: RuntimeException) {
            failListen("开监听失败：${describe(e)}"); return
        }

        // If closeListener ran while the socket was being opened, it found server null, so this
        // thread closes the new socket itself.
        val stillOpen = synchronized(lock) {
            if (listenerClosed) false else {
                server = s
                true
            }
        }
        if (!stillOpen) {
            closeQuietly(s)
            return
        }

        val channel = RfcommChannel.read(s)
        if (!isListenerClosed()) events.onListening(channel)

        val client = try {
            // accept is called once, so only the first incoming connection is taken.
            s.accept()
        } catch (e: IOException) {
            // closeListener() 会打断 accept,那是主动关,不报
            if (!isListenerClosed()) events.onListenFailed("等连接时出错：${describe(e)}")
            return
        }

        // If closeConnection ran before any socket existed, it queued no CLOSE marker, so the
        // client is closed here and the writer is never started.
        val alreadyClosed = synchronized(lock) {
            if (connectionClosed) true else {
                socket = client
                false
            }
        }
        if (alreadyClosed) {
            closeQuietly(client)
            return
        }

        val addr = try {
            client.remoteDevice?.address
        } catch (e: RuntimeException) {
            null
        } ?: ""

        // Frames written before accept wait in the queue and go out once this thread starts.
        daemon("$threadName-write") { writeLoop(client) }

        if (!isConnectionClosed()) events.onAccepted(addr)

        readLoop(client)
    }

    /** 读线程 —— 读到 -1 / IOException 就结束。对面关连接也从这里感知 */
    private fun readLoop(s: BluetoothSocket) {
        val buffer = ByteArray(READ_BUFFER_BYTES)
        try {
            val input = s.inputStream
            while (true) {
                val count = input.read(buffer)
                if (count < 0) {
                    if (!isConnectionClosed()) events.onClosed()
                    return
                }
                // The copy gives the callback its own array while buffer is reused; zero-length
                // reads are skipped.
                if (count > 0 && !isConnectionClosed()) events.onData(buffer.copyOf(count))
            }
        } catch (e: IOException) {
            if (isConnectionClosed()) return

            // 对面关了 socket 时安卓抛出的异常带这句文本,按正常关闭处理
            if (e.message?.contains(PEER_CLOSED_TEXT) == true) {
                events.onClosed()
            } else {
                events.onConnectionError("读失败：${describe(e)}")
            }
        }
    }

    /** 写线程 —— 把队列里的帧挨个写进 socket,遇到 CLOSE 标记就停,然后关 socket */
    private fun writeLoop(s: BluetoothSocket) {
        try {
            val output = s.outputStream
            while (true) {
                val frame = writes.take()
                if (frame === CLOSE) break
                output.write(frame as ByteArray)
                output.flush()
                lastWriteAt = SystemClock.elapsedRealtime()
            }
            // 最后一帧刚写进缓冲,留 [LINGER_MS] 再关,免得来不及整帧下发
            val sinceLastWrite = SystemClock.elapsedRealtime() - lastWriteAt
            if (lastWriteAt != 0L && sinceLastWrite < LINGER_MS) sleepQuietly(LINGER_MS - sinceLastWrite)
        } catch (e: IOException) {
            if (!isConnectionClosed()) events.onConnectionError("写失败：${describe(e)}")
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
        }
        // Closing here on every exit path also ends the blocking read in readLoop.
        closeQuietly(s)
    }

    private fun failListen(message: String) {
        // Stays silent once closeListener has run, so a deliberate stop is not reported as a
        // failure.
        if (!isListenerClosed()) events.onListenFailed(message)
    }

    private fun isListenerClosed() = synchronized(lock) { listenerClosed }

    private fun isConnectionClosed() = synchronized(lock) { connectionClosed }

    private companion object {
        /** 写队列里的结束标记,用引用相等判断,不会跟字节数组撞上 */
        val CLOSE = Any()

        /** 对面关 socket 时安卓读出的异常文本 */
        const val PEER_CLOSED_TEXT = "read return: -1"

        /** 读缓冲大小 */
        const val READ_BUFFER_BYTES = 4096

        /** [closeConnection] 之后最多等写队列这么久再关 socket */
        const val FLUSH_LIMIT_MS = 1500L

        /** 最后一帧写完到关 socket 的最短间隔 */
        const val LINGER_MS = 200L

        fun daemon(name: String, body: () -> Unit) {
            val thread = Thread({ body() }, name)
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
            return simpleName + (e.message?.let { "：$it" } ?: "")
        }
    }
}
