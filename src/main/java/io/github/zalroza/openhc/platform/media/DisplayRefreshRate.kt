/*
 * Reads a display's refresh rate in Hz and derives timing values from it. Every path goes through
 * of(Display). That method tries the mode's rate first and then the legacy rate, and returns null
 * when neither is usable. The View overload falls back to the default display. declaredFps hands
 * the default display's rate, possibly null, to FrameRatePolicy. timingOf turns the rate into a
 * period in nanoseconds and pairs it with the VSync offset and the deadline.
 */
package io.github.zalroza.openhc.platform.media

import android.content.Context
import android.hardware.display.DisplayManager
import android.view.Display
import android.view.View

/**
 * 显示刷新率（Hz）读取。
 *
 * 优先取 `display.getMode().getRefreshRate()`；无有效值再退到废弃的 Display.getRefreshRate()。
 * 仅读取 mode 刷新率出错时吞 RuntimeException。返回 null 表示读不到。
 */
@Suppress("DEPRECATION")
object DisplayRefreshRate {
    /** 合理刷新率范围，用于由刷新率推算刷新周期。 */
    private const val PLAUSIBLE_MIN_HZ = 20f
    /**
     * Both bounds are inclusive and are only used by timingOf.
     */
    private const val PLAUSIBLE_MAX_HZ = 500f

    /** 读显示的刷新率（Hz）；读不到时返回 null。 */
    fun of(display: Display?): Float? {
        if (display == null) return null
        val modeHz =
            try {
                display.mode.refreshRate
            } catch (_: RuntimeException) {
                // NaN fails the finite check below, so the legacy rate is tried next.
                Float.NaN
            }
        // Zero, negative, NaN and infinite rates are all rejected.
        if (modeHz.isFinite() && modeHz > 0f) return modeHz
        val legacyHz = display.refreshRate
        if (legacyHz.isFinite() && legacyHz > 0f) return legacyHz
        return null
    }

    /** 按 View 所在显示读取，失败时回退默认显示。 */
    fun of(view: View): Float? = of(view.display) ?: ofDefaultDisplay(view.context)

    /** 从系统默认显示读取刷新率。 */
    fun ofDefaultDisplay(context: Context): Float? {
        // A missing service, or one of another type, gives null instead of throwing.
        val displayManager = context.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager ?: return null
        return of(displayManager.getDisplay(Display.DEFAULT_DISPLAY))
    }

    /**
     * 默认显示的声明帧率：由 [FrameRatePolicy] 按默认显示的刷新率与 [maxFps] 决定。
     */
    fun declaredFps(context: Context, maxFps: Int = FrameRatePolicy.DEFAULT_MAX_FPS): Int =
        FrameRatePolicy.declaredFps(ofDefaultDisplay(context), maxFps)

    /**
     * 读该显示的刷新周期、应用 VSync 偏移与送显提前量（纳秒）。刷新率读不到或不在合理范围时
     * 周期为 0；偏移/提前量读取失败时为 0。[display] 为 null 时返回 null。
     */
    fun timingOf(display: Display?): DisplayTiming? {
        if (display == null) return null
        val hz = of(display)
        // At 60 Hz the period is 1e9 / 60, truncated to 16666666 ns. A rate of 10 Hz or 600 Hz
        // gives 0.
        val period = if (hz != null && hz in PLAUSIBLE_MIN_HZ..PLAUSIBLE_MAX_HZ) (1e9 / hz).toLong() else 0L
        val offset =
            try {
                display.appVsyncOffsetNanos
            } catch (_: RuntimeException) {
                // Each read is guarded on its own, so one failure does not zero the other fields.
                0L
            }
        val deadline =
            try {
                display.presentationDeadlineNanos
            } catch (_: RuntimeException) {
                0L
            }
        return io.github.zalroza.openhc.platform.media
            .DisplayTiming(period, offset, deadline)
    }
}
