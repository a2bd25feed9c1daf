/*
 * Runs a SessionLogic on a single protocol thread and carries out its actions on real TCP and UDP
 * sockets. Socket threads (accept, connect, read, receive) only put Input objects on a
 * LinkedBlockingQueue. runLoop takes those inputs one at a time, passes each to the matching
 * SessionLogic callback, and executeAndDeliver turns the returned outputs into socket operations
 * or calls to the events callback. Follow-up callbacks produced while running actions, such as a
 * bound port or a write failure, wait in the immediate deque and are fed back after the current
 * batch. Read buffers come from a fixed pool per socket and go back to it after dispatch, so
 * readers stall when the protocol thread falls behind. start must be called once before queued
 * stop or submit inputs are processed; close stops the loop, force-closes sockets if it overruns,
 * and waits for the threads.
 */
package io.github.zalroza.openhc.core.session

import java.io.Closeable
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.ArrayDeque
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 把 [SessionLogic]（纯逻辑状态机）接到真实的 java.net 套接字上：开监听、发起连接、收发 TCP 与 UDP 数据。
 *
 * ## 线程模型
 *
 * 一条唯一的协议线程专管 [SessionLogic]：它从队列里取输入（套接字线程报来的事实、[submit] 交来的任务、
 * 停止信号），逐条喂给 SessionLogic，再执行它吐出的动作，把事件交给 [events]。没有输入时它在队列上
 * 带超时地睡，最多睡到下一次 tick 到点，至多一秒。
 *
 * 监听、连接、读 TCP 和收 UDP 各在自己的线程里阻塞，只把结果作为输入放进队列，不碰 SessionLogic。
 */
