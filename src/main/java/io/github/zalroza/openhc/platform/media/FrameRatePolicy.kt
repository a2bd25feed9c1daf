/*
 * Turns a reported display refresh rate into the frame rate to declare, rounding plausible rates
 * and capping the result at maxFps.
 */
package io.github.zalroza.openhc.platform.media

import kotlin.math.roundToInt

/**
 * 声明给合成器的帧率。刷新率缺失或不合理时兜 [FALLBACK_FPS]，结果不超过 maxFps。
 *
 * 完全无状态，入参之外没有输入。
 */
internal object FrameRatePolicy {
    const val DEFAULT_MAX_FPS: Int = 60

    const val FALLBACK_FPS: Int = 60

    private const val PLAUSIBLE_MIN_HZ = 20f
    private const val PLAUSIBLE_MAX_HZ = 500f

    fun declaredFps(refreshRateHz: Float?, maxFps: Int = DEFAULT_MAX_FPS): Int {
        require(maxFps > 0) { "maxFps 必须是正数" }
        if (refreshRateHz == null || refreshRateHz.isNaN() ||
            refreshRateHz !in PLAUSIBLE_MIN_HZ..PLAUSIBLE_MAX_HZ) {
            return FALLBACK_FPS.coerceAtMost(maxFps)
        }
        // Example: 59.94 Hz rounds to 60; 144 Hz with maxFps 60 gives 60; 10 Hz falls back to 60.
        return refreshRateHz.roundToInt().coerceIn(1, maxFps)
    }
}
