/*
 * Runs a SessionLogic over a USB NTB link by acting as a user-space IP endpoint. A receive thread
 * reads USB blocks, splits them into Ethernet frames and queues them. The protocol thread takes
 * each frame off that queue, removes the Ethernet header, feeds the IP packet to UserSpaceStack,
 * and passes accepted connections, reassembled bytes, datagrams and closes to the session. The
 * session's actions come back through execute into the stack. Outbound IP packets get an Ethernet
 * header, are framed as NTB blocks and are queued for a send thread. The three threads share only
 * the running flag, the two queues and the lock-guarded resource maps.
 */
package io.github.zalroza.openhc.connection.stack

import io.github.zalroza.openhc.core.common.MalformedMessageException
import io.github.zalroza.openhc.core.session.SessionAction
import io.github.zalroza.openhc.core.session.SessionChannel
import io.github.zalroza.openhc.core.session.SessionEvent
import io.github.zalroza.openhc.core.session.SessionLogic
import io.github.zalroza.openhc.core.session.SessionOutput
import io.github.zalroza.openhc.platform.net.Ethernet
import io.github.zalroza.openhc.platform.net.EthernetEndpoint
import io.github.zalroza.openhc.platform.net.Ntb16
import io.github.zalroza.openhc.platform.net.NtbPort
import io.github.zalroza.openhc.platform.net.NtbPortError
import io.github.zalroza.openhc.platform.net.stack.UserSpaceStack
import io.github.zalroza.openhc.platform.net.tcp.TcpState
import io.github.zalroza.openhc.platform.net.tcp.TcpTuple

import java.io.Closeable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * USB 链路上的协议运行器：把 [SessionLogic] 接到一条 USB NTB 链路上。
 *
 * 一头接 [NtbPort]，一头接 [EthernetEndpoint]（剥以太网壳）+ [UserSpaceStack]（用户态 TCP/UDP），
 * 再把协议栈产出的连接、数据和数据报递给 [SessionLogic]。会话状态只在协议线程里动；
 * USB 读、USB 写各占一条线程，外面只往里投递任务。
 *
 * @param link USB NTB 链路。
 * @param carAddress 伪装成车的那个 IP。
 * @param options 调参与日志钩子。
 */
