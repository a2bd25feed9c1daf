/*
 * Holds one display's timing in nanoseconds, as built by DisplayRefreshRate.timingOf. toString
 * prints all three fields on one line.
 */
package io.github.zalroza.openhc.platform.media

/**
 * 显示时序快照（纳秒）：刷新周期、应用 VSync 偏移与送显提前量。
 * 任意字段为 0 表示该显示不报该值或读取失败。
 */
data class DisplayTiming(
    val refreshPeriodNs: Long,
    val appVsyncOffsetNs: Long,
    val presentationDeadlineNs: Long,
) {
    override fun toString(): String =
        "周期 ${refreshPeriodNs}ns，帧时间偏移 ${appVsyncOffsetNs}ns，送显提前量 ${presentationDeadlineNs}ns"
}
