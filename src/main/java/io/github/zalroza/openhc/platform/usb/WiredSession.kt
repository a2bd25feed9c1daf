/*
 * Runs one wired phone connection as a fixed pipeline on its own HandlerThread: find a phone in
 * normal USB mode, get USB permission, send carInfo, wait for the phone to re-enumerate as an NCM
 * network device, get permission again, open the VPN tunnel and the NCM link, then start the data
 * path. Device polls, receiver events, timeouts and data-path events all run as tasks on the
 * session handler, so the phase fields need no locks. Each phase change increments phaseToken, and
 * that retires delayed timeouts and permission checks left over from earlier phases. Every
 * failure, unplug or stop goes through end(), which releases resources, reports Ended once and
 * quits the thread.
 */
package io.github.zalroza.openhc.platform.usb

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock

import io.github.zalroza.openhc.platform.log.Log
import io.github.zalroza.openhc.platform.net.EthernetEndpoint
import io.github.zalroza.openhc.platform.net.NcmDataPath
import io.github.zalroza.openhc.platform.net.TunSpec
import io.github.zalroza.openhc.platform.net.VpnConsent
import io.github.zalroza.openhc.platform.net.VpnTunnel

import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * 有线连接会话。
 *
 * 依次：等手机、授权、发 carInfo、等手机切成 USB 网卡、开 TUN、开数据面。
 * 每一步失败都明确结束会话。
 *
 * 状态只在一个专属 HandlerThread 上更新，外部通过 [stop] 请求结束。
 */