class UsbSocketRunner(
    private val session: SessionLogic,
    private val events: (SessionEvent) -> Unit,
    private val link: NtbPort,
    private val carAddress: ByteArray,
    private val options: Options = Options(),
) : Closeable {

    /**
     * Tuning knobs and the log hook. Every limit below is checked against the live stream: frames
     * over maxFrameBytes are dropped in both directions, and maxQueuedBlocks bounds the outbound
     * queue.
     */
    class Options(
        val carMac: ByteArray = EthernetEndpoint.DEFAULT_CAR_MAC,
        /** 从协议栈读 TCP 数据用的缓冲大小。 */
        val readBufferBytes: Int = 64 * 1024,
        val stopGraceMillis: Long = 3_000,
        val threadName: String = "openhc-usb-stack",
        val log: (String) -> Unit = {},
        val idlePollMillis: Long = 20,
        val connectTimeoutMillis: Long = 5_000,
        /** USB 批量读单次超时。超时短，读线程才能及时醒来查看运行标志。 */
        val usbReadTimeoutMillis: Int = 500,
        /** 连续批量读失败至少这么多次（且满足下面的时长），才判定链路断开。 */
        val maxConsecutiveUsbErrors: Int = 25,
        /** 启动后这段时间内的读失败不触发断链判定。 */
        val startupGraceMillis: Long = 5_000,
        /** 连续读失败还得持续这么久，才判定链路断开。 */
        val minErrorDurationMillis: Long = 1_500,
        /** 收发帧大小上限。 */
        val maxFrameBytes: Int = 2048,
        /** 发队列上限。满了就丢最老的块并计数。 */
        val maxQueuedBlocks: Int = 128,
    )

    /** 协议线程异常结束的原因；正常结束为 null。 */
    @Volatile
    var failure: Throwable? = null
        /**
         * Written only in runLoop's catch block, just before the termination latch is released. A
         * caller that sees isTerminated can therefore read the final value.
         */
        private set

    /** 是否因为 USB 读持续出错而判定链路断开。 */
    @Volatile
    var linkLost: Boolean = false
        /**
         * Set only by receiveLoop, when the error thresholds are met and the reclaim attempt
         * fails. A normal stop() leaves it false.
         */
        private set

    /**
     * Handles Ethernet framing on both sides: it unwraps phone frames into IP packets and wraps
     * stack packets with the phone's MAC.
     */
    private val endpoint = EthernetEndpoint(carAddress, options.carMac)
    /**
     * Used only from the protocol thread, so the stack itself needs no locking here.
     */
    private val stack = UserSpaceStack(carAddress)

    /**
     * One queue item comes in three kinds. A data frame has length > 0. A task frame has length 0
     * and a non-null task. A wake-up sentinel has length 0 and no task. runLoop tells them apart
     * by exactly these two fields.
     */
    private class Frame(val data: ByteArray, val length: Int, val task: ((Long) -> List<SessionOutput>)? = null)

    // 生命周期
    private val lock = Any()
    /**
     * Volatile because close() compares it with the calling thread to avoid waiting on itself.
     */
    @Volatile private var loopThread: Thread? = null
    private var receiveThread: Thread? = null
    private var sendThread: Thread? = null
    /**
     * Guarded by lock. Both start() and close() set it, so after close() on an unstarted runner,
     * start() fails its check.
     */
    private var started = false

    // 资源
    private val resources = LinkedHashMap<Int, Resource>()
    /**
     * Outgoing connects not yet reported as connected or failed. Keyed by session id and checked
     * on every tick.
     */
    private val pendingConnects = LinkedHashMap<Int, PendingConnect>()
    /**
     * Remote host and port per UDP id opened with OpenUdp. It is touched only from execute paths,
     * which all run on the protocol thread, so it has no lock.
     */
    private val remoteUdpTargets = HashMap<Int, Pair<String, Int>>()
    /**
     * Unbounded. The receive thread, submit() and stop() all add to it. Only runLoop takes from
     * it.
     */
    private val inboundFrames = LinkedBlockingQueue<Frame>()
    /**
     * Starts true and only ever goes to false. stop(), a detected link loss and runLoop's finally
     * block all clear it. All three loops stop on it.
     */
    private val running = AtomicBoolean(true)
    /**
     * Released exactly once: by runLoop's finally block, or by close() when start() never ran.
     */
    private val terminated = CountDownLatch(1)

    // 遥测
    private val framesFromPhone = AtomicLong()
    private val framesToPhone = AtomicLong()
    private val malformedNtb = AtomicLong()

    /**
     * True once the protocol thread has finished, or close() has been called without start(). The
     * USB threads may still be running briefly at that point.
     */
    val isTerminated: Boolean get() = terminated.count == 0L

    /** 起读线程、协议线程和发送线程。只能调一次。 */
    fun start() {
        // The check-and-set under the lock makes a second start(), or a start() after an unstarted
        // close(), throw instead of spawning duplicate threads.
        synchronized(lock) {
            check(!started) { "start 只能调用一次" }
            started = true
        }
        // USB 读、协议循环、USB 写各占一条线程：USB 读写阻塞时不拖住协议循环。
        receiveThread = Thread({ receiveLoop() }, "${options.threadName}-usb").apply { isDaemon = true }
        // The receive thread starts first so frames can queue up while the protocol thread runs
        // session.start.
        receiveThread?.start()
        loopThread = Thread({ runLoop() }, options.threadName).apply { isDaemon = true }
        loopThread?.start()
        sendThread = Thread({ sendLoop() }, "${options.threadName}-send").apply { isDaemon = true }
        sendThread?.start()
    }

    /** 请求停止（非阻塞）。收尾在协议线程里做。 */
    fun stop() {
        // Non-blocking. runLoop sees the flag after the sentinel wakes its poll. The USB threads
        // notice it at their next timeout, which is at most the read timeout or 200 ms.
        running.set(false)
        // 协议线程可能正卡在 inboundFrames.poll() 上——塞一个空帧叫醒它。
        inboundFrames.add(Frame(STOP_MARKER, 0))
    }

    /**
     * Runs the task on the protocol thread with the current monotonic millisecond time and
     * executes the outputs it returns. After stop(), only a task frame that is already the one
     * being polled still runs; later ones are dropped.
     */
    fun submit(task: (Long) -> List<SessionOutput>) {
        inboundFrames.add(Frame(STOP_MARKER, 0, task))
    }

    fun awaitTermination(timeoutMillis: Long): Boolean =
        terminated.await(timeoutMillis, TimeUnit.MILLISECONDS)

    /**
     * Safe to call from any thread, including the protocol thread through an event callback. In
     * that case it only requests the stop and returns.
     */
    override fun close() {
        // 从没启动过：没有协议线程会去放行终止屏障，这里标记后直接放行。
        synchronized(lock) {
            // With no threads ever started, nothing would release the latch, so awaitTermination
            // would block forever without this countdown.
            if (!started) {
                started = true
                terminated.countDown()
                return
            }
        }
        stop()
        // 在协议线程自己里被调时，不能等自己结束。
        if (Thread.currentThread() === loopThread) return
        // Waits up to stopGraceMillis for the protocol thread. The USB threads are then joined
        // with the same grace period each, so the worst-case wait is three times stopGraceMillis.
        if (!awaitTermination(options.stopGraceMillis)) {
            options.log("协议线程没有按时结束")
        }
        // 读线程和发送线程也各等一会儿。
        receiveThread?.let { thread ->
            try { thread.join(options.stopGraceMillis) } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
            }
        }
        sendThread?.let { thread ->
            try { thread.join(options.stopGraceMillis) } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
            }
        }
        // Drops any NTB blocks the send thread had not written before it exited.
        outboundBlocks.clear()
    }

    // ---------------------------------------------------------------------
    // 读线程：USB 读出的字节 → 拆 NTB → 帧进协议队列。**所有跟 USB 输入相关的决策都在
    // 这里**——它独占接收方向，协议循环碰不着。
    // ---------------------------------------------------------------------

    private fun receiveLoop() {
        // Sized from the link's receive size, so one receive call can hold a whole NTB block.
        val buffer = ByteArray(link.receiveSize)
        // Ntb16.parse calls this once per datagram in the block. It counts accepted frames and
        // queues a private copy of each.
        val sink = Ntb16.DatagramSink { frame, offset, length ->
            // 丢掉空帧和超长帧。
            if (length <= 0 || length > options.maxFrameBytes) return@DatagramSink
            // Counts only frames within 1..maxFrameBytes. With the default 2048, a 2049-byte
            // datagram is skipped without being counted.
            framesFromPhone.incrementAndGet()
            // 帧必须拷出来入队——buffer 下一轮 receive 就被覆写了。
            inboundFrames.add(Frame(frame.copyOfRange(offset, offset + length), length))
        }
        // Wall-clock time, used only for the startup grace period. The protocol thread uses the
        // monotonic now() instead.
        val startMillis = System.currentTimeMillis()
        var consecutiveUsbErrors = 0
        // 连续失败的起始点——时长闸的基准，清零时一并清掉。
        var errorBurstStartMillis = 0L
        // Both counters grow for the whole loop and exist only to thin the log output.
        var timeoutCycles = 0L
        var loggedFrames = 0L
        // Allows one successful reclaim per runner. A later burst of errors goes straight to link
        // loss.
        var reclaimAttempted = false
        var errorCycles = 0L
        while (running.get()) {
            // A thrown exception counts the same as a negative return: one failed read.
            val length = try {
                link.receive(buffer, options.usbReadTimeoutMillis)
            } catch (e: Exception) {
                -1
            }
            if (length < 0) {
                // Logs on failures 1, 51, 101 and so on. errorCycles is never reset, so the
                // spacing carries across separate bursts.
                errorCycles++
                if (errorCycles % 50 == 1L) {
                    // Adds the port's last error text only when the link also implements
                    // NtbPortError.
                    val reason = (link as? NtbPortError)?.lastError?.let { "：$it" } ?: ""
                    options.log("USB 读返回 $length（第 $errorCycles 次），继续重试$reason")
                }
                // 这一串失败的持续时长从第一次失败算起；启动宽限期内的失败不触发断链判定。
                if (consecutiveUsbErrors == 0) {
                    // Marks the start of the burst, so the duration check measures from the first
                    // failure and not from the threshold crossing.
                    errorBurstStartMillis = System.currentTimeMillis()
                }
                consecutiveUsbErrors++
                val now = System.currentTimeMillis()
                // All three gates must pass. With the defaults, reads that fail instantly still
                // sleep 20 ms each, so 25 failures take about 500 ms. The 1,500 ms duration
                // therefore decides, after roughly 75 failures, and nothing fires before 5,000 ms
                // from thread start.
                val beyondGrace = now - startMillis >= options.startupGraceMillis
                val burstDuration = now - errorBurstStartMillis
                val durationProven = burstDuration >= options.minErrorDurationMillis
                if (beyondGrace && durationProven &&
                    consecutiveUsbErrors >= options.maxConsecutiveUsbErrors) {
                    // 读失败分不清是接口被别的进程抢了还是真断了：先试着抢回一次，抢不回才算断开。
                    val port = link as? NtbPortError
                    // A successful reclaim resets the burst and retries reading. If the link is
                    // not an NtbPortError, or reclaim returns false, the link is declared lost.
                    if (!reclaimAttempted && port != null && port.reclaim()) {
                        options.log("USB 接口被别的进程抢走过，已重新抢回来，继续收发")
                        reclaimAttempted = true
                        errorBurstStartMillis = 0L
                        consecutiveUsbErrors = 0
                        continue
                    }
                    // Set before running goes false, so a caller that waits for termination and
                    // then reads linkLost sees true.
                    linkLost = true
                    options.log(
                        "USB 读连续出错 $consecutiveUsbErrors 次（持续 ${burstDuration}ms）" +
                        "，判定链路断开"
                    )
                    // 停下并塞哨兵叫醒协议循环。
                    running.set(false)
                    // Wakes runLoop at once instead of after its poll timeout. runLoop then exits
                    // because running is false.
                    inboundFrames.add(Frame(STOP_MARKER, 0))
                    return
                }
                // An interrupt ends the loop without marking the link lost.
                try { Thread.sleep(20) } catch (e: InterruptedException) { return }
                continue
            } else if (length == 0) {
                // 读超时不算错误，不累计。
                timeoutCycles++
                if (timeoutCycles % 20 == 1L) {
                    // Logs on timeouts 1, 21, 41 and so on, with the running frame count as a
                    // liveness hint.
                    options.log("USB 读超时无数据（第 $timeoutCycles 次），已收帧 ${framesFromPhone.get()}")
                }
            } else {
                // Logs on every successful read until the first frame has been counted, not just
                // once.
                if (loggedFrames == 0L) options.log("首次从 USB 读到 $length 字节")
                try {
                    // May queue several frames from one block. Frames that pass through the sink
                    // before an exception stays queued.
                    Ntb16.parse(buffer, 0, length, sink)
                    if (framesFromPhone.get() > loggedFrames) {
                        loggedFrames = framesFromPhone.get()
                        // Logs totals up to 5 and then multiples of 200. Because one block can add
                        // several frames, a multiple of 200 can be skipped over and never logged.
                        if (loggedFrames <= 5 || loggedFrames % 200 == 0L) {
                            options.log("累计收到 $loggedFrames 个以太网帧")
                        }
                    }
                } catch (e: MalformedMessageException) {
                    // Every bad block is counted, but only the first one in the runner's life is
                    // logged, for each of the two catch branches.
                    if (malformedNtb.incrementAndGet() == 1L) {
                        options.log("收到格式不对的 NTB：${e.message}")
                    }
                } catch (e: Exception) {
                    if (malformedNtb.incrementAndGet() == 1L) {
                        options.log("解析 NTB 出错：${describe(e)}")
                    }
                }
            }
            // 任何非错误轮次（超时也算——它说明链路活着）都清零整段错误计时。
            errorBurstStartMillis = 0L
            // Reached after data or a timeout, so any read that is not a failure breaks the
            // consecutive-error chain, and the count restarts from zero.
            consecutiveUsbErrors = 0
        }
    }

    // ---------------------------------------------------------------------
    // 协议循环：收帧 → 喂没壳的 IP 包进协议栈 → 协议栈有啥结果就递给大脑、大脑的动作
    // 再落回协议栈。**不碰 USB 读**——可读帧由读线程喂进队列。
    // ---------------------------------------------------------------------

    private fun runLoop() {
        try {
            // The session's initial actions (listens, binds, connects) are applied before any
            // frame is handled.
            execute(session.start(now()))
            while (!session.isEnded && running.get()) {
                // Blocks at most waitMillis(), so stack timers and session ticks still fire when
                // no frames arrive.
                val frame = inboundFrames.poll(waitMillis(), TimeUnit.MILLISECONDS)
                // 停止后，这次取到的帧若带数据或任务仍处理完；哨兵和空等直接退出。
                if (!running.get() && (frame == null || frame.length == 0 && frame.task == null)) break
                if (frame != null) {
                    // A task frame runs its task and skips frame handling. A sentinel taken while
                    // still running falls through with nothing to do.
                    frame.task?.let { execute(it.invoke(now())) } ?: run {
                        if (frame.length > 0) handleFrame(frame)
                    }
                }
                // Runs after every wake-up, so stack timers, connect timeouts and output draining
                // advance even on idle polls.
                tick()
                // Reads nextTickAtMillis once, then fires onTick only if that moment has passed
                // and the session has not ended meanwhile.
                session.nextTickAtMillis?.let { if (!session.isEnded && now() >= it) execute(session.onTick(now())) }
            }
        } catch (e: Throwable) {
            // 记下终止原因供外面查看；Error 也一并接住，协议线程不静默死掉。
            failure = e
            // Throwable is caught so that Errors also release the latch in the finally block.
            options.log("协议线程意外结束：${describe(e)}")
        } finally {
            // Clearing running here also stops the receive and send threads when the session ends
            // on its own or fails.
            running.set(false)
            terminated.countDown()
        }
    }

    /** 距下一个时限还要多久：取大脑的 tick 与协议栈定时器里最早的那个，都没有才按闲置节拍醒。 */
    private fun waitMillis(): Long {
        // Example: a session tick due in 7 ms and a stack timer due in 3 ms give a 3 ms wait. An
        // overdue time gives 0. A time 500 ms away is capped at idlePollMillis, which defaults to
        // 20.
        val next = listOfNotNull(session.nextTickAtMillis, stack.nextTimeoutMillis()).minOrNull()
        return if (next != null) (next - now()).coerceIn(0, options.idlePollMillis) else options.idlePollMillis
    }

    /**
     * Counts handled frames only to limit detailed logging to the first 20.
     */
    private val handledFrames = AtomicLong()

    /**
     * The endpoint may answer directly, for example with replies to the phone through sendToPhone,
     * or pass an IP packet to the stack. drainStack then pushes out whatever the stack produced.
     */
    private fun handleFrame(frame: Frame) {
        val handled = handledFrames.incrementAndGet()
        try {
            // Errors are logged and swallowed so one bad frame cannot end the protocol thread.
            // drainStack still runs afterwards.
            val inbound = endpoint.handleFromPhone(frame.data, 0, frame.length, endpointOutput)
            // 头 20 帧记下帧的概况，便于排查链路。
            if (handled <= 20) {
                options.log("收到帧：${describeFrame(frame)} → $inbound")
            }
        } catch (e: Exception) {
            options.log("处理帧出错：${describe(e)}")
        }
        drainStack(now())
    }

    /** 以太网端点的出口：发往手机的帧走 USB，解出的 IP 包交给协议栈。 */
    private val endpointOutput = object : EthernetEndpoint.Output {
        // Called by the endpoint for frames it builds itself. The frame goes straight to NTB
        // framing and the send queue.
        override fun sendToPhone(frame: ByteArray, offset: Int, length: Int) {
            sendEthernetFrame(frame, offset, length)
        }

        override fun deliverToTunnel(packet: ByteArray, offset: Int, length: Int) {
            // Feeds the unwrapped packet into the stack with the current time. The stack's
            // responses are collected later by drainStack.
            stack.onIpv4Packet(packet, offset, length, now())
        }
    }

    /** 把一帧以太网描述出来——想知道手机到底从哪发的包、发了啥。 */
    private fun describeFrame(frame: Frame): String {
        // Uses fixed Ethernet, ARP and IPv4 offsets. The EtherType is at bytes 12–13. The ARP
        // opcode is at 20–21, the sender IP at 28 and the target IP at 38, so 42 bytes are
        // required. The IPv4 protocol is at 23, the source at 26 and the destination at 30, so 34
        // bytes are required.
        if (frame.length < Ethernet.HEADER_LENGTH) return "太短(${frame.length})"
        val etherType = ((frame.data[12].toInt() and 0xFF) shl 8) or (frame.data[13].toInt() and 0xFF)
        val sb = StringBuilder("len=${frame.length} etherType=0x${Integer.toHexString(etherType)}")
        if (etherType == Ethernet.TYPE_ARP && frame.length >= 42) {
            val op = ((frame.data[20].toInt() and 0xFF) shl 8) or (frame.data[21].toInt() and 0xFF)
            // targetMacOk looks only at the first two bytes of the ARP target MAC (bytes 32–33).
            // It is true if either byte is nonzero.
            sb.append(" ARP op=$op sender=${ip(frame, Ethernet.HEADER_LENGTH, 14)} target=${ip(frame, Ethernet.HEADER_LENGTH, 24)} " +
                "targetMacOk=${frame.data[32].toInt() != 0 || frame.data[33].toInt() != 0}")
        } else if (etherType == Ethernet.TYPE_IPV4 && frame.length >= 34) {
            val proto = frame.data[Ethernet.HEADER_LENGTH + 9].toInt() and 0xFF
            sb.append(" ip ${ip(frame, Ethernet.HEADER_LENGTH, 12)} -> ${ip(frame, Ethernet.HEADER_LENGTH, 16)} proto=$proto")
        }
        return sb.toString()
    }

    /**
     * Formats four bytes starting at base + off as dotted decimal, masking each byte to 0–255.
     */
    private fun ip(frame: Frame, base: Int, off: Int): String =
        (0..3).joinToString(".") { (frame.data[base + off + it].toInt() and 0xFF).toString() }

    // ---------------------------------------------------------------------
    // 协议栈 ↔ 大脑 的胶水
    // ---------------------------------------------------------------------

    /** 协议栈定时器到点、排空协议栈、再把它产出的资源递给大脑。 */
    private fun tick() {
        // Stack timers fire first, then connect states are checked. Retransmissions and closes
        // produced by the timers are sent and reported in the same pass.
        val now = now()
        stack.onTick(now)
        checkPendingConnects(now)
        drainStack(now)
    }

    /** 把协议栈堆积的出向包发出去，再把它重组/建好的资源事件递给大脑。 */
    private fun drainStack(now: Long) {
        // 协议栈要发的 IP 包包一层 NTB 走 USB。
        stack.takeOutboundPackets().forEach { sendIpPacket(it) }
        // 新接受的连接。
        while (true) {
            // Drains every pending accept. Each is matched to a listener by its local port only.
            val tcp = stack.acceptTcp() ?: break
            val resource = findListenByPort(tcp.tuple.localPort)
            // With no listener on that port, the connection is closed in the stack immediately and
            // the session is never told about it.
            if (resource == null) {
                options.log("accept 到连接但找不到对应监听（端口 ${tcp.tuple.localPort}），丢弃")
                stack.closeTcp(tcp.tuple, now)
                continue
            }
            // All accepts on one listener share its acceptId. A second accept replaces the first
            // in resources, and the replaced connection is closed.
            val previous = synchronized(lock) {
                // An accepted connection is stored under the listener's acceptId and replaces any
                // resource already held under that id; a replaced connection is closed in the stack.
                resources.put(resource.acceptId, Resource.Tcp(resource.acceptId, tcp.tuple))
            }
            (previous as? Resource.Tcp)?.let { stack.closeTcp(it.tuple, now) }
            val remote = TcpTuple.formatAddress(tcp.tuple.remoteAddress)
            // The remote host is the address string built by TcpTuple.formatAddress.
            execute(session.onAccepted(id = resource.acceptId, remoteHost = remote, nowMillis = now))
        }
        // 已重组的应用数据递给大脑。
        deliverReceivedData(now)
        // 已收 UDP 数据报递给大脑。
        deliverDatagrams(now)
        // 被关的连接发 onClosed。
        for (tcp in stack.takeClosedConnections()) {
            // Only connections still tracked as Tcp resources produce onClosed. One already
            // removed, for example by closeResource, is dropped silently.
            val id = findTcpId(tcp.tuple)
            if (id != null) {
                synchronized(lock) { resources.remove(id) }
                options.log("连接已关闭 —— ${tcp.tuple}：${tcp.reason}")
                execute(session.onClosed(id, now))
            }
        }
    }

    /** 把协议栈里每条连接的已重组字节递给大脑（read 成 ByteArray 入 onData）。 */
    private val readBuffer = ByteArray(options.readBufferBytes)
    /**
     * Reused on every call. This works only because deliverReceivedData runs on the protocol
     * thread alone.
     */
    private val tcpSnapshot = ArrayList<Resource.Tcp>()

    /**
     * Shares one read buffer across all connections and copies each chunk before handing it to the
     * session.
     */
    private fun deliverReceivedData(now: Long) {
        // 快照遍历，避免边遍历边 onData 改 resources。
        synchronized(lock) {
            tcpSnapshot.clear()
            // The snapshot is taken under the lock. onData may trigger actions that change
            // resources while the loop is running.
            resources.values.filterIsInstanceTo(tcpSnapshot)
        }
        for (resource in tcpSnapshot) {
            // A resource whose connection the stack no longer knows is skipped. Its onClosed comes
            // through takeClosedConnections.
            val conn = stack.connectionByTuple(resource.tuple) ?: continue
            while (true) {
                // Reads until the connection reports no more data, so one call drains everything
                // already reassembled.
                val n = conn.read(readBuffer)
                if (n <= 0) break
                // 拷成恰好长度再交给大脑——readBuffer 下一轮就被覆写。
                val data = if (n == readBuffer.size) readBuffer.copyOf() else readBuffer.copyOf(n)
                execute(session.onData(resource.id, data, 0, data.size, now))
            }
        }
    }

    /** 把协议栈攒的 UDP 数据报递给大脑（按目的端口找绑定句柄，不看源地址）。 */
    private fun deliverDatagrams(now: Long) {
        // Takes the stack's whole pending batch. Datagrams with no matching binding are logged and
        // lost.
        val batch = stack.takeDatagrams()
        if (batch.isEmpty()) return
        for (dg in batch) {
            val id = findUdpIdByPort(dg.destinationPort) ?: run {
                options.log("收到 UDP 数据报但找不到对应绑定（端口 ${dg.destinationPort}），丢弃")
                continue
            }
            // Counts only datagrams actually delivered to the session.
            datagramCount.incrementAndGet()
            execute(session.onDatagram(id, dg.payload, 0, dg.payload.size, now))
        }
    }

    /**
     * Returns the first UDP resource on that port in insertion order, so if two ids share a port,
     * the earlier one gets all the datagrams.
     */
    private fun findUdpIdByPort(port: Int): Int? =
        synchronized(lock) { resources.values.firstOrNull { it is Resource.Udp && it.port == port }?.id }
    private val datagramCount = java.util.concurrent.atomic.AtomicLong()

    /** 检查主动连接：建好的报 onConnected，消失或超时的报 onIoError。 */
    private fun checkPendingConnects(now: Long) {
        // Copied under the lock so entries can be removed while iterating, including from inside
        // the execute calls.
        val pendingSnapshot = synchronized(lock) { pendingConnects.values.toList() }
        val established = ArrayList<PendingConnect>()
        for (pending in pendingSnapshot) {
            // A null state means the stack has dropped the tuple, which is reported as closed. Any
            // state other than ESTABLISHED only counts toward the timeout.
            when (stack.stateOf(pending.tuple)) {
                TcpState.ESTABLISHED -> established.add(pending)
                null -> {
                    synchronized(lock) { pendingConnects.remove(pending.id) }
                    execute(session.onIoError(pending.id, "连接已关闭", now))
                }
                else -> if (now - pending.startedAt > options.connectTimeoutMillis) {
                    // Example: with the default 5,000 ms, a connect started at 1,000 ms fails at
                    // the first tick after 6,000 ms. Its Tcp entry stays in resources.
                    synchronized(lock) { pendingConnects.remove(pending.id) }
                    execute(session.onIoError(pending.id, "连接超时", now))
                }
            }
        }
        // onConnected is sent only after the scan, so session reactions cannot change the snapshot
        // mid-loop.
        for (pending in established) {
            synchronized(lock) { pendingConnects.remove(pending.id) }
            execute(session.onConnected(pending.id, now))
        }
    }

    /**
     * 把一个没壳的 IP 包包一层以太网头，交给 [sendEthernetFrame]。
     *
     * IP 包先拷进以太网帧的载荷位置（前面留 14 字节以太网头），头由端点直接写进同一块缓冲。
     */
    private fun sendIpPacket(ipPacket: ByteArray) {
        // The buffer is sized for the header plus the packet, and the packet is placed after the
        // header. This lets wrapForPhone write the header in place without a second copy.
        val scratch = ByteArray(ipPacket.size + Ethernet.HEADER_LENGTH)
        System.arraycopy(ipPacket, 0, scratch, Ethernet.HEADER_LENGTH, ipPacket.size)
        // Only WRAPPED sends anything. The other two outcomes log and drop the packet, so packets
        // produced before the phone's MAC is known are lost.
        when (endpoint.wrapForPhone(scratch, Ethernet.HEADER_LENGTH, ipPacket.size)) {
            EthernetEndpoint.Outbound.WRAPPED -> sendEthernetFrame(
                scratch, 0, endpoint.frameLength(scratch, Ethernet.HEADER_LENGTH),
            )
            EthernetEndpoint.Outbound.NO_PHONE_YET ->
                options.log("还不知道手机的 MAC，丢弃一个出向包")
            EthernetEndpoint.Outbound.DROPPED ->
                options.log("出向包格式不对，已丢弃")
        }
    }

    /** 把一帧以太网原地装成 NTB，交给发送队列。 */
    private fun sendEthernetFrame(frame: ByteArray, frameOffset: Int, frameLength: Int) {
        // Same bounds as inbound: zero-length frames and frames over maxFrameBytes are ignored
        // without a log line.
        if (frameLength <= 0 || frameLength > options.maxFrameBytes) return
        val layout = link.outLayout
        // The block length depends on the link's output layout and zero-length-packet size, so it
        // is computed before allocating the block.
        val blockLength = Ntb16.blockLength(layout, frameLength, link.zlpPacketSize)
        // 超过手机能收的块长上限，直接丢。
        if (blockLength > link.maxOutBlockLength) {
            // The limit is the link's maxOutBlockLength. An oversized frame is logged and dropped.
            options.log("帧太长，组出来的 NTB 超过手机能收的上限（$frameLength 字节 → $blockLength），已丢弃")
            return
        }
        val block = ByteArray(blockLength)
        // The frame is copied to the datagram offset of the layout. frameInPlace then fills in the
        // NTB headers around it.
        System.arraycopy(frame, frameOffset, block, layout.datagramOffset, frameLength)
        // 取序号和装帧放在同一把锁里。
        synchronized(sendLock) {
            // Any thread can reach this path through the endpoint or the stack drain. The lock
            // keeps sequence numbers in the same order as framing.
            Ntb16.frameInPlace(block, layout, frameLength, sequence.getAndIncrement(), link.zlpPacketSize)
        }
        // 队满先丢最老的再放。
        while (outboundBlocks.size >= options.maxQueuedBlocks) {
            // Example: with 128 blocks queued and the default limit of 128, one oldest block is
            // removed and counted before the new one is added. If another consumer empties the
            // queue first, the loop stops.
            if (outboundBlocks.poll() != null) droppedBlocks.incrementAndGet() else break
        }
        // Size check and add are separate steps. Concurrent producers could briefly push the queue
        // past maxQueuedBlocks.
        outboundBlocks.add(block)
    }

    /** NTB 序号，与装帧一起在 [sendLock] 下取用。 */
    private val sequence = AtomicInteger(0)
    /**
     * Guards only the sequence-and-frame step, not the queue.
     */
    private val sendLock = Any()

    // ---------------------------------------------------------------------
    // 发送线程：专管 USB 写。协议循环只把装好的 NTB 块入队，不等 USB 写完。
    // ---------------------------------------------------------------------

    /** 待发的 NTB 块；满了由 [sendEthernetFrame] 丢最老的。 */
    private val outboundBlocks = java.util.concurrent.LinkedBlockingQueue<ByteArray>()
    /**
     * Incremented each time the full queue forces the oldest block out.
     */
    private val droppedBlocks = java.util.concurrent.atomic.AtomicLong()
    /**
     * Counts every failed or throwing send. The total appears only in the thinned log line.
     */
    private val failedSends = java.util.concurrent.atomic.AtomicLong()

    /**
     * Polls with a 200 ms timeout so it rechecks running even when the queue stays empty. Blocks
     * still queued at exit are cleared by close().
     */
    private fun sendLoop() {
        while (running.get()) {
            val block = try {
                outboundBlocks.poll(200, TimeUnit.MILLISECONDS)
            } catch (e: InterruptedException) {
                return
            } ?: continue
            val sent = try {
                // Each block is sent whole with a 1,000 ms timeout. An exception is logged and
                // treated like a false return.
                link.send(block, block.size, SEND_TIMEOUT_MILLIS)
            } catch (e: Exception) { options.log("发帧出错：${describe(e)}"); false }
            if (sent) framesToPhone.incrementAndGet()
            else {
                // 发失败只当丢了这一帧，不拆会话。
                if (failedSends.incrementAndGet() % 50 == 1L) {
                    // Logged on failures 1, 51, 101 and so on. The block is not retried.
                    options.log("发帧失败（${block.size} 字节），已丢弃；累计失败 ${failedSends.get()} 次")
                }
            }
        }
    }

    // ---------------------------------------------------------------------
    // 动作执行
    // ---------------------------------------------------------------------

    private fun execute(outputs: List<SessionOutput>) {
        // Handlers may call the session again and execute its outputs recursively, for example
        // listen reporting onListening. Outputs are applied depth-first in list order.
        for (output in outputs) {
            when (output) {
                is SessionAction.Listen -> listen(output)
                is SessionAction.Connect -> connect(output)
                is SessionAction.Write -> write(output)
                is SessionAction.Close -> closeResource(output.id)
                is SessionAction.OpenUdp -> openUdp(output)
                is SessionAction.BindUdp -> bindUdp(output)
                is SessionAction.SendDatagram -> sendDatagram(output)
                is SessionEvent -> deliver(output)
            }
        }
    }

    /** 回调抛异常不能拖死协议线程：记一笔后忽略。 */
    private fun deliver(event: SessionEvent) {
        // Only Exceptions are caught. An Error from the callback reaches runLoop's catch block and
        // ends the thread.
        try {
            events(event)
        } catch (e: Exception) {
            options.log("事件回调抛出异常（${describe(e)}），已忽略")
        }
    }

    private fun listen(action: SessionAction.Listen) {
        // The stored port is whatever listenTcp returns. Accepts are matched against that value,
        // and the session learns it through onListening.
        val port = stack.listenTcp(action.port)
        synchronized(lock) {
            resources[action.id] = Resource.Listen(action.id, action.channel, port, action.acceptId)
        }
        execute(session.onListening(id = action.id, port = port, nowMillis = now()))
    }

    private fun connect(action: SessionAction.Connect) {
        // Only dotted-quad IPv4 text is accepted. A hostname or malformed address is reported as
        // an I/O error without touching the stack.
        val hostInt = ipv4ToInt(action.host) ?: run {
            execute(session.onIoError(action.id, "连接目标地址不合法：${action.host}", now()))
            return
        }
        val connection = stack.connectTcp(hostInt, action.port, now()) ?: run {
            execute(session.onIoError(action.id, "连接 ${action.host}:${action.port} 失败：连接数已满", now()))
            return
        }
        // The Tcp resource is registered before the connection is established. Writes can
        // therefore target it at once, and checkPendingConnects later reports the outcome.
        synchronized(lock) {
            resources[action.id] = Resource.Tcp(action.id, connection.tuple)
            pendingConnects[action.id] = PendingConnect(action.id, connection.tuple, now())
        }
    }

    private fun write(action: SessionAction.Write) {
        // Writes to an unknown id, or to a non-TCP id, are ignored without any event.
        val resource = synchronized(lock) { resources[action.id] } as? Resource.Tcp ?: return
        stack.writeTcp(resource.tuple, action.bytes, 0, action.bytes.size, now())
    }

    private fun openUdp(action: SessionAction.OpenUdp) {
        // Binds a stack-chosen local port (0 is passed). Unlike bindUdp, no onListening is
        // reported.
        val port = stack.bindUdp(0)
        synchronized(lock) { resources[action.id] = Resource.Udp(action.id, port) }
        // Remembers the target for sendDatagram. Only ids opened this way can send.
        remoteUdpTargets[action.id] = action.remoteHost to action.remotePort
    }

    /** 绑一个本地 UDP 端口，不记远端。 */
    private fun bindUdp(action: SessionAction.BindUdp) {
        // The session receives the port actually returned by the stack, which deliverDatagrams
        // matches against.
        val port = stack.bindUdp(action.localPort)
        synchronized(lock) { resources[action.id] = Resource.Udp(action.id, port) }
        options.log("绑 UDP 端口 ${action.localHost}:$port（${action.channel.name}）")
        // 绑成功就当场回报监听。
        execute(session.onListening(id = action.id, port = port, nowMillis = now()))
    }

    private fun sendDatagram(action: SessionAction.SendDatagram) {
        // Requires the id to be a UDP resource and to have a remote target from OpenUdp. An id
        // from BindUdp is logged and skipped.
        val resource = synchronized(lock) { resources[action.id] } as? Resource.Udp ?: return
        val (host, port) = remoteUdpTargets[action.id] ?: run {
            options.log("UDP 发送缺少目标地址（id=${action.id}）")
            return
        }
        // An unparsable stored host drops the datagram without logging.
        val hostInt = ipv4ToInt(host) ?: return
        // The outbound packets are flushed right away instead of waiting for the next drainStack.
        stack.sendUdp(hostInt, port, resource.port, action.bytes)
        // 把刚攒下的出向包立即发出。
        stack.takeOutboundPackets().forEach { sendIpPacket(it) }
    }

    private fun closeResource(id: Int) {
        // Sends no event to the session. A TCP close also removes the entry, so the later
        // closed-connection report finds no id and stays silent.
        val resource = synchronized(lock) { resources.remove(id) } ?: return
        when (resource) {
            is Resource.Listen -> stack.stopListening(resource.port)
            is Resource.Tcp -> stack.closeTcp(resource.tuple, now())
            is Resource.Udp -> Unit
        }
        // Clears the pending connect and the UDP target as well, so a closed id leaves nothing
        // behind in any map.
        synchronized(lock) { pendingConnects.remove(id) }
        remoteUdpTargets.remove(id)
    }

    // ---------------------------------------------------------------------
    // 内部类型
    // ---------------------------------------------------------------------

    private sealed class Resource(val id: Int) {
        /**
         * Listen entries hold the id that accepted connections are registered under. Tcp entries
         * hold the stack tuple, and Udp entries hold the bound local port.
         */
        class Listen(id: Int, val channel: SessionChannel, val port: Int, val acceptId: Int) : Resource(id)
        class Tcp(id: Int, val tuple: TcpTuple) : Resource(id)
        class Udp(id: Int, val port: Int) : Resource(id)
    }

    /**
     * startedAt uses the monotonic now() clock, the same one checkPendingConnects compares
     * against.
     */
    private class PendingConnect(val id: Int, val tuple: TcpTuple, val startedAt: Long)

    /**
     * Linear scan in insertion order. If two listeners share a port, the first one registered
     * wins.
     */
    private fun findListenByPort(port: Int): Resource.Listen? = synchronized(lock) {
        resources.values.filterIsInstance<Resource.Listen>().firstOrNull { it.port == port }
    }

    /**
     * Relies on TcpTuple equality and returns the first id holding an equal tuple.
     */
    private fun findTcpId(tuple: TcpTuple): Int? = synchronized(lock) {
        resources.values.filterIsInstance<Resource.Tcp>().firstOrNull { it.tuple == tuple }?.id
    }

    private fun ipv4ToInt(host: String): Int? {
        val parts = host.split('.')
        if (parts.size != 4) return null
        var v = 0
        for (p in parts) {
            val b = p.toIntOrNull() ?: return null
            if (b < 0 || b > 255) return null
            v = (v shl 8) or b
        }
        return v
    }

    /**
     * Monotonic milliseconds from nanoTime. It is immune to wall-clock changes but only meaningful
     * as differences within this process.
     */
    private fun now(): Long = System.nanoTime() / 1_000_000

    /**
     * Short form for log lines: exception class name plus message. The message may print as null.
     */
    private fun describe(t: Throwable): String = "${t.javaClass.simpleName}: ${t.message}"

    /**
     * SEND_TIMEOUT_MILLIS bounds each USB write. STOP_MARKER is one shared empty array used by
     * every sentinel and task frame; because their length is 0, it is never read.
     */
    companion object {
        /** 单次 USB 发帧超时。 */
        private const val SEND_TIMEOUT_MILLIS = 1_000

        /** 停止哨兵：零长帧，不带任务时只用来叫醒协议线程。 */
        private val STOP_MARKER = ByteArray(0)
    }
}
