/*
 * Hands both command-line building and output parsing to one shared AdbHelper instance, which
 * createScanPause also passes to LocalAdbRunner.
 */
package io.github.zalroza.openhc.wifi

/**
 * 暂停、恢复、检查车机 WiFi 扫描的 helper：拼出要跑的那一行命令，以及解析它交上来的结果。
 */
object ScanSwitchCommand {
    /** helper 的入口类。 */
    const val MAIN_CLASS = "io.github.zalroza.openhc.wifi.ScanSwitchMain"

    /**
     * These command names match the strings that ScanPause passes to runner.run.
     */
    val helper = AdbHelper(
        MAIN_CLASS,
        "OPENHC_SCAN_SWITCH",
        setOf(
            "pause",
            "restore",
            "check",
        ),
    )

    fun line(apkPath: String, command: String) = helper.line(apkPath, command)

    fun parse(output: String): AdbSwitchResult = helper.parse(output)
}
