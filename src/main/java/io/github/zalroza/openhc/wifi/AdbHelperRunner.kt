package io.github.zalroza.openhc.wifi

/**
 * 跑一次 ADB helper。
 *
 * @param command 子命令（check/start/stop），拼进 helper 的命令行。
 * @param ask 还没授权 ADB 调试时是否请求授权，否则直接失败。
 */
interface AdbHelperRunner {
    /**
     * CarHotspotAuto passes ask = true only for check; start and stop never prompt.
     */
    fun run(command: String, ask: Boolean): AdbSwitchResult
}
