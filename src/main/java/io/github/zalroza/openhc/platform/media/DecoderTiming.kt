package io.github.zalroza.openhc.platform.media

/**
 * 解码线程的停滞检测与 close-replay 续帧延时决策——纯逻辑、无 Android 依赖。
 */
object DecoderTiming {
    enum class Stall { NONE, NO_OUTPUT, NO_INPUT }

    /**
     * 判定 NO_OUTPUT 所需的最少连喂帧数（自上次输出起）。
     */
    const val STALL_MIN_INPUTS = 8

    /** 距上次到达不足该时长（毫秒）时才续帧。 */
    const val ACTIVE_WINDOW_MS = 500L

    /** 续帧留白（毫秒）。 */
    const val REPLAY_HOLD_MS = 100L

    /** 续帧宽容窗（毫秒）。 */
    const val REPLAY_GRACE_MS = 100L

    /**
     * 停滞检测：
     * - 自上次输出起喂入满 [STALL_MIN_INPUTS] 帧，且距开始等待输出已超 [timeoutMs] → NO_OUTPUT。
     * - 等待下一输入缓冲的时长 > [timeoutMs] → NO_INPUT。
     * - 两者互斥，先判 NO_OUTPUT；都不满足 → NONE。
     */
    fun stall(
        nowMs: Long,
        inputsSinceOutput: Int,
        outputWaitStartMs: Long,
        inputWaitMs: Long,
        timeoutMs: Long,
    ): Stall {
        // Both conditions are required. For example, 7 inputs and a 10 s wait is not NO_OUTPUT and
        // falls through to the input check. A wait of exactly timeoutMs is never a stall.
        if (inputsSinceOutput >= STALL_MIN_INPUTS && nowMs - outputWaitStartMs > timeoutMs) return Stall.NO_OUTPUT
        if (inputWaitMs > timeoutMs) return Stall.NO_INPUT
        return Stall.NONE
    }

    /**
     * close-replay 续帧延时：[lastArrivalMs] 有效（>= 0）且距今不足 [ACTIVE_WINDOW_MS] 时
     * 返回 [REPLAY_HOLD_MS]，否则返回 0（不续帧）。
     */
    fun replayDelayMs(
        nowMs: Long,
        lastArrivalMs: Long,
    ): Long =
        if (lastArrivalMs >= 0L && nowMs - lastArrivalMs < ACTIVE_WINDOW_MS) {
            // Example: now 1000, last arrival 600 gives 400 < 500, so the delay is 100. A negative
            // lastArrivalMs means nothing has arrived yet.
            REPLAY_HOLD_MS
        } else {
            0L
        }
}