class SocketRunner(
    private val session: SessionLogic,
    private val events: (SessionEvent) -> Unit,
    private val options: Options = Options(),
) : Closeable {

    /**
     * Tuning for the runner; init throws IllegalArgumentException at construction for non-positive
     * timeouts, fewer than one buffer or backlog slot, or buffers under 1024 bytes.
     */
    class Options(
        /** 发起连接的超时毫秒数。 */
        val connectTimeoutMillis: Int = 3_000,
        /** 每块读缓冲的字节数。 */
        val readBufferBytes: Int = 65_536,
        /** 每条连接的读缓冲块数；块用完时读线程等协议线程交还。 */
        val buffersPerConnection: Int = 2,
        /** 监听套接字的 backlog。 */
        val listenBacklog: Int = 4,
        /** 停止时等协议线程和各套接字线程退出的毫秒数。 */
        val stopGraceMillis: Long = 3_000L,
        /** 协议线程名，也是各套接字线程名的前缀。 */
        val threadName: String = "openhc-session",
        val log: (String) -> Unit = {},
    ) {
        init {
            require(connectTimeoutMillis > 0) { "connectTimeoutMillis 必须为正" }
            require(readBufferBytes >= 1024) { "readBufferBytes 至少 1024" }
            require(buffersPerConnection >= 1) { "buffersPerConnection 至少 1" }
            require(listenBacklog >= 1) { "listenBacklog 至少 1" }
            require(stopGraceMillis > 0) { "stopGraceMillis 必须为正" }
        }
    }

    /**
     * 固定数量的读缓冲。读线程取一块去读，数据交给协议线程处理完再还回来，
     * 所以读得多快受协议线程消化的速度限制。
     */
    private class BufferPool(count: Int, size: Int) {
        /**
         * The queue holds at most count buffers; give uses offer, which drops a buffer instead of
         * blocking if the queue is already full.
         */
        private val free = ArrayBlockingQueue<ByteArray>(count)
        init { repeat(count) { free.add(ByteArray(size)) } }

        /** 取一块缓冲；连接已关闭或线程被中断时返回 null。 */
        fun take(closed: AtomicBoolean): ByteArray? {
            while (!closed.get()) {
                try {
                    // Polls in 200 ms slices so a reader waiting for a buffer notices closed
                    // within about POOL_WAIT_MILLIS even if no buffer ever comes back; a null poll
                    // continues the loop rather than returning.
                    return free.poll(POOL_WAIT_MILLIS, TimeUnit.MILLISECONDS) ?: continue
                } catch (_: InterruptedException) {
                    break
                }
            }
            return null
        }

        fun give(buffer: ByteArray) { free.offer(buffer) }
    }

    /**
     * Base for every socket the runner owns, keyed by the session's id; closed also tells socket
     * threads that an exception came from a deliberate close, so they skip reporting it.
     */
    private sealed class Resource(val id: Int) {
        val closed = AtomicBoolean(false)

        /** 关掉底层套接字；只会被调用一次。 */
        protected abstract fun closeSocket()

        /** idempotent。 */
        fun close() {
            // compareAndSet lets the protocol thread, close() and closeEverything race to close
            // the same resource while closeSocket runs only once.
            if (closed.compareAndSet(false, true)) closeSocket()
        }
    }

    private class ListenerResource(id: Int, val server: ServerSocket) : Resource(id) {
        override fun closeSocket() = server.closeQuietly()
    }

    /**
     * Used both for outgoing connections and for a listener's single accepted connection; each
     * gets its own pool, so with the defaults at most two unprocessed 64 KiB reads per connection
     * sit in the queue.
     */
    private class ConnectionResource(
        id: Int,
        val socket: Socket,
        buffers: Int,
        bufferSize: Int,
    ) : Resource(id) {
        val pool = BufferPool(buffers, bufferSize)
        override fun closeSocket() = socket.closeQuietly()
    }

    private class UdpResource(
        id: Int,
        val socket: DatagramSocket,
        buffers: Int,
        bufferSize: Int,
    ) : Resource(id) {
        val pool = BufferPool(buffers, bufferSize)
        override fun closeSocket() = socket.closeQuietly()
    }

    /** 套接字线程和外部交给协议线程的输入。 */
    private sealed class Input {
        class Accepted(val id: Int, val remoteHost: String) : Input()
        class Connected(val id: Int) : Input()
        /**
         * Data and Datagram carry the pool their buffer came from so dispatch can return it; only
         * the first length bytes are valid.
         */
        class Data(val id: Int, val buffer: ByteArray, val length: Int, val pool: BufferPool) : Input()
        class Datagram(val id: Int, val buffer: ByteArray, val length: Int, val pool: BufferPool) : Input()
        class Closed(val id: Int) : Input()
        class Failed(val id: Int, val message: String) : Input()
        /**
         * Runs on the protocol thread with the current monotonic time, so submitted code may call
         * SessionLogic directly.
         */
        class Task(val block: (nowMillis: Long) -> List<SessionOutput>) : Input()
        object Stop : Input()
    }

    // 协议线程的输入队列；各套接字线程和外部调用方都往里放。
    private val queue = LinkedBlockingQueue<Input>()

    /**
     * 执行动作时同步得出的后续回调（监听成功、I/O 失败），在当前这批输出处理完后依次交给 SessionLogic。
     * 只在协议线程里使用。
     */
    private val immediate = ArrayDeque<() -> List<SessionOutput>>()

    // 保护 resources、threads、closingAll 和 started。
    private val lock = Any()
    /**
     * Keyed by action id; insertion order is kept so closeEverything can close in reverse
     * registration order.
     */
    private val resources = linkedMapOf<Int, Resource>()
    /**
     * Socket threads to join at shutdown; an accepted connection is read by its accept thread,
     * which is already listed.
     */
    private val threads = mutableListOf<Thread>()
    // closeEverything 开始后置位，之后不再登记新的资源和线程。
    private var closingAll = false

    // close 等不到协议线程正常结束时置位，让协议线程尽快退出。
    @Volatile private var abandoned = false

    /**
     * Also set by close on a never-started runner, so a later start fails its check.
     */
    private var started = false
    /**
     * Counted down once at the end of runLoop, or by close when start was never called.
     */
    private val terminated = CountDownLatch(1)

    /** 协议线程异常结束时的原因。 */
    @Volatile var failure: Throwable? = null
        private set

    /** 协议线程已经结束（或从未启动就被关闭）。 */
    val isTerminated: Boolean get() = terminated.count == 0L

    /**
     * Lets close detect a call from the protocol thread itself, where waiting on terminated could
     * only time out because that thread is the one that counts it down.
     */
    @Volatile private var loopThread: Thread? = null

    /** 启动协议线程；只能调用一次。 */
    fun start() {
        // The flag is claimed under the lock so a concurrent close or a second start sees it; the
        // thread itself is created outside the lock.
        synchronized(lock) {
            check(!started) { "start 只能调用一次" }
            started = true
        }
        val thread = Thread({ runLoop() }, options.threadName)
        // Daemon, so a runner that is never closed does not keep the JVM alive.
        thread.isDaemon = true
        loopThread = thread
        thread.start()
    }

    /** 等协议线程结束；超时返回 false。 */
    fun awaitTermination(timeoutMillis: Long): Boolean = terminated.await(timeoutMillis, TimeUnit.MILLISECONDS)

    /** 请求会话停止，不等结果。 */
    fun stop() { queue.add(Input.Stop) }

    /** 把任务交给协议线程执行，它返回的输出按会话输出处理。 */
    fun submit(task: (nowMillis: Long) -> List<SessionOutput>) { queue.add(Input.Task(task)) }

    /**
     * Called from another thread, this blocks for up to two stopGraceMillis windows (3000 ms each
     * by default); called on the protocol thread it only queues Stop and returns.
     */
    override fun close() {
        // 从未启动：直接标记为已结束。
        val neverStarted = synchronized(lock) {
            if (started) false else { started = true; true }
        }
        // Claiming started here means runLoop never runs and a later start() throws.
        if (neverStarted) {
            terminated.countDown()
            return
        }
        stop()
        // 等不到正常结束就强制关掉全部资源，让阻塞的套接字线程退出，再等一次。
        if (Thread.currentThread() !== loopThread && !awaitTermination(options.stopGraceMillis)) {
            options.log("会话没有按时结束，强制关闭全部连接")
            // abandoned makes runLoop and drainImmediate exit even if SessionLogic never reports
            // isEnded; closing the sockets unblocks accept, read and receive, and the second Stop
            // wakes the queue poll at once instead of after up to IDLE_WAIT_MILLIS.
            abandoned = true
            // Snapshot under the lock, then close outside it, so socket closes do not run while
            // lock is held.
            val all = synchronized(lock) { resources.values.toList() }
            all.forEach { it.close() }
            queue.add(Input.Stop)
            if (!awaitTermination(options.stopGraceMillis)) {
                options.log("强制关闭后协议线程仍未结束")
            }
        }
    }

    /**
     * Each pass waits for at most one input, handles it, drains immediate, then fires onTick if
     * the due time has passed, so ticks are checked after every input as well as after an idle
     * timeout. The finally block runs on normal exit, abandonment or a thrown error alike, closing
     * sockets, joining threads and releasing awaitTermination.
     */
    private fun runLoop() {
        try {
            // Initial outputs run before the first wait, so follow-ups they queue, such as
            // onListening, reach the session before any queued input.
            executeAndDeliver(session.start(nowMillis()))
            drainImmediate()
            while (!session.isEnded && !abandoned) {
                val input = queue.poll(idleWaitMillis(), TimeUnit.MILLISECONDS)
                // 强制关闭后不再处理输入。
                if (abandoned) break
                if (input != null) dispatch(input)
                drainImmediate()
                val due = session.nextTickAtMillis
                if (!session.isEnded && due != null) {
                    val now = nowMillis()
                    // Example: due 5000 and now 5003 fires onTick(5003); now 4990 skips it, and
                    // the next poll waits at most 10 ms.
                    if (now >= due) {
                        executeAndDeliver(session.onTick(now))
                        drainImmediate()
                    }
                }
            }
        } catch (t: Throwable) {
            // Catching Throwable records Errors as well as exceptions in failure before cleanup.
            failure = t
            options.log("协议线程意外结束：${describe(t)}")
        } finally {
            closeEverything()
            joinThreads()
            terminated.countDown()
        }
    }

    /** 在队列上最多等多久：到下一次 tick 为止，至多 [IDLE_WAIT_MILLIS]。 */
    private fun idleWaitMillis(): Long {
        val due = session.nextTickAtMillis
        // Example: a tick due in 400 ms gives a 400 ms wait; an overdue tick gives a negative
        // difference clamped to 0, so poll returns at once; no tick gives the full 1000 ms.
        return if (due != null) (due - nowMillis()).coerceIn(0L, IDLE_WAIT_MILLIS) else IDLE_WAIT_MILLIS
    }

    private fun dispatch(input: Input) {
        when (input) {
            is Input.Accepted -> executeAndDeliver(session.onAccepted(input.id, input.remoteHost, nowMillis()))
            is Input.Connected -> executeAndDeliver(session.onConnected(input.id, nowMillis()))
            is Input.Data -> {
                // The buffer goes back to its pool in finally even if onData throws, so the
                // connection's few buffers cannot leak; the reader may reuse the array right
                // after, so SessionLogic must not keep it past onData.
                val outputs = try {
                    session.onData(input.id, input.buffer, 0, input.length, nowMillis())
                } finally {
                    input.pool.give(input.buffer)
                }
                executeAndDeliver(outputs)
            }
            is Input.Datagram -> {
                val outputs = try {
                    session.onDatagram(input.id, input.buffer, 0, input.length, nowMillis())
                } finally {
                    input.pool.give(input.buffer)
                }
                executeAndDeliver(outputs)
            }
            is Input.Closed -> executeAndDeliver(session.onClosed(input.id, nowMillis()))
            is Input.Failed -> executeAndDeliver(session.onIoError(input.id, input.message, nowMillis()))
            is Input.Task -> executeAndDeliver(input.block(nowMillis()))
            // Stop goes to SessionLogic rather than breaking the loop; the loop ends only when the
            // session reports isEnded or the runner is abandoned.
            Input.Stop -> executeAndDeliver(session.stop(nowMillis()))
        }
    }

    private fun drainImmediate() {
        // Callbacks can add further callbacks through the actions they return, so this keeps going
        // until the deque is empty; anything left when the session ends or is abandoned is dropped
        // by the clear below.
        while (immediate.isNotEmpty() && !session.isEnded && !abandoned) {
            val fn = immediate.removeFirst()
            executeAndDeliver(fn.invoke())
        }
        // 会话结束或被放弃时丢掉剩下的回调。
        immediate.clear()
    }

    /** 执行一批输出：动作落到套接字上，事件交给 [events]。 */
    private fun executeAndDeliver(outputs: List<SessionOutput>) {
        // Outputs are handled in list order, so an action earlier in the batch is performed before
        // a later event is delivered.
        for (output in outputs) {
            when (output) {
                is SessionAction.Listen -> listen(output)
                is SessionAction.Connect -> connect(output)
                is SessionAction.Write -> write(output)
                is SessionAction.Close -> closeResource(output.id)
                is SessionAction.OpenUdp -> openUdp(output)
                is SessionAction.BindUdp -> bindUdp(output)
                is SessionAction.SendDatagram -> sendUdp(output)
                is SessionEvent -> deliver(output)
            }
        }
    }

    /**
     * Only Exception is caught; an Error from the callback escapes to runLoop and ends the thread
     * with failure set.
     */
    private fun deliver(event: SessionEvent) {
        try {
            events(event)
        } catch (e: Exception) {
            // 回调抛出的异常不影响协议线程。
            options.log("事件回调抛出异常（${describe(e)}），已忽略")
        }
    }

    // ---- 动作 ----

    private fun listen(action: SessionAction.Listen) {
        // Binding happens synchronously on the protocol thread, so a bind failure or the actual
        // port reaches the session through immediate before the next queued input; port 0 yields a
        // system-chosen port.
        val server = ServerSocket()
        try {
            // reuseAddress has to be set before bind to take effect.
            server.reuseAddress = true
            server.bind(
                InetSocketAddress(InetAddress.getByName(action.host), action.port),
                options.listenBacklog,
            )
        } catch (e: IOException) {
            server.closeQuietly()
            val message = "在 ${action.host}:${action.port} 开监听失败：${describe(e)}"
            immediate.add { session.onIoError(action.id, message, nowMillis()) }
            return
        }

        val resource = ListenerResource(action.id, server)
        val thread = newThread(action.channel, action.id) { acceptLoop(resource, action) }
        // register returns false once closeEverything has started; the thread is then never
        // started and the socket is closed here.
        if (!register(resource, thread)) {
            server.closeQuietly()
            return
        }
        thread.start()
        val localPort = server.localPort
        immediate.add { session.onListening(action.id, localPort, nowMillis()) }
    }

    /**
     * Unlike listen, the blocking connect runs on the new thread; that thread queues Connected
     * before becoming the reader, so onConnected comes before any Data for this id.
     */
    private fun connect(action: SessionAction.Connect) {
        val socket = Socket()
        val resource = ConnectionResource(action.id, socket, options.buffersPerConnection, options.readBufferBytes)
        val thread = newThread(action.channel, action.id) {
            try {
                socket.connect(
                    InetSocketAddress(InetAddress.getByName(action.host), action.port),
                    options.connectTimeoutMillis,
                )
            } catch (e: IOException) {
                // A failure after the resource was closed by a Close action or shutdown follows
                // from that close and is not reported.
                if (!resource.closed.get()) {
                    queue.add(Input.Failed(action.id, "连接 ${action.host}:${action.port} 失败：${describe(e)}"))
                }
                return@newThread
            }
            queue.add(Input.Connected(action.id))
            readLoop(resource)
        }
        // Registering before the thread starts lets a Close action or shutdown arriving during the
        // connect attempt close the socket and abort it.
        if (!register(resource, thread)) {
            socket.closeQuietly()
            return
        }
        thread.start()
    }

    /** 在协议线程里同步写；对端不读、发送缓冲满时会阻塞在这里。 */
    private fun write(action: SessionAction.Write) {
        // Ids that are unknown, already removed by closeResource, or not TCP connections are
        // ignored.
        val resource = lookup(action.id) as? ConnectionResource ?: return
        try {
            resource.socket.getOutputStream().write(action.bytes)
        } catch (e: IOException) {
            if (!resource.closed.get()) {
                // Going through immediate means onIoError runs only after the rest of the current
                // batch has been executed.
                immediate.add { session.onIoError(action.id, "写 ${action.bytes.size} 字节失败：${describe(e)}", nowMillis()) }
            }
        }
    }

    /** 开一个连到远端的 UDP 套接字，本端端口由系统分配。 */
    private fun openUdp(action: SessionAction.OpenUdp) {
        // opened holds the socket once constructed so a failing connect can still close it; if the
        // constructor itself fails it stays null.
        var opened: DatagramSocket? = null
        val socket = try {
            // Port 0 binds an ephemeral local port; connecting the DatagramSocket limits send and
            // receive to that remote address, which is why sendUdp can build packets without a
            // destination.
            DatagramSocket(InetSocketAddress(InetAddress.getByName(action.localHost), 0)).also {
                opened = it
                it.connect(InetSocketAddress(InetAddress.getByName(action.remoteHost), action.remotePort))
            }
        } catch (e: IOException) {
            opened?.closeQuietly()
            val message = "开 UDP（${action.localHost} → ${action.remoteHost}:${action.remotePort}）失败：${describe(e)}"
            immediate.add { session.onIoError(action.id, message, nowMillis()) }
            return
        }
        val resource = UdpResource(action.id, socket, options.buffersPerConnection, options.readBufferBytes)
        val thread = newThread(action.channel, action.id) { udpLoop(resource) }
        if (!register(resource, thread)) {
            socket.closeQuietly()
            return
        }
        thread.start()
    }

    /** 在指定的本端地址和端口上绑 UDP 套接字，成功后报告实际端口。 */
    private fun bindUdp(action: SessionAction.BindUdp) {
        // Only the constructor can fail here, so on error there is no socket reference to close.
        val socket = try {
            DatagramSocket(InetSocketAddress(InetAddress.getByName(action.localHost), action.localPort))
        } catch (e: IOException) {
            val message = "绑 UDP（${action.localHost}:${action.localPort}）失败：${describe(e)}"
            immediate.add { session.onIoError(action.id, message, nowMillis()) }
            return
        }
        val resource = UdpResource(action.id, socket, options.buffersPerConnection, options.readBufferBytes)
        val thread = newThread(action.channel, action.id) { udpLoop(resource) }
        if (!register(resource, thread)) {
            socket.closeQuietly()
            return
        }
        thread.start()
        // With localPort 0 the reported port is the one the system picked; UDP binds reuse
        // onListening to report it.
        val localPort = socket.localPort
        immediate.add { session.onListening(action.id, localPort, nowMillis()) }
    }

    private fun sendUdp(action: SessionAction.SendDatagram) {
        val resource = lookup(action.id) as? UdpResource ?: return
        try {
            // The packet carries no address, so it goes to the peer the socket was connected to in
            // openUdp.
            resource.socket.send(DatagramPacket(action.bytes, action.bytes.size))
        } catch (e: IOException) {
            if (!resource.closed.get()) {
                immediate.add { session.onIoError(action.id, "发 UDP 数据报失败：${describe(e)}", nowMillis()) }
            }
        }
    }

    /**
     * Each datagram takes a whole pool buffer; receive truncates datagrams longer than
     * readBufferBytes, and packet.length gives the bytes actually stored.
     */
    private fun udpLoop(udp: UdpResource) {
        while (true) {
            val buffer = udp.pool.take(udp.closed) ?: return
            val packet = DatagramPacket(buffer, buffer.size)
            try {
                udp.socket.receive(packet)
            } catch (e: IOException) {
                udp.pool.give(buffer)
                if (!udp.closed.get()) queue.add(Input.Failed(udp.id, "收 UDP 失败：${describe(e)}"))
                return
            }
            queue.add(Input.Datagram(udp.id, buffer, packet.length, udp.pool))
        }
    }

    private fun closeResource(id: Int) {
        // Removing the entry first means later writes or sends to this id are ignored and shutdown
        // does not close it again.
        val resource = synchronized(lock) { resources.remove(id) } ?: return
        resource.close()
    }

    // ---- 线程 ----

    private fun acceptLoop(listener: ListenerResource, action: SessionAction.Listen) {
        // 只接受本端地址符合 requireLocalHost 的第一条连接，不符合的关掉继续等。
        val socket: Socket
        // Connections whose local address string differs from requireLocalHost, such as ones
        // reaching a wildcard listener through another interface, are closed and the loop keeps
        // accepting.
        try {
            while (true) {
                val candidate = listener.server.accept()
                val localHost = candidate.localAddress?.hostAddress
                if (action.requireLocalHost == null || localHost == action.requireLocalHost) {
                    socket = candidate
                    break
                }
                options.log(
                    "${action.channel.label}：本端地址不是 ${action.requireLocalHost} 的连接（经 $localHost），已关闭"
                )
                candidate.closeQuietly()
            }
        } catch (e: IOException) {
            if (!listener.closed.get()) {
                queue.add(Input.Failed(action.id, action.channel.label + "监听出错：${describe(e)}"))
            }
            return
        }

        // The accepted connection is registered under acceptId, separate from the listener's id,
        // and this same thread becomes its reader, so no new thread is registered.
        val resource = ConnectionResource(action.acceptId, socket, options.buffersPerConnection, options.readBufferBytes)
        if (!register(resource, thread = null)) {
            socket.closeQuietly()
            return
        }

        // 这个监听只接一条连接，之后来的都关掉。
        rejectExtraConnections(listener, action)

        // An empty host is reported when the socket has no remote address.
        val remoteHost = socket.inetAddress?.hostAddress ?: ""
        // Accepted is queued before the first read, so onAccepted comes before any Data for
        // acceptId.
        queue.add(Input.Accepted(action.acceptId, remoteHost))
        readLoop(resource)
    }

    /** 第一条连接之后继续 accept，把多余的连接都关掉，只记前几条的日志。 */
    private fun rejectExtraConnections(listener: ListenerResource, action: SessionAction.Listen) {
        // The loop ends only when accept throws, as it does once the listener is closed; logging
        // stops after MAX_REJECT_LOGS (3) rejections, the third line noting that later ones go
        // unlogged.
        val thread = newThread(action.channel, action.id) {
            var rejected = 0
            while (true) {
                val extra = try {
                    listener.server.accept()
                } catch (e: IOException) {
                    if (!listener.closed.get()) {
                        options.log("${action.channel.label}：等多余连接时出错（${describe(e)}），不再理会")
                    }
                    return@newThread
                }
                extra.closeQuietly()
                rejected += 1
                if (rejected <= MAX_REJECT_LOGS) {
                    options.log(
                        "${action.channel.label}：这个监听已经接受过一条连接，又连进来一条（来自 ${extra.inetAddress?.hostAddress}），已关闭" +
                            (if (rejected == MAX_REJECT_LOGS) "；之后的不再记" else ""),
                    )
                }
            }
        }
        // The closingAll check and the registration share one lock, so a thread is either joined
        // at shutdown or never started.
        val alreadyClosing = synchronized(lock) {
            if (!closingAll) {
                threads += thread
            }
            closingAll
        }
        // closeEverything 已经开始时不再启动线程。
        if (!alreadyClosing) {
            thread.start()
        }
    }

    /**
     * Runs until end of stream, a read error or the connection closing; each read goes to the
     * queue as Data in its own pool buffer, so reading pauses once all buffers are waiting on the
     * protocol thread.
     */
    private fun readLoop(connection: ConnectionResource) {
        // 缓冲块用完时 take 会等，直到协议线程还回一块或连接关闭。
        val inputStream = try {
            connection.socket.getInputStream()
        } catch (e: IOException) {
            if (!connection.closed.get()) {
                queue.add(Input.Failed(connection.id, "取输入流失败：${describe(e)}"))
            }
            return
        }

        while (true) {
            val buffer = connection.pool.take(connection.closed) ?: return
            val read = try {
                inputStream.read(buffer)
            } catch (e: IOException) {
                connection.pool.give(buffer)
                if (!connection.closed.get()) {
                    queue.add(Input.Failed(connection.id, "读失败：${describe(e)}"))
                }
                return
            }
            when {
                // A negative read means end of stream; Closed is sent only if the runner did not
                // close the socket itself.
                read < 0 -> {
                    connection.pool.give(buffer)
                    if (!connection.closed.get()) {
                        queue.add(Input.Closed(connection.id))
                    }
                    return
                }
                read == 0 -> {
                    // 没读到数据：还回缓冲继续读。
                    connection.pool.give(buffer)
                    continue
                }
                else -> queue.add(Input.Data(connection.id, buffer, read, connection.pool))
            }
        }
    }

    private fun lookup(id: Int): Resource? = synchronized(lock) { resources[id] }

    /**
     * Returns false once closeEverything has started, and callers then close the socket
     * themselves.
     */
    private fun register(resource: Resource, thread: Thread?): Boolean = synchronized(lock) {
        if (closingAll) return false
        resources[resource.id] = resource
        if (thread != null) threads += thread
        true
    }

    /**
     * closingAll is set in the same critical section that empties the map, so nothing registered
     * afterwards can miss the snapshot and stay open.
     */
    private fun closeEverything() {
        val all = synchronized(lock) {
            closingAll = true
            resources.values.toList().also { resources.clear() }
        }
        // 按登记的逆序关闭。
        all.asReversed().forEach { it.close() }
    }

    /**
     * All threads share one deadline of stopGraceMillis, so with the default 3000 ms a slow first
     * thread leaves less time for the rest; threads still alive are only logged.
     */
    private fun joinThreads() {
        val snapshot = synchronized(lock) { threads.toList() }
        val deadline = nowMillis() + options.stopGraceMillis
        for (thread in snapshot) {
            val remaining = deadline - nowMillis()
            if (remaining > 0) {
                try {
                    thread.join(remaining)
                } catch (_: InterruptedException) {
                    // The interrupt status is restored and the remaining threads are not waited
                    // for.
                    Thread.currentThread().interrupt()
                    return
                }
            }
            if (thread.isAlive) {
                options.log("线程 ${thread.name} 没能按时退出")
            }
        }
    }

    /**
     * Names follow the pattern threadName-<lowercased channel name>-<id>, so each socket thread
     * can be told apart by channel and action id.
     */
    private fun newThread(channel: SessionChannel, id: Int, body: () -> Unit): Thread =
        Thread(body, "${options.threadName}-${channel.name.lowercase()}-$id").apply { isDaemon = true }

    private companion object {
        const val MAX_REJECT_LOGS = 3
        const val POOL_WAIT_MILLIS = 200L

        /** 协议线程在队列上一次最多睡多久。 */
        const val IDLE_WAIT_MILLIS = 1_000L

        /**
         * Monotonic milliseconds from nanoTime, unaffected by wall-clock changes; only differences
         * mean anything, and every time passed to SessionLogic uses this clock.
         */
        fun nowMillis(): Long = System.nanoTime() / 1_000_000L

        /**
         * An exception with no message yields just its simple class name, for example
         * "IOException".
         */
        fun describe(e: Throwable): String = "${e.javaClass.simpleName}${e.message?.let { "：$it" } ?: ""}"

        fun Closeable.closeQuietly() {
            try {
                close()
            } catch (_: IOException) {
                // 关闭时的异常忽略。
            }
        }

        // DatagramSocket.close 不抛受检异常。
        fun DatagramSocket.closeQuietly() {
            close()
        }
    }
}
