/*
 * On each state tick from both controllers, decides whether a new projection, PIN or USB-debugging
 * moment should bring the UI forward. observe() first clears the remembered moments for any side
 * whose attempt number changed. It then turns the current phases into candidate Surfaces, adds
 * each one to seen, and returns the first new one only if the UI is hidden and silent() is true.
 * seen and the two attempt counters persist across calls, so one instance has to observe every
 * tick.
 */
package io.github.zalroza.openhc.startup

import io.github.zalroza.openhc.connection.Phase
import io.github.zalroza.openhc.wireless.WirelessPhase
import io.github.zalroza.openhc.wireless.WirelessStep

/**
 * 开机静默连接时，找出该把界面开到前面的时刻：投屏、PIN 配对、USB 调试授权。
 * 同一趟尝试里，同一种时刻只报一次；界面已可见或不在静默状态时不报。
 */
class SilentSurfaceTracker {
    /** 一个该露面的时刻：哪条路线、第几趟尝试、是什么。 */
    data class Surface(val wireless: Boolean, val attempt: Int, val what: What)

    /** 值得把界面开到前面的三类时刻。 */
    enum class What { PROJECTION, PIN, USB_DEBUGGING }

    /** 已报过的时刻，同一趟尝试里不再报。 */
    private val seen = mutableSetOf<Surface>()

    /** 上次见到的尝试编号，有线无线各记各的。 */
    private var lastWiredAttempt = 0
    private var lastWirelessAttempt = 0

    /**
     * 有线、无线两套控制器各报一句这拍的状态，返回这拍该露面的时刻。
     *
     * @param silent 只在有新时刻且界面不可见时才求值。
     * @return 该露面的时刻；`null`=继续盖着。
     */
    fun observe(
        uiVisible: Boolean,
        wiredPhase: Phase,
        wiredAttempt: Int,
        wirelessPhase: WirelessPhase,
        wirelessStep: WirelessStep?,
        wirelessAttempt: Int,
        silent: () -> Boolean,
    ): Surface? {
        // Forgetting runs before adding, so the moment of a new attempt counts as unseen on its
        // first tick.
        forgetOld(wiredAttempt, wirelessAttempt)
        // Wireless is listed first, so when both sides have a new moment on one tick the wireless
        // one is returned while the wired one is still marked seen. Moments are marked seen even
        // when the UI is visible or silent() is false, so they are not reported later in the same
        // attempt; silent() is only called when a new moment exists and the UI is hidden.
        listOfNotNull(
            wirelessCandidate(wirelessPhase, wirelessStep)?.let { Surface(true, wirelessAttempt, it) },
            wiredCandidate(wiredPhase)?.let { Surface(false, wiredAttempt, it) },
        ).filter(seen::add)
            .takeIf { it.isNotEmpty() }
            ?.takeIf { !uiVisible && silent() }
            ?.let { return it.first() }
        return null
    }

    private fun wiredCandidate(phase: Phase): What? = when (phase) {
        Phase.PROJECTING -> What.PROJECTION
        Phase.PAIRING -> What.PIN
        Phase.USB_DEBUGGING_ON -> What.USB_DEBUGGING
        else -> null
    }

    /**
     * Only projecting, and the pairing step while connecting, count; the wireless side has no
     * USB-debugging moment.
     */
    private fun wirelessCandidate(phase: WirelessPhase, step: WirelessStep?): What? = when {
        phase == WirelessPhase.PROJECTING -> What.PROJECTION
        // 只认连接中等配对确认的那一步。
        phase == WirelessPhase.CONNECTING && step == WirelessStep.AUTH_PAIRING -> What.PIN
        else -> null
    }

    /** 换趟尝试就忘掉那条路线的旧时刻，新一趟里可以再露面。 */
    private fun forgetOld(wired: Int, wireless: Int) {
        // Attempts are only compared for inequality, so any change, including a drop back to 0,
        // clears that side's moments.
        if (wired != lastWiredAttempt) {
            seen.removeAll { !it.wireless }
            lastWiredAttempt = wired
        }
        if (wireless != lastWirelessAttempt) {
            seen.removeAll { it.wireless }
            lastWirelessAttempt = wireless
        }
    }
}
