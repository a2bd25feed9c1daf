/*
 * Builds a Wi‑Fi Direct group with this device as group owner, trying the frequencies in a plan
 * one by one until the system produces a usable group. It reports that group through events and
 * then keeps checking that it still exists. All state changes run on one private HandlerThread:
 * start and stop only post to it, and the Stage value plus the stopped flag cause late callbacks
 * to be ignored. The flow is begin, then waitWifiOn, then clearing any leftover group, then
 * attempt(i). On API 29+ attempt(i) creates the group with a generated name and passphrase; below
 * that it first pins the operating channel and then calls plain createGroup. After that, pollGroup
 * waits for the group, and ready publishes a DirectGroup, requests a cellular network and starts
 * watchGroup. end removes the group, resets a pinned channel, closes the channel and quits the
 * thread, with a timer as a fallback.
 */
package io.github.zalroza.openhc.platform.wifi

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pGroup
import android.net.wifi.p2p.WifiP2pManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock

import io.github.zalroza.openhc.core.nearby.WifiChannels

import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.SocketException
import java.security.SecureRandom

import kotlin.random.Random
import kotlin.random.asKotlinRandom

/**
 * 车机建 WiFi 直连（Wi‑Fi Direct）组并当组主，作为车机开热点的替代。
 *
 * 线程：全部状态在 [handler] 的线程上推进；对外的 [start]/[stop] 只往这条线程投递，
 * [events] 回调也在这条线程上。
 */