class WiredSession(
    context: Context,
    private val config: WiredSessionConfig,
    private val callback: Callback,
) {

    /**
     * onStateChanged is called from setState, where a RuntimeException it throws is logged and
     * swallowed. An Exception thrown from onNetworkReady ends the session with ERROR.
     */
    interface Callback {
        /** 状态变化时在会话线程回调。 */
        fun onStateChanged(state: WiredState)

        /** 网络就绪、数据面启动前调用一次。 */
        fun onNetworkReady(network: WiredNetwork) {}
    }

    /**
     * Falls back to the given context when applicationContext is null. It is used for system
     * services, the receiver and the VPN tunnel.
     */
    private val app: Context = context.applicationContext ?: context
    /**
     * Prefixing the package name makes the permission broadcast action specific to this app. The
     * receiver matches on this exact string.
     */
    private val permissionAction = "${app.packageName}.openhc.WIRED_USB_PERMISSION"

    /**
     * Makes start() one-shot: a second call fails the check and throws IllegalStateException.
     */
    private val started = AtomicBoolean(false)
    /**
     * stop() can be called from any thread. This flag is read at begin, before each carInfo
     * attempt, after onNetworkReady, and through the cancelled lambda given to VpnTunnel.open.
     */
    @Volatile private var stopRequested = false

    /**
     * Any thread can read this, but only setState on the session thread writes it.
     */
    @Volatile var state: WiredState = WiredState.Idle
        private set

    private var thread: HandlerThread? = null
    /**
     * stop() reads this from the caller's thread. Before start() it is null, so an early stop()
     * only sets stopRequested, and begin() then ends with STOPPED.
     */
    @Volatile private var handler: Handler? = null

    // --- 仅读写于专属线程 ---------------------------------------------------
    private var phase = Phase.IDLE
    /**
     * Delayed runnables capture this value and do nothing if it has changed by the time they run.
     */
    private var phaseToken = 0
    private var usbManager: UsbManager? = null
    private var vpnTunnel: VpnTunnel? = null
    private var usbLink: NcmUsbLink? = null
    private var dataPath: NcmDataPath? = null
    private var staleNcm: Set<String> = emptySet()   // 发鉴权包前已存在的 ncm 网卡，跳过它们
    /**
     * Holds the phone's deviceName during the phone stages and the NCM device's deviceName
     * afterwards. Unplug checks and permission results are compared against it.
     */
    private var target: String? = null               // 当前正在处理的 USB 设备 deviceName
    /**
     * Holds the continuation for a pending permission. It is cleared before it runs, so a grant
     * seen by both the poll and the broadcast fires it only once.
     */
    private var onGranted: ((UsbDevice) -> Unit)? = null
    /**
     * Once true, the phone-wait timeout no longer fires and Ended reports replugRequired.
     */
    private var carInfoSent = false
    /**
     * Lets a later TUNNEL_CLOSED from the data path be reported as VPN_REVOKED instead.
     */
    @Volatile private var vpnRevoked = false
    private var receiverRegistered = false

    // --- 入口 ---------------------------------------------------------------

    /** 启动会话。只能调一次。 */
    fun start() {
        check(started.compareAndSet(false, true)) { "会话只能启动一次" }
        val t = HandlerThread(TAG).apply { start() }
        thread = t
        val h = Handler(t.looper)
        handler = h
        // If stop() runs concurrently, its end task may already be queued. Posting at the front
        // makes begin run first, and begin then sees stopRequested and ends with STOPPED.
        h.postAtFrontOfQueue { begin() }
    }

    /** 请求结束。线程安全，幂等。 */
    fun stop() {
        // The flag is set before posting, so the stop still takes effect if the handler does not
        // exist yet. Repeated calls are harmless because end() returns once the phase is ENDED.
        stopRequested = true
        handler?.post { end(WiredEndReason.STOPPED) }
    }

    // --- 流水线 -------------------------------------------------------------

    private fun begin() {
        // Only one session can hold ACTIVE. A second session ends with BUSY, and because end()
        // clears ACTIVE only when it holds this instance, the running session keeps its slot.
        if (!ACTIVE.compareAndSet(null, this)) {
            end(WiredEndReason.BUSY)
            return
        }
        if (stopRequested) {
            end(WiredEndReason.STOPPED)
            return
        }

        // The safe cast turns a missing or unexpected service into null instead of throwing.
        val manager = app.getSystemService(Context.USB_SERVICE) as? UsbManager
        if (manager == null) {
            end(WiredEndReason.USB_HOST_UNSUPPORTED)
            return
        }
        usbManager = manager
        // 未声明支持 USB 主机模式时只记日志，照常尝试
        if (!app.packageManager.hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
            log("系统没有声明支持 USB 主机模式，照常尝试")
        }

        // 先确认 VPN 许可
        when (val consent = VpnConsent.check(app)) {
            // The when is exhaustive. Each failure branch returns end(), which yields Unit.
            VpnConsent.Status.Granted -> Unit
            is VpnConsent.Status.NeedsUserConsent ->
                return end(WiredEndReason.VPN_CONSENT_REQUIRED)
            is VpnConsent.Status.Unavailable ->
                return end(WiredEndReason.VPN_UNAVAILABLE, consent.reason)
        }

        // The receiver is registered only after the checks pass; before that, end() skips
        // unregistering because receiverRegistered is false.
        registerReceiver()
        enterPhase(Phase.WAIT_PHONE)
        // 等手机的超时覆盖 WAIT_PHONE 和 PERMISSION_PHONE 两个阶段，不随阶段切换作废
        val phoneWaitMs = config.timeouts.phoneWaitMs
        // A value of zero or less disables the timeout. It is posted directly rather than through
        // scheduleTimeout, so it survives phase changes and instead checks the phase when it
        // fires. Returning to WAIT_PHONE after an unplug therefore does not restart the clock.
        if (phoneWaitMs > 0L) {
            handler?.postDelayed({
                if (!carInfoSent && (phase == Phase.WAIT_PHONE || phase == Phase.PERMISSION_PHONE)) {
                    end(WiredEndReason.PHONE_NOT_FOUND)
                }
            }, phoneWaitMs)
        }
        // Scans once right away, then hands over to the one-second poll.
        scanDevices()
        handler?.postDelayed(poll, POLL_INTERVAL_MS)
    }

    /** 定时轮询设备列表。 */
    private val poll = object : Runnable {
        override fun run() {
            // The poll stops rescheduling itself after end. end() also removes it from the queue.
            if (phase == Phase.ENDED) return
            scanDevices()
            handler?.postDelayed(this, POLL_INTERVAL_MS)
        }
    }

    private fun scanDevices() {
        val manager = usbManager ?: return
        // If reading the device list throws, this round is skipped and the next poll tries again.
        val devices = try {
            manager.deviceList.values.toList()
        } catch (e: RuntimeException) {
            // 读设备列表失败，等下一轮
            return
        }

        when (phase) {
            Phase.WAIT_PHONE -> {
                // 优先认普通状态的手机
                val phone = devices.firstOrNull { UsbDescriber.phoneMode(it) == PhoneUsbMode.NORMAL }
                if (phone != null) {
                    beginPhonePermission(phone)
                } else if (devices.any { UsbDescriber.phoneMode(it) == PhoneUsbMode.USB_DEBUGGING }) {
                    setState(WiredState.UsbDebuggingOn)
                } else {
                    setState(WiredState.WaitingForPhone)
                }
            }

            // 授权期间手机被拔：打回等待
            Phase.PERMISSION_PHONE -> if (devices.none { it.deviceName == target }) {
                backToWaitPhone("授权前手机被拔掉")
            }

            Phase.WAIT_NCM -> {
                // Skips NCM devices that already existed before carInfo was sent, so only a device
                // that appeared after the switch is accepted.
                val ncm = devices.firstOrNull {
                    it.deviceName !in staleNcm && UsbDescriber.phoneMode(it) == PhoneUsbMode.NCM
                }
                if (ncm != null) onNcmDevice(ncm)
            }

            // 网卡授权期间手机被拔：结束会话
            Phase.PERMISSION_NCM -> if (devices.none { it.deviceName == target }) {
                end(WiredEndReason.PHONE_UNPLUGGED)
            }

            // 数据面期间手机被拔：同样结束会话
            Phase.CONNECTED -> if (devices.none { it.deviceName == target }) {
                end(WiredEndReason.PHONE_UNPLUGGED)
            }

            Phase.IDLE, Phase.ENDED -> Unit
        }
    }

    private fun beginPhonePermission(device: UsbDevice) {
        target = device.deviceName
        enterPhase(Phase.PERMISSION_PHONE)
        log("发现手机 ${UsbDescriber.summary(device)} ${device.deviceName}")
        // Once permission is granted, the continuation sends carInfo on the session thread.
        awaitPermission(device, UsbStage.PHONE, config.timeouts.phonePermissionMs) { d ->
            sendCarInfo(d)
        }
    }

    /**
     * Clearing target and onGranted and entering a new phase retires the pending permission check
     * and the permission timeout. The immediate scan can pick the phone up again.
     */
    private fun backToWaitPhone(reason: String) {
        log(reason)
        target = null
        onGranted = null
        enterPhase(Phase.WAIT_PHONE)
        setState(WiredState.WaitingForPhone)
        scanDevices()
    }

    /**
     * Runs synchronously on the session thread, sleeps included. In the worst case that is three
     * transfers plus two 300 ms pauses.
     */
    private fun sendCarInfo(device: UsbDevice) {
        val manager = usbManager ?: return
        setState(WiredState.SendingCarInfo)
        // 记下发鉴权包前就存在的 NCM 网卡，之后跳过它们
        staleNcm = manager.ncmDeviceNames()

        // Success means exactly config.carInfo.size bytes were sent. Any other return value,
        // negative results included, counts as a failed attempt.
        val expected = config.carInfo.size
        var sent = 0
        // Each attempt first checks for a stop and whether the phone is still attached, then
        // retries.
        for (attempt in 1..CAR_INFO_ATTEMPTS) {
            if (stopRequested) return end(WiredEndReason.STOPPED)
            if (!isPresent(manager, device)) return backToWaitPhone("发 carInfo 前手机被拔掉")
            sent = CarInfoSender.send(manager, device, config.carInfoRequest, config.carInfo)
            if (sent == expected) break
            log("carInfo 第 $attempt 次发送失败（返回 $sent）")
            // Sleeps only between attempts, never after the last one.
            if (attempt < CAR_INFO_ATTEMPTS) SystemClock.sleep(CAR_INFO_RETRY_DELAY_MS)
        }
        if (sent != expected) {
            // 发送字节数不对，明确失败
            return end(WiredEndReason.CAR_INFO_FAILED, "控制传输返回 $sent，应为 $expected")
        }
        carInfoSent = true
        log("carInfo 已发出（$sent 字节），等手机切成 USB 网卡")

        // Entering WAIT_NCM changes the token, which retires the phone permission timeout from the
        // previous phase.
        enterPhase(Phase.WAIT_NCM)
        setState(WiredState.WaitingForPhoneSwitch(slow = false))
        // Both timers share the WAIT_NCM token. The hint sets slow=true, the second timer ends the
        // session, and both lapse once an NCM device moves the phase on.
        scheduleTimeout(config.timeouts.phoneSwitchHintMs) {
            setState(WiredState.WaitingForPhoneSwitch(slow = true))
        }
        scheduleTimeout(config.timeouts.phoneSwitchMs) {
            end(WiredEndReason.PHONE_DID_NOT_SWITCH)
        }
        scanDevices()   // 立刻扫一次
    }

    private fun onNcmDevice(device: UsbDevice) {
        target = device.deviceName
        enterPhase(Phase.PERMISSION_NCM)
        log("手机已切成 USB 网卡 ${UsbDescriber.summary(device)} ${device.deviceName}")
        setState(WiredState.OpeningNetwork)
        // awaitPermission only posts its check, so ensureTunnel runs first in this same task. If
        // the tunnel fails, end() changes the token and the queued check does nothing.
        awaitPermission(device, UsbStage.USB_NETWORK, config.timeouts.usbNetworkPermissionMs) { d ->
            openNetwork(d)
        }
        // 等网卡授权的同时先把 TUN 建好
        ensureTunnel()
    }

    /** 打开 VPN 隧道：已打开则直接返回 true，失败则结束会话并返回 false。 */
    private fun ensureTunnel(): Boolean {
        // Already open: nothing to do, which makes repeat calls harmless.
        if (vpnTunnel != null) return true
        val spec = TunSpec(
            address = config.carAddress, prefixLength = config.prefixLength,
            network = config.networkAddress, mtu = TUN_MTU,
            sessionName = config.vpnSessionName,
            configureIntent = config.vpnConfigureIntent,
        )
        // The stop flag is passed to VpnTunnel.open as its cancel condition while it waits up to
        // vpnEstablishMs.
        return try {
            // VPN 许可被收回时，在会话线程上结束会话
            vpnTunnel = VpnTunnel.open(app, spec, config.timeouts.vpnEstablishMs,
                cancelled = { stopRequested },
            ) {
                // The flag is set before end is posted, so a TUNNEL_CLOSED already queued from the
                // data path is still reported as VPN_REVOKED.
                vpnRevoked = true
                handler?.post { end(WiredEndReason.VPN_REVOKED) }
            }
            log("TUN 已建好：${config.carAddress.hostAddress}/${config.prefixLength}，" +
                "只路由这个网段，只对本应用生效")
            true
        } catch (e: IOException) {
            // An IOException caused by a requested stop is reported as STOPPED rather than
            // VPN_FAILED.
            end(if (stopRequested) WiredEndReason.STOPPED else WiredEndReason.VPN_FAILED, e.message)
            false
        }
    }

    private fun openNetwork(device: UsbDevice) {
        val manager = usbManager ?: return
        // Without an open tunnel this returns quietly. ensureTunnel has already ended the session
        // in that case.
        val tunnel = vpnTunnel ?: return

        setState(WiredState.OpeningNetwork)
        val link = try {
            NcmUsbLink.open(manager, device, Build.VERSION.SDK_INT) { log(it) }
        } catch (e: IOException) {
            return end(WiredEndReason.USB_NETWORK_UNUSABLE, e.message)
        }
        // The link is stored at once so end() closes it if any later step fails.
        usbLink = link

        val endpoint = EthernetEndpoint(config.carAddress.address, config.carMac)
        val path = NcmDataPath(link, tunnel.tunnel, endpoint, dataPathListener)
        dataPath = path

        // The phone address and stats are read through lambdas, so callers always see live values.
        val network = WiredNetwork(
            carAddress = config.carAddress,
            prefixLength = config.prefixLength,
            phoneAddressSource = { endpoint.phoneAddress },
            statsSource = { path.stats() },
        )

        // 先回调 [onNetworkReady]，再启动数据面
        try {
            // This catches any Exception, more broadly than setState, and turns it into an ERROR
            // end.
            callback.onNetworkReady(network)
        } catch (e: Exception) {
            return end(WiredEndReason.ERROR,
                "onNetworkReady 出错: ${e.javaClass.simpleName}: ${e.message}")
        }
        // A stop requested during the callback is honored before any data moves.
        if (stopRequested) return end(WiredEndReason.STOPPED)

        // Link-down events are posted to this handler and ignored outside CONNECTED. enterPhase
        // runs in this same task, so any event that arrives early is still processed after
        // CONNECTED is set.
        path.start()
        enterPhase(Phase.CONNECTED)
        log("开始收发")
        setState(WiredState.Connected(network))
        scheduleStatsLog()
    }

    // --- 授权 ----------------------------------------------------------------

    private fun awaitPermission(
        device: UsbDevice,
        stage: UsbStage,
        timeoutMs: Long,
        granted: (UsbDevice) -> Unit,
    ) {
        val manager = usbManager ?: return
        onGranted = granted
        // The check stops once the phase changes, for example after a backToWaitPhone or end.
        val token = phaseToken

        // With a 500 ms grace, for example, the check runs about ten times 50 ms apart before it
        // asks the user.
        val graceUntil = SystemClock.uptimeMillis() + config.timeouts.permissionGraceMs
        val check = object : Runnable {
            override fun run() {
                if (phaseToken != token) return
                // If permission is already held, the continuation runs without showing a dialog.
                if (hasPermission(manager, device)) return permissionGranted(device)
                if (SystemClock.uptimeMillis() < graceUntil) {
                    handler?.postDelayed(this, GRACE_POLL_MS)
                    return
                }
                // 过了宽限期才请求，让已有的授权有机会先到
                setState(WiredState.WaitingForUsbPermission(stage))
                log("请求 USB 授权（$stage）")
                try {
                    // The request is made once; the answer arrives as the permissionAction
                    // broadcast handled in onPermissionResult.
                    manager.requestPermission(
                        device, UsbCompat.permissionIntent(app, permissionAction),
                    )
                } catch (e: RuntimeException) {
                    end(WiredEndReason.ERROR, "请求 USB 授权失败: ${e.javaClass.simpleName}: ${e.message}")
                }
            }
        }
        handler?.post(check)
        // The timeout carries the current phase token, so it fires only if the session is still
        // waiting in this phase.
        scheduleTimeout(timeoutMs) { end(WiredEndReason.USB_PERMISSION_TIMEOUT) }
    }

    private fun onPermissionResult(device: UsbDevice, allowed: Boolean) {
        // Results are ignored when nothing is pending or when they are for a device other than
        // target.
        if (onGranted == null || device.deviceName != target) return
        val manager = usbManager ?: return
        // The manager's answer is checked first, and the broadcast extra only decides the denial.
        if (hasPermission(manager, device)) return permissionGranted(device)
        if (!allowed) end(WiredEndReason.USB_PERMISSION_DENIED)
    }

    private fun permissionGranted(device: UsbDevice) {
        val granted = onGranted ?: return
        // Cleared before the call, so re-entry cannot run the continuation twice.
        onGranted = null
        granted(device)
    }

    // --- 拔线 ----------------------------------------------------------------

    private fun onDetached(device: UsbDevice) {
        if (device.deviceName != target) {
            // A detach of some other device still triggers a rescan while waiting, so the state
            // shown to the user stays current.
            if (phase == Phase.WAIT_PHONE) scanDevices()
            return
        }
        when (phase) {
            Phase.WAIT_PHONE, Phase.IDLE, Phase.ENDED -> Unit
            Phase.PERMISSION_PHONE -> backToWaitPhone("授权前手机被拔掉")

            Phase.WAIT_NCM -> {
                // 手机切网卡时原来的普通设备会断开，继续等网卡出现
                log("普通状态的手机已断开，等 USB 网卡出现")
            }

            // 手机被拔：结束会话
            Phase.PERMISSION_NCM, Phase.CONNECTED -> end(WiredEndReason.PHONE_UNPLUGGED)
        }
    }

    // --- 结束 ----------------------------------------------------------------

    private fun end(reason: WiredEndReason, detail: String? = null) {
        // end() runs only once, however many callers reach it.
        if (phase == Phase.ENDED) return
        // Changing the token makes every queued runnable that captured it do nothing.
        enterPhase(Phase.ENDED)   // 同时让所有挂起的超时与回调失效
        onGranted = null
        // Removes the poll, timeouts, stats logging and any queued end tasks.
        handler?.removeCallbacksAndMessages(null)

        unregisterReceiver()
        // The data path is stopped before the link and tunnel it uses are closed. It returns false
        // when its thread did not exit in time.
        if (dataPath?.stop() == false) log("搬运线程没有按时退出")
        dataPath = null
        usbLink?.close()
        usbLink = null
        vpnTunnel?.close()
        vpnTunnel = null

        // Clears ACTIVE only if this session holds it, so a BUSY session cannot clear it.
        ACTIVE.compareAndSet(this, null)
        log("会话结束：$reason${detail?.let { "（$it）" } ?: ""}")
        setState(WiredState.Ended(reason, replugRequired = carInfoSent, detail = detail))
        // After quitSafely, later posts are dropped, so the session thread can be used only once.
        thread?.quitSafely()
    }

    // --- 数据面监听（转到本线程处理）-----------------------------------------

    private val dataPathListener = object : NcmDataPath.Listener {
        // Work is posted onto the session thread so phase and teardown are touched there only.
        override fun onLinkDown(reason: NcmDataPath.LinkDown) {
            handler?.post {
                if (phase != Phase.CONNECTED) return@post   // 不在 CONNECTED 阶段就忽略
                when (reason) {
                    NcmDataPath.LinkDown.USB_LINK_LOST -> end(WiredEndReason.LINK_LOST)
                    NcmDataPath.LinkDown.TUNNEL_CLOSED ->
                        end(if (vpnRevoked) WiredEndReason.VPN_REVOKED else WiredEndReason.TUNNEL_CLOSED)
                    NcmDataPath.LinkDown.INTERNAL_ERROR ->
                        end(WiredEndReason.ERROR, "搬运线程出错")
                }
            }
        }

        override fun onMilestone(milestone: NcmDataPath.Milestone, detail: String) {
            log("数据面 $milestone $detail")
        }
    }

    // --- 定时 ----------------------------------------------------------------

    /** 进入新阶段；令牌前移，旧阶段挂起的超时与授权检查随之作废。 */
    private fun enterPhase(p: Phase) {
        phase = p
        phaseToken++
    }

    /**
     * Shared helper: the action runs only if the phase is unchanged and not ENDED.
     */
    private fun scheduleTimeout(delayMs: Long, action: () -> Unit) {
        val token = phaseToken
        handler?.postDelayed({
            // 阶段变了，这个超时作废
            if (phaseToken != token || phase == Phase.ENDED) return@postDelayed
            action()
        }, delayMs)
    }

    private fun setState(next: WiredState) {
        // Equal states are dropped, so repeated scans do not call the callback again.
        if (next == state) return
        state = next
        Log.i(TAG, "状态 $next")
        try {
            callback.onStateChanged(next)
        } catch (e: RuntimeException) {
            // 宿主的回调出错不能拖死引擎线程
            Log.e(TAG, "onStateChanged 出错", e)
        }
    }

    /**
     * Logs traffic every 10 s, stopping once the phase changes.
     */
    private fun scheduleStatsLog() {
        val token = phaseToken
        handler?.postDelayed(object : Runnable {
            override fun run() {
                if (phaseToken != token) return
                dataPath?.let { Log.i(TAG, "流量 ${it.stats()}") }
                handler?.postDelayed(this, STATS_INTERVAL_MS)
            }
        }, STATS_INTERVAL_MS)
    }

    // --- 其它 ----------------------------------------------------------------

    private fun registerReceiver() {
        val filter = IntentFilter().apply {
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
            addAction(permissionAction)
        }
        // Without a handler nothing is registered and the flag stays false.
        val h = handler ?: return
        UsbCompat.register(app, receiver, filter, h)
        receiverRegistered = true
    }

    private fun unregisterReceiver() {
        if (!receiverRegistered) return
        // The flag is cleared before unregistering, so a repeat call does nothing.
        receiverRegistered = false
        try {
            app.unregisterReceiver(receiver)
        } catch (_: IllegalArgumentException) {
            // 已经注销过，忽略
        }
    }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Broadcasts that arrive after end are ignored.
            if (phase == Phase.ENDED) return
            val device = UsbCompat.deviceExtra(intent) ?: return
            when (intent.action) {
                UsbManager.ACTION_USB_DEVICE_ATTACHED -> scanDevices()
                UsbManager.ACTION_USB_DEVICE_DETACHED -> onDetached(device)
                permissionAction ->
                    onPermissionResult(device, intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
            }
        }
    }

    /**
     * An exception from the manager is treated as no permission.
     */
    private fun hasPermission(manager: UsbManager, device: UsbDevice): Boolean =
        try {
            manager.hasPermission(device)
        } catch (e: RuntimeException) {
            false
        }

    /**
     * Presence is a lookup by deviceName in the current device list.
     */
    private fun isPresent(manager: UsbManager, device: UsbDevice): Boolean =
        try {
            manager.deviceList.containsKey(device.deviceName)
        } catch (e: RuntimeException) {
            false
        }

    /**
     * A snapshot taken before carInfo is sent; it is empty if the list cannot be read.
     */
    private fun UsbManager.ncmDeviceNames(): Set<String> = try {
        deviceList.values
            .filter { UsbDescriber.phoneMode(it) == PhoneUsbMode.NCM }
            .map { it.deviceName }
            .toSet()
    } catch (e: RuntimeException) {
        emptySet()
    }

    private fun log(message: String) = Log.i(TAG, message)

    /**
     * Phases in pipeline order. IDLE and ENDED take no action during scans or detaches.
     */
    private enum class Phase {
        IDLE, WAIT_PHONE, PERMISSION_PHONE, WAIT_NCM, PERMISSION_NCM, CONNECTED, ENDED,
    }

    private companion object {
        const val TAG = "OpenHC-Wired"

        /**
         * MTU handed to TunSpec when the tunnel is opened.
         */
        const val TUN_MTU = 1500
        const val POLL_INTERVAL_MS = 1000L
        const val GRACE_POLL_MS = 50L
        const val CAR_INFO_ATTEMPTS = 3
        const val CAR_INFO_RETRY_DELAY_MS = 300L
        const val STATS_INTERVAL_MS = 10_000L

        /** 同一时刻只允许一个会话。 */
        val ACTIVE = AtomicReference<WiredSession?>(null)
    }
}
