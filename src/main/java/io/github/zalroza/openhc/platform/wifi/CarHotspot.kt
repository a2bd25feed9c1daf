/*
 * Finds and watches the car head unit's own hotspot, running every step on one private handler
 * thread. When a switch is given, start records an IPv4 snapshot and calls open first, then polls
 * every POLL_MS until LocalHotspotRules.pickInterface returns an interface, or FIND_WAIT_MS passes
 * and onFailed fires, including any switch failure. On success it builds a LocalHotspot, fires
 * onReady, then checks every WATCH_MS that the IP is still on that interface, firing onLost when
 * it is gone. stop posts its cleanup onto the same thread, so no lock is needed.
 */
package io.github.zalroza.openhc.platform.wifi

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock

/**
 * 引擎：车机/中控自带热点。
 *
 * 热点的网络名、密码与频段由参数给出（[CarHotspotSettings]）；给了 [CarHotspotSwitch]
 * 就先试着自动打开热点。之后轮询网卡，找出开着的热点网卡及其地址，最多等 [FIND_WAIT_MS]；
 * 读不到热点自己的 MAC 就用占位值。就绪后定时查看网卡上的地址，地址没了就报告热点已关。
 */
class CarHotspot(
    context: Context,
    private val settings: CarHotspotSettings,
    private val events: LocalHotspotEvents,
    // 帮车主打开热点用的开关；不需要（车主自己开热点）就不给。
    private val switch: CarHotspotSwitch? = null,
    private val log: (String) -> Unit,
) : LocalHotspotHandle {

    /**
     * Falls back to the given context when applicationContext is null.
     */
    private val app = context.applicationContext ?: context
    /**
     * The thread starts at construction, and every read and write of the fields below happens on
     * it through handler.
     */
    private val thread = HandlerThread("OpenHC-CarHotspot").apply { start() }
    private val handler = Handler(thread.looper)

    /**
     * Non-null once onReady has fired, so find returns early from then on.
     */
    private var ready: LocalHotspot? = null
    /**
     * Set on failure, on loss or by stop, after which find and watch do nothing.
     */
    private var stopped = false

    /** 开热点前的接口 IP 快照；只被同一条线程读写，不用加锁。 */
    private var before: Map<String, Set<String>> = emptyMap()

    /** 开关动作的失败原因；一直找不到热点时用来解释"为什么没自己打开"。 */
    private var switchFailure: String? = null

    /** 找热点网卡的截止时间。 */
    private var deadline = 0L

    private val find = Runnable { find() }
    private val watch = Runnable { watch() }

    override fun start() {
        handler.post {
            val action = if (switch != null) "没开着就自动打开，再" else ""
            log("用车机自带热点（$settings）：${action}找开着的热点网卡")

            // 先试着打开热点，再去找热点网卡。
            val chs = switch
            if (chs != null) open(chs)
            if (stopped) return@post

            // The deadline is set after open returns, so the 5 s wait counts from after the switch
            // call, not from start.
            deadline = now() + FIND_WAIT_MS
            find()
        }
    }

    /**
     * 打开车机自带热点，坏了只记一笔、照样去找开着的热点网卡。
     */
    private fun open(chs: CarHotspotSwitch) {
        // 开之前先量一遍：哪几个接口本来就开着。
        before = InterfaceAddresses.ipv4Snapshot()

        // A null result means no error; the reason is kept so a later onFailed can explain it.
        val failure = chs.open()
        switchFailure = failure
        if (failure != null) {
            log("没能自动打开车机热点：$failure；车主也可能自己开着，照样找")
        }
    }

    private fun find() {
        // Guards against a delayed post that fires after stop, after failure or after the hotspot
        // is ready.
        if (stopped || ready != null) return

        // Without a switch, before stays empty, so the rules compare the current snapshot against
        // nothing.
        val pick = LocalHotspotRules.pickInterface(
            before, InterfaceAddresses.ipv4Snapshot(), stationIpv4(),
        )

        if (pick == null) {
            // 没到期就过一会儿再找。
            if (now() < deadline) {
                // With a 5000 ms wait and 500 ms polls, this gives about ten tries before failing.
                handler.postDelayed(find, POLL_MS)
                return
            }

            // Marked stopped before onFailed so that no pending find runs afterwards.
            stopped = true
            val action = switchFailure?.let { "自动打开没成功（$it），" } ?: ""
            events.onFailed(
                "没找到车机自带热点：${action}请先在车机设置里打开热点，再连接（等了 5 秒）"
            )
            return
        }

        val (iface, ip) = pick
        val hw = InterfaceAddresses.hardwareAddress(iface)
        val linkLocal = InterfaceAddresses.linkLocalMac(iface)
        // The first and third arguments are null, so only the hardware address or the link-local
        // guess can supply the BSSID; otherwise the placeholder is used.
        val (mac, source) = LocalHotspotRules.pickBssid(null, hw, null, linkLocal)
        // Channel 0 means unknown, so the frequency estimate rests on the configured band alone.
        val hint = HotspotBandHint(settings.band, channel = 0)

        // 记下硬件地址与由链路本地地址反推的地址，便于对照。
        log("热点网卡 $iface（$ip）：硬件地址 ${MacText.mask(MacText.of(hw) ?: "读不到")}，" +
            "由 IPv6 链路本地地址反推 ${MacText.mask(linkLocal ?: "推不出")}；" +
            "BSSID 用 ${source.label}")
        // crossCheck returns a message only when there is something to report, and only that
        // message is logged.
        InterfaceAddresses.crossCheck(MacText.of(hw), linkLocal)?.let(log)

        if (source == HotspotMacSource.PLACEHOLDER) {
            log("读不到热点的真实地址，连接串里用占位值：手机认不出这个热点，多半连不上")
        }

        val (freqMhz, freqSource) = LocalHotspotRules.estimateFrequency(hint)
        val hotspot = LocalHotspot(
            localIp = ip,
            networkName = settings.networkName,
            bssid = mac,
            passphrase = settings.passphrase,
            frequencyMhz = freqMhz,
            interfaceName = iface,
            bssidSource = source,
            frequencySource = freqSource,
            security = HotspotSecurity.OK,
        )

        // Set before onReady so that a find running again after this returns at once.
        ready = hotspot
        log("车机自带热点就绪：$hotspot；频率：${freqSource.label}")
        events.onReady(hotspot)

        // 定时查看热点网卡上的地址还在不在。
        handler.postDelayed(watch, WATCH_MS)
    }

    private fun watch() {
        val hotspot = ready ?: return
        if (stopped) return

        // An interface that has vanished gives an empty set, which counts the same as a lost
        // address.
        val live = InterfaceAddresses.ipv4Snapshot()[hotspot.interfaceName].orEmpty()
        if (hotspot.localIp !in live) {
            stopped = true
            events.onLost("车机自带热点关了（网卡 ${hotspot.interfaceName} 上没有地址了）")
            return
        }
        handler.postDelayed(watch, WATCH_MS)
    }

    override fun stop() {
        handler.post {
            stopped = true
            // Pending find and watch posts are dropped before the switch closes, and quitSafely
            // comes last so that this block finishes first.
            handler.removeCallbacksAndMessages(null)
            // 停掉轮询与监听，再交给开关收尾。
            switch?.close()
            thread.quitSafely()
        }
    }

    /** 当前连接的 Wi-Fi 给出的 IPv4；读不到（未连接 / 拿不到权限）就返回 null。 */
    private fun stationIpv4(): String? = try {
        val ip = (app.getSystemService(Context.WIFI_SERVICE) as? WifiManager)
            ?.connectionInfo?.ipAddress ?: 0
        // Zero means no station address. Otherwise the int is read low byte first: for example
        // 0x0100A8C0 gives 192.168.0.1.
        if (ip == 0) null
        else "${ip and 0xff}.${ip ushr 8 and 0xff}.${ip ushr 16 and 0xff}.${ip ushr 24 and 0xff}"
    } catch (e: RuntimeException) {
        // Covers a RuntimeException from the service, such as a missing permission, which is
        // treated as no station address.
        null
    }

    /** 开机以来的毫秒数，不受墙上时钟调整影响。 */
    private fun now(): Long = SystemClock.elapsedRealtime()

    private companion object {
        /** 找热点网卡的轮询间隔。 */
        const val POLL_MS = 500L

        /** 找热点网卡最多等多久。 */
        const val FIND_WAIT_MS = 5_000L

        /** 就绪后查看热点网卡地址的间隔。 */
        const val WATCH_MS = 2_000L
    }
}
