/*
 * Holds one shared AdbHelper built from this main class, the header and the command set start,
 * stop and check.
 */
package io.github.zalroza.openhc.wifi

/**
 * 热点开关 helper 的参数：门票 `OPENHC_HOTSPOT_SWITCH`，三个动作 start/stop/check。
 */
object HotspotSwitchCommand {

    /** helper 子进程的主类全名。 */
    const val MAIN_CLASS = "io.github.zalroza.openhc.wifi.HotspotSwitchMain"

    val helper = AdbHelper(
        mainClass = MAIN_CLASS,
        header = "OPENHC_HOTSPOT_SWITCH",
        commands = setOf("start", "stop", "check"),
    )
}
