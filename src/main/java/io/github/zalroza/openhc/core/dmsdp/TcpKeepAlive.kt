/*
 * Tracks peer heartbeats against a one-second polling schedule. onPeerRequest marks the current
 * interval alive. Each due tick either clears the miss count or adds one miss, and ten consecutive
 * misses return TIMEOUT and stop scheduling. SEND only appears after the first peer request.
 */
package io.github.zalroza.openhc.core.dmsdp

/**
 * TCP 链路保活：每 [INTERVAL_MILLIS] 一拍，连续 [MAX_MISSES] 拍没有对端请求即超时。
 */
class TcpKeepAlive(startMillis: Long) {
    /** 下一拍的时刻；连续丢失达到上限后为空，之后不再触发。 */
    var nextAtMillis: Long? = startMillis + INTERVAL_MILLIS
        private set

    /**
     * Per-interval flag, cleared at every due tick.
     */
    private var alive = false
    private var misses = 0
    private var started = false

    /**
     * 对端发来的一条心跳请求。
     */
    fun onPeerRequest() {
        alive = true
        started = true
    }

    /**
     * 调用方按固定间隔轮询；间隔未到时返回 [KeepAliveTick.NONE]。
     * 尚未收到对端请求时不发心跳，但丢失上限的判定照常进行。
     */
    fun tick(nowMillis: Long): KeepAliveTick {
        val next = nextAtMillis ?: return KeepAliveTick.NONE
        if (nowMillis < next) return KeepAliveTick.NONE

        if (alive) {
            misses = 0
            alive = false
        } else {
            // Example: with no requests, due ticks at +1s through +9s return NONE and the tick at
            // +10s returns TIMEOUT.
            misses++
            if (misses >= MAX_MISSES) {
                // 超限后永久停止。
                nextAtMillis = null
                return KeepAliveTick.TIMEOUT
            }
        }
        // The next tick is scheduled from nowMillis, so a late poll shifts all later ticks.
        nextAtMillis = nowMillis + INTERVAL_MILLIS
        // started is never reset, so SEND continues after the first request.
        return if (started) KeepAliveTick.SEND else KeepAliveTick.NONE
    }

    companion object {
        /** 心跳间隔。 */
        const val INTERVAL_MILLIS: Long = 1_000

        /** 连续丢失上限。 */
        const val MAX_MISSES: Int = 10
    }
}