internal class WifiDirectGroupOwner(
    context: Context,
    private val events: DirectGroupEvents,
    private val log: (String) -> Unit,
) : LocalHotspotHandle {

    /**
     * Falls back to the passed context when applicationContext is null; this context serves every
     * system-service lookup and the channel initialization.
     */
    private val app: Context = context.applicationContext ?: context

    /**
     * The thread starts at construction, and its looper is also passed to
     * WifiP2pManager.initialize, so P2P listener callbacks arrive on the same thread that owns the
     * state.
     */
    private val thread = HandlerThread("OpenHC-Direct").apply { start() }
    private val handler = Handler(thread.looper)

    /**
     * Backs the generation of the group name and passphrase on the API 29+ path.
     */
    private val random: Random = SecureRandom().asKotlinRandom()

    // 状态只在这条线程上读写，不用锁。
    private var stage = Stage.IDLE
    /**
     * Set only by end(); once it is true, every step returns early and no event callback is
     * invoked.
     */
    private var stopped = false

    /**
     * manager and channel stay null until begin succeeds; groupInfo then reports "no group", and
     * removeGroup completes at once.
     */
    private var manager: WifiP2pManager? = null
    private var channel: WifiP2pManager.Channel? = null

    // 本次建组定制的组名与口令
    private var name = ""
    /**
     * Both stay empty on API < 29, where the system picks them; ready() uses them only when the
     * group itself reports empty values.
     */
    private var pass = ""

    // 依次要试的频率（null 表示交给系统定）
    private var plan: List<Int?> = emptyList()
    /**
     * Plan position of the current attempt; next() continues from index + 1, so attempt() sets it
     * before any listener can fire.
     */
    private var index = 0
    /**
     * Frequency of the current attempt, where null means the system chooses; on the legacy path it
     * is also reported as the actual frequency.
     */
    private var requested: Int? = null

    /**
     * Shared by the Wi‑Fi wait, the clearing wait and the group poll; each phase resets it before
     * polling, and the phases never overlap.
     */
    private var deadline = 0L

    private var cellular: ConnectivityManager.NetworkCallback? = null

    // 安卓 6～9：是否指定过工作信道，以及指定请求的序号（迟到的回话靠它作废）
    private var pinned = false
    /**
     * Each pin request and its timeout capture the value of pinRequest at the time; handling a
     * reply bumps it. For example, an attempt captures 3 and its success raises the counter to 4,
     * so the 3 s timeout later sees 4 ≠ 3 and does nothing.
     */
    private var pinRequest = 0

    /**
     * Kept as fixed Runnable instances so fail and lose can cancel them with removeCallbacks.
     */
    private val poll = Runnable { pollGroup() }
    private val watch = Runnable { watchGroup() }

    override fun start() {
        // Safe to call from any thread; begin ignores the call unless the stage is still IDLE and
        // stop has not run.
        handler.post { begin() }
    }

    override fun stop() {
        handler.post { end() }
    }

    /** 起步：拿到 P2P 服务和通道，再等 WiFi 开着。 */
    private fun begin() {
        if (stopped || stage != Stage.IDLE) return

        val m = app.getSystemService(Context.WIFI_P2P_SERVICE) as? WifiP2pManager
        if (m == null) {
            fail("这台车机没有 WiFi 直连服务")
            return
        }
        val ch = try {
            // 通道失联时系统回调这里
            m.initialize(app, thread.looper) { if (!stopped) lose("系统的 WiFi 直连服务断开了") }
        } catch (e: RuntimeException) {
            fail("连不上系统的 WiFi 直连服务：${describe(e)}")
            return
        }
        if (ch == null) {
            fail("连不上系统的 WiFi 直连服务")
            return
        }
        manager = m
        channel = ch
        // The Wi‑Fi wait budget starts counting here.
        deadline = now() + WIFI_ON_WAIT_MS
        waitWifiOn()
    }

    /**
     * 等车机 WiFi 开着（P2P 建组的前提），不替用户打开；
     * 等 [WIFI_ON_WAIT_MS] 还没开就报失败。
     */
    private fun waitWifiOn() {
        if (stopped || stage != Stage.IDLE) return
        val enabled = wifiEnabled()
        // Rechecks every POLL_MS until Wi‑Fi is on or the deadline passes; with 3000 ms and 200 ms
        // that is about 15 checks.
        if (!enabled && now() < deadline) {
            handler.postDelayed({ waitWifiOn() }, POLL_MS)
            return
        }
        if (!enabled) {
            fail("车机 WiFi 关着，建不了直连组（等了 ${WIFI_ON_WAIT_MS / 1000} 秒也没开）")
            return
        }

        val stationMhz = stationFrequency()
        // The legacy plan also takes 5 GHz support into account; a null entry means the system
        // chooses the frequency.
        plan = if (legacy) DirectGroupRules.pinnedPlan(stationMhz, fiveGhzSupported())
        else DirectGroupRules.plan(stationMhz)
        log(
            "开始建直连组：车机 WiFi " +
                (if (stationMhz > 0) "连在 $stationMhz MHz" else "没连") +
                "，依次试 " + plan.joinToString("、") { it?.toString() ?: "由系统定" } +
                if (legacy) "（安卓 6～9：先用系统内部接口指定信道再建组）" else "",
        )

        // Leaving IDLE makes any queued waitWifiOn return early.
        stage = Stage.CLEARING
        // 先拆掉残留的组再建新组
        groupInfo { group ->
            if (group == null) {
                attempt(0)
            } else {
                log("先拆掉残留的直连组（${if (group.isGroupOwner) "本机是组主" else "本机是组成员"}）")
                deadline = now() + CLEAR_WAIT_MS
                // removeGroup calls its continuation on success, failure or exception, so
                // waitCleared always runs.
                removeGroup { waitCleared() }
            }
        }
    }

    /** 等残留的组拆掉再建新组；超时也照样建。 */
    private fun waitCleared() {
        if (stopped || stage != Stage.CLEARING) return
        groupInfo { group ->
            if (group == null) {
                attempt(0)
                return@groupInfo
            }
            // Keeps polling until the deadline, after which the attempt goes ahead even though the
            // leftover group is still present.
            if (now() < deadline) {
                handler.postDelayed({ waitCleared() }, POLL_MS)
                return@groupInfo
            }
            log("残留的直连组 ${CLEAR_WAIT_MS / 1000} 秒内没拆掉，照样试建")
            attempt(0)
        }
    }

    /** 按 [plan] 的第 [i] 个频率建组。 */
    private fun attempt(i: Int) {
        if (stopped) return
        // Running past the end of the plan fails the whole run; an empty plan fails right at
        // attempt(0).
        if (i >= plan.size) {
            fail("试过的频率都没建成直连组（经过见日志）")
            return
        }
        val m = manager
        if (m == null) {
            fail("WiFi 直连服务没了")
            return
        }
        val ch = channel
        if (ch == null) {
            fail("WiFi 直连服务没了")
            return
        }
        index = i
        val freq = plan[i]
        requested = freq
        stage = Stage.CREATING

        // The same version test as legacy, so the legacy path and the pinned path always coincide.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // 安卓 6～9：组名和口令由系统定
            name = ""
            pass = ""
            attemptPinned(m, ch, freq)
        } else {
            name = DirectGroupRules.networkName(random)
            pass = DirectGroupRules.passphrase(random)
            attemptConfigured(m, ch, i, freq)
        }
    }

    /** 安卓 10+：带定制组名/口令/频率的 [config] 建组；freq 为 null 时交给系统定。 */
    private fun attemptConfigured(m: WifiP2pManager, ch: WifiP2pManager.Channel, i: Int, freq: Int?) {
        try {
            // A null frequency uses the createGroup overload without a config, which never touches
            // the frequency-specific builder method.
            if (freq == null) {
                m.createGroup(ch, object : WifiP2pManager.ActionListener {
                    override fun onSuccess() = onCreateAccepted()
                    override fun onFailure(reason: Int) = onCreateRejected(reason)
                })
            } else {
                m.createGroup(ch, config(freq), object : WifiP2pManager.ActionListener {
                    override fun onSuccess() = onCreateAccepted()
                    override fun onFailure(reason: Int) = onCreateRejected(reason)
                })
            }
        } catch (e: SecurityException) {
            // A permission error ends the run instead of moving on to the next frequency.
            fail("没有建直连组的权限（安卓 12 及以下要精确位置，13 起要附近的 WiFi 设备）：${describe(e)}")
        } catch (e: IllegalArgumentException) {
            log("按 ${label(freq)} 的配置建不起来（${describe(e)}），换下一个")
            next()
        } catch (e: IllegalStateException) {
            log("按 ${label(freq)} 的配置建不起来（${describe(e)}），换下一个")
            next()
        } catch (e: NoSuchMethodError) {
            // 系统缺指定频率建组的接口：把这一档及之后换成一档「交给系统定」再试
            log("这台车机的系统不支持按指定频率建组（${describe(e)}），改为交给系统定")
            // Cuts the plan at i and appends a system-chosen entry. For example, [A, B, C] failing
            // at i = 1 becomes [A, null], and position 1 is retried through the config-less
            // overload.
            plan = plan.take(i) + listOf(null)
            handler.post { attempt(i) }
        }
    }

    /**
     * 安卓 6～9 的路径：先通过 [LegacyP2pChannels] 指定工作信道，系统收下了再建组；
     * [PIN_WAIT_MS] 内没有回话就报失败。
     */
    private fun attemptPinned(m: WifiP2pManager, ch: WifiP2pManager.Channel, freq: Int?) {
        // If the frequency is null or cannot be mapped to a channel number, this plan entry is
        // skipped.
        val channelNumber = freq?.let(WifiChannels::channelOf)
        if (channelNumber == null) {
            log("${label(freq)} 换不成信道号，跳过")
            next()
            return
        }
        // Identifies this pin request for its reply listeners and its timeout.
        val mine = ++pinRequest
        val problem = LegacyP2pChannels.set(
            m, ch, channelNumber,
            object : WifiP2pManager.ActionListener {
                override fun onSuccess() {
                    // 过期的回话不理
                    if (stopped || stage != Stage.CREATING || mine != pinRequest) return
                    // Bumping the counter here invalidates the pending PIN_WAIT_MS timeout.
                    pinRequest++
                    log("直连工作信道指定为 $channelNumber（$freq MHz）：系统收下了，建组")
                    createLegacy(m, ch)
                }

                override fun onFailure(reason: Int) {
                    if (stopped || stage != Stage.CREATING || mine != pinRequest) return
                    pinRequest++
                    log("指定直连工作信道 $channelNumber（$freq MHz）被系统拒绝（${reasonText(reason)}），换下一个")
                    next()
                }
            },
        )
        // A non-null problem string ends the whole run rather than moving to the next frequency.
        if (problem != null) {
            fail("这台车机的系统不能指定直连信道（$problem），用不了直连，请改回「车机开热点」")
            return
        }
        // Set as soon as a pin was issued, so end() resets the channel even if no reply ever
        // arrives.
        pinned = true
        handler.postDelayed({
            if (!stopped && stage == Stage.CREATING && mine == pinRequest) {
                pinRequest++
                fail("指定直连信道 ${PIN_WAIT_MS / 1000} 秒没有回话（车机的 WiFi 直连多半没开），" +
                    "用不了直连，请改回「车机开热点」")
            }
        }, PIN_WAIT_MS)
    }

    /** 安卓 6～9：信道指定好之后建组。 */
    private fun createLegacy(m: WifiP2pManager, ch: WifiP2pManager.Channel) {
        try {
            m.createGroup(ch, object : WifiP2pManager.ActionListener {
                override fun onSuccess() = onCreateAccepted()
                override fun onFailure(reason: Int) = onCreateRejected(reason)
            })
        } catch (e: SecurityException) {
            fail("没有建直连组的权限：${describe(e)}")
        } catch (e: RuntimeException) {
            log("按 ${label(requested)} 建组出错（${describe(e)}），换下一个")
            next()
        }
    }

    /**
     * Used only on API 29+ with a non-null frequency; attempt() fills in name and pass before this
     * is called.
     */
    private fun config(freq: Int): WifiP2pConfig =
        WifiP2pConfig.Builder()
            .setNetworkName(name)     // 安卓 10
            .setPassphrase(pass)
            .setGroupOperatingFrequency(freq)
            .build()

    private fun onCreateAccepted() {
        if (stopped || stage != Stage.CREATING) return
        log("按 ${label(requested)} 申请建组：系统收下了，等组建好")
        // pollGroup checks for this stage, so the stage must be set before the first poll.
        stage = Stage.WAITING_GROUP
        deadline = now() + GROUP_WAIT_MS
        pollGroup()
    }

    /** 这档被拒：记原因、换下一档。 */
    private fun onCreateRejected(reason: Int) {
        if (stopped || stage != Stage.CREATING) return
        log("按 ${label(requested)} 建组被系统拒绝（${reasonText(reason)}），换下一个")
        next()
    }

    /**
     * Waits RETRY_GAP_MS and then tries the next position; attempt() handles the case where the
     * plan is used up.
     */
    private fun next() {
        val n = index + 1
        handler.postDelayed({ attempt(n) }, RETRY_GAP_MS)
    }

    /** 轮询等组建好：要本机是组主，且拿到组接口名、IPv4 和实际频率。 */
    private fun pollGroup() {
        if (stopped || stage != Stage.WAITING_GROUP) return
        groupInfo { group ->
            if (stopped || stage != Stage.WAITING_GROUP) return@groupInfo
            // An empty interface name counts as missing.
            val iface = group?.`interface`?.takeIf { it.isNotEmpty() }
            val ip = iface?.let { ipv4Of(it) }
            // 安卓 6～9 用申请的频率顶替实际频率
            val freq = when {
                // On the legacy path a null requested value gives 0, which can never pass the
                // readiness check below.
                legacy -> requested ?: 0
                else -> group?.let { groupFrequency(it) } ?: 0
            }
            // The group counts as built only when all five conditions hold at once; otherwise
            // polling continues until the deadline.
            if (group != null && group.isGroupOwner && iface != null && ip != null && freq > 0) {
                ready(group, iface, ip, freq)
                return@groupInfo
            }
            if (now() < deadline) {
                handler.postDelayed(poll, POLL_MS)
                return@groupInfo
            }
            log(
                "按 ${label(requested)} 申请后 ${GROUP_WAIT_MS / 1000} 秒内组没建好（组" +
                    (if (group == null) "没出现" else "缺网卡、地址或频率") + "），拆掉换下一个",
            )
            // Leaving WAITING_GROUP stops any further polls; the half-built group is removed
            // before the next frequency is tried.
            stage = Stage.CREATING
            removeGroup { next() }
        }
    }

    private fun groupFrequency(group: WifiP2pGroup): Int = group.frequency

    private fun ready(group: WifiP2pGroup, iface: String, ip: String, freq: Int) {
        // Prefers the group's own passphrase and name, falling back to the generated ones, which
        // are empty on the legacy path.
        val password = group.passphrase?.takeIf { it.isNotEmpty() } ?: pass
        val ssid = group.networkName?.takeIf { it.isNotEmpty() } ?: name
        if (password.isEmpty() || ssid.isEmpty()) {
            fail("读不到直连组的组名或口令，手机加不进来")
            return
        }
        if (!LocalHotspotRules.isWifiChannelFrequency(freq)) {
            fail("直连组建在 $freq MHz，不是 2.4 / 5 GHz 的信道，手机按这套连接方式连不上")
            return
        }
        val hw = hardwareAddress(iface)
        val fromNic = InterfaceAddresses.linkLocalMac(iface)
        val ownerAddress = group.owner?.deviceAddress
        // Picks the owner MAC from the hardware address, the group's reported owner address or the
        // address derived from the interface, and returns which source it used; the log masks
        // every address.
        val (owner, source) = DirectGroupRules.pickOwnerMac(hw, ownerAddress, fromNic)
        val hwText = MacText.of(hw)
        log(
            "组主 MAC 的来源：直连网卡 $iface 的硬件地址 ${MacText.mask(hwText ?: "读不到")}，" +
                "由它的 IPv6 链路本地地址反推 ${MacText.mask(fromNic ?: "推不出")}，" +
                "组信息里的组主地址 ${MacText.mask(MacText.normalize(ownerAddress) ?: ownerAddress ?: "读不到")}；" +
                "用 ${source.label}",
        )
        // crossCheck returns an optional message, which is only logged.
        InterfaceAddresses.crossCheck(MacText.of(hw), fromNic)?.let(log)
        if (source == DirectMacSource.PLACEHOLDER) {
            log("读不到直连网卡的真实 MAC，连接串里的组主 MAC 用占位值（手机认不出组，不会加入）")
        }
        // The stage becomes READY before onReady runs, because lose() sends onLost only in this
        // stage.
        stage = Stage.READY
        holdCellular()
        val built = DirectGroup(ip, ssid, owner, password, freq, iface, source, requested, !legacy)
        this.built = built
        log(
            "直连组建好了：$built" +
                if (requested != null && requested != freq) "；实际频率和申请的不一样" else "",
        )
        if (!stopped) events.onReady(built)
        handler.postDelayed(watch, WATCH_MS)
    }

    /**
     * Set only in ready(); stillOnInterface compares against the interface and IP recorded here.
     */
    private var built: DirectGroup? = null

    /** 组建好后定时查看组是否还在。 */
    private fun watchGroup() {
        if (stopped || stage != Stage.READY) return
        groupInfo { group ->
            if (stopped || stage != Stage.READY) return@groupInfo
            // When group info is unavailable, the check falls back to whether the interface still
            // carries the IPv4 address; a non-null group always keeps the watch going.
            if (group == null) {
                // 读不到组信息时，看组主地址是否还在网卡上
                if (!stillOnInterface()) {
                    lose("直连组没了")
                    return@groupInfo
                }
            }
            handler.postDelayed(watch, WATCH_MS)
        }
    }

    /** 组主的 IPv4 是否还在建组时的网卡上。 */
    private fun stillOnInterface(): Boolean {
        val b = built ?: return false
        val ip = ipv4Of(b.interfaceName)
        // Returns true only when the interface still has exactly the IPv4 address recorded at
        // build time.
        if (ip != b.localIp) return false
        if (!hiddenInfoNoted) {
            hiddenInfoNoted = true
            log("读不到直连组信息（应用在后台时系统不给），组主地址还在 ${b.interfaceName} 上，当作组还在")
        }
        return true
    }

    /** 这条提示只记一次。 */
    private var hiddenInfoNoted = false

    // ── 拆 ──

    /** 拆组收尾；指定过信道的先设回不限制，再关通道、停线程。 */
    private fun end() {
        if (stopped) return
        // Setting stopped first mutes any callbacks still in flight;
        // removeCallbacksAndMessages(null) then drops every pending poll, retry and timeout.
        stopped = true
        stage = Stage.ENDED
        handler.removeCallbacksAndMessages(null)
        releaseCellular()
        val m = manager
        val ch = channel
        // Without a channel there is no group to remove, so only the thread is shut down.
        if (m == null || ch == null) {
            thread.quitSafely()
            return
        }
        log("拆掉直连组")
        var closed = false
        // The closed flag makes close do its work once, whichever comes first: the timer or the
        // reply path. Channel.close exists only from API 27.
        val close = Runnable {
            if (closed) return@Runnable
            closed = true
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                try {
                    ch.close()
                } catch (_: RuntimeException) {
                }
            }
            thread.quitSafely()
        }
        var removed = false
        // Guarded so that a listener reply and the exception path cannot both run it.
        val afterRemove = Runnable {
            if (removed) return@Runnable
            removed = true
            if (pinned) {
                unpin(m, ch) { handler.post(close) }
            } else {
                close.run()
            }
        }
        // 回话不来也按时收尾
        handler.postDelayed(close, if (pinned) UNPIN_WAIT_MS else REMOVE_WAIT_MS)
        try {
            m.removeGroup(ch, object : WifiP2pManager.ActionListener {
                override fun onSuccess() {
                    handler.post(afterRemove)
                }

                override fun onFailure(reason: Int) {
                    handler.post(afterRemove)
                }
            })
        } catch (e: RuntimeException) {
            afterRemove.run()
        }
    }

    /** 把直连工作信道设回不限制，完事（成败都算）后调 [then]。 */
    private fun unpin(m: WifiP2pManager, ch: WifiP2pManager.Channel, then: () -> Unit) {
        // Cleared first, so the reset is requested at most once.
        pinned = false
        // Passes 0, which this code treats as "unrestricted"; then() runs on success, on failure,
        // or at once if a problem string comes back.
        val problem = LegacyP2pChannels.set(
            m, ch, 0,
            object : WifiP2pManager.ActionListener {
                override fun onSuccess() {
                    log("直连工作信道已设回不限制")
                    then()
                }

                override fun onFailure(reason: Int) {
                    log("直连工作信道没能设回不限制（${reasonText(reason)}）：车机 WiFi 重开后会恢复")
                    then()
                }
            },
        )
        if (problem != null) {
            log("直连工作信道没能设回不限制（$problem）：车机 WiFi 重开后会恢复")
            then()
        }
    }

    private fun fail(message: String) {
        // fail is idempotent: only the first call logs and notifies.
        if (stage == Stage.ENDED) return
        stage = Stage.ENDED
        handler.removeCallbacks(poll)
        handler.removeCallbacks(watch)
        log("直连组没建成：$message")
        if (!stopped) events.onFailed(message)
    }

    /** 建成之后的掉组：通知并结束；还没建成就按失败报。 */
    private fun lose(message: String) {
        // Losing the group before READY is reported as a failure, not as a loss.
        if (stage != Stage.READY) {
            fail(message)
            return
        }
        stage = Stage.ENDED
        handler.removeCallbacks(watch)
        log(message)
        if (!stopped) events.onLost(message)
    }

    // ── P2P 调用 ──

    private fun groupInfo(then: (WifiP2pGroup?) -> Unit) {
        val m = manager
        if (m == null) {
            then(null)
            return
        }
        val ch = channel
        if (ch == null) {
            then(null)
            return
        }
        try {
            m.requestGroupInfo(ch) { group -> then(group) }
        } catch (e: SecurityException) {
            fail("没有读直连组信息的权限：${describe(e)}")
        } catch (e: RuntimeException) {
            fail("读不到直连组信息：${describe(e)}")
        }
    }

    /**
     * then runs exactly once in every branch: missing manager or channel, success, failure, or
     * exception.
     */
    private fun removeGroup(then: () -> Unit) {
        val m = manager
        if (m == null) {
            then()
            return
        }
        val ch = channel
        if (ch == null) {
            then()
            return
        }
        try {
            m.removeGroup(ch, object : WifiP2pManager.ActionListener {
                override fun onSuccess() = then()
                override fun onFailure(reason: Int) = then()
            })
        } catch (e: RuntimeException) {
            then()
        }
    }

    // ── 蜂窝网络 ──

    private fun holdCellular() {
        // Requests a cellular internet network while the group is up; the empty callback is stored
        // only so releaseCellular can unregister it.
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
        val callback = object : ConnectivityManager.NetworkCallback() {}
        try {
            val request = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()
            cm.requestNetwork(request, callback)
            cellular = callback
            log("按住车机的蜂窝网络（免得 4G 退到后台后系统清掉直连上的连接）")
        } catch (e: SecurityException) {
            log("按不住车机的蜂窝网络（${describe(e)}）：有自带 4G 的车机上，直连可能在手机关热点约 30 秒后断开")
        } catch (e: RuntimeException) {
            log("按不住车机的蜂窝网络（${describe(e)}）")
        }
    }

    private fun releaseCellular() {
        val callback = cellular ?: return
        // Cleared before unregistering, so a second call does nothing.
        cellular = null
        try {
            val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            cm?.unregisterNetworkCallback(callback)
        } catch (_: RuntimeException) {
        }
    }

    // ── 查询 ──

    private fun fiveGhzSupported(): Boolean = try {
        (app.getSystemService(Context.WIFI_SERVICE) as? WifiManager)?.is5GHzBandSupported() == true
    } catch (_: RuntimeException) {
        false
    }

    private fun wifiEnabled(): Boolean = try {
        (app.getSystemService(Context.WIFI_SERVICE) as? WifiManager)?.isWifiEnabled == true
    } catch (_: RuntimeException) {
        false
    }

    /** 车机 WiFi 当前连着的频率（MHz）；没连着就 0。 */
    private fun stationFrequency(): Int {
        val frequency = try {
            val wifi = app.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            val info = wifi?.connectionInfo
            // An ipAddress of 0 counts as not connected, giving 0 MHz.
            if (info == null || info.ipAddress == 0) 0
            else @Suppress("DEPRECATION") info.frequency  // MHz
        } catch (_: RuntimeException) {
            0
        }
        // Clamps negative readings to 0.
        return frequency.coerceAtLeast(0)
    }

    private fun ipv4Of(iface: String): String? {
        try {
            val nif = NetworkInterface.getByName(iface) ?: return null
            // Takes the first IPv4 address that is neither loopback nor link-local; any exception
            // gives null.
            val addr = nif.inetAddresses?.toList()?.firstOrNull {
                it is Inet4Address && !it.isLoopbackAddress && !it.isLinkLocalAddress
            }
            return addr?.hostAddress
        } catch (_: SocketException) {
        } catch (_: RuntimeException) {
        }
        return null
    }

    private fun hardwareAddress(iface: String): ByteArray? {
        try {
            return NetworkInterface.getByName(iface)?.hardwareAddress
        } catch (_: SocketException) {
        } catch (_: RuntimeException) {
        }
        return null
    }

    // ── 文字 ──

    private fun label(freq: Int?): String = freq?.let { "$it MHz" } ?: "系统定的频率"

    /**
     * Reason codes not listed here are shown as their number.
     */
    private fun reasonText(reason: Int): String = when (reason) {
        WifiP2pManager.ERROR -> "内部错误"
        WifiP2pManager.P2P_UNSUPPORTED -> "不支持 WiFi 直连"
        WifiP2pManager.BUSY -> "忙"
        WifiP2pManager.NO_SERVICE_REQUESTS -> "没有服务请求"
        else -> "原因 $reason"
    }

    private fun describe(e: Throwable): String =
        "${e.javaClass.simpleName}${e.message?.let { "：$it" } ?: ""}"

    /**
     * Monotonic clock, so deadlines are not affected by changes to wall-clock time.
     */
    private fun now(): Long = SystemClock.elapsedRealtime()

    /**
     * Normal order is IDLE, CLEARING, CREATING and WAITING_GROUP (which alternate per plan entry),
     * then READY; ENDED is terminal and is reached through fail, lose or end.
     */
    private enum class Stage {
        IDLE,
        CLEARING,
        CREATING,
        WAITING_GROUP,
        READY,
        ENDED,
    }

    private companion object {
        /** 等 WiFi 开着的上界。 */
        const val WIFI_ON_WAIT_MS = 3_000L

        /** 安卓 6～9 指定信道后等系统回话的上界。 */
        const val PIN_WAIT_MS = 3_000L

        /** 系统收下建组申请后，等组真建好的上界。 */
        const val GROUP_WAIT_MS = 5_000L

        /** 一档失败后到试下一档的间隔。 */
        const val RETRY_GAP_MS = 300L

        /** 等残留直连组拆掉的上界。 */
        const val CLEAR_WAIT_MS = 3_000L

        /** 收尾时等拆组回话的上界（没指定过信道）。 */
        const val REMOVE_WAIT_MS = 1_500L

        /** 收尾时等拆组并设回信道的上界（指定过信道）。 */
        const val UNPIN_WAIT_MS = 3_000L

        /**
         * POLL_MS paces the Wi‑Fi, clearing and group polls; WATCH_MS is the gap between checks on
         * whether the built group still exists.
         */
        const val POLL_MS = 200L
        const val WATCH_MS = 3_000L

        /** 安卓 6～9 走指定信道的路径。 */
        val legacy: Boolean
            get() = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
    }
}
