/*
 * Keeps only the first end cause reported for one wireless connection, and each reporting method
 * is synchronized so concurrent reports cannot overwrite it.
 */
package io.github.zalroza.openhc.wireless

import io.github.zalroza.openhc.core.session.WirelessEndReason

/** 记录一次无线连接的结束原因：最先报上来的为准 */
class WirelessEndTracker {
    private var first: WirelessEndCause? = null

    /** 用户停止 */
    @Synchronized fun onUserStop() {
        if (first == null) first = WirelessEndCause.UserStop
    }

    /** 会话自己结束；[WirelessEndReason.LocalStop] 是本地停止，不记 */
    @Synchronized fun onSessionEnded(reason: WirelessEndReason) {
        // LocalStop is skipped, so a user stop or failure reported afterwards can still be
        // recorded as the cause.
        if (first == null && reason !is WirelessEndReason.LocalStop) {
            first = WirelessEndCause.Session(reason)
        }
    }

    /** 出错结束 */
    @Synchronized fun onFailure(message: String) {
        if (first == null) first = WirelessEndCause.Failure(message)
    }

    /** 结束原因；什么都没记时当作用户停止 */
    @Synchronized fun result(): WirelessEndCause = first ?: WirelessEndCause.UserStop
}
