/*
 * Builds the adb shell line that runs a helper class through app_process with the APK as
 * classpath, and parses its output. In parse, the first trimmed line starting with "header|" wins;
 * a missing line, missing second field or unknown status all give FAILED.
 */
package io.github.zalroza.openhc.wifi

class AdbHelper(
    /** helper 进程的入口类。 */
    val mainClass: String,
    /** 结果行的首段，结果行形如 〈header|状态|...〉。 */
    private val header: String,
    /** 这个 helper 认识的指令 */
    private val commands: Set<String>,
) {
    /** 构造一整行 adb shell 命令。 */
    fun line(apkPath: String, command: String): String {
        // Throws IllegalArgumentException for commands outside the set; the command is inserted
        // unquoted, so this check limits what reaches the shell.
        require(command in commands)
        return "CLASSPATH=${quote(apkPath)} app_process /system/bin $mainClass $command"
    }

    /** 解析 helper 吐出来的那行结果 */
    fun parse(output: String): AdbSwitchResult = output
        .lineSequence()
        .map { it.trim() }
        .firstOrNull { it.startsWith("$header|") }
        ?.split('|')
        ?.getOrNull(1)
        ?.let { status ->
            when (status) {
                "DONE" -> AdbSwitchResult.DONE
                "READY" -> AdbSwitchResult.READY
                "ALREADY_ON" -> AdbSwitchResult.ALREADY_ON
                "DENIED" -> AdbSwitchResult.DENIED
                "UNSUPPORTED" -> AdbSwitchResult.UNSUPPORTED

                else -> null
            }
        }
        ?: AdbSwitchResult.FAILED

    /**
     * POSIX single-quoting: each embedded ' becomes '\'' (close, escaped quote, reopen), e.g. a'b
     * becomes 'a'\''b'.
     */
    private fun quote(text: String): String =
        "'" + text.replace("'", "'\\''") + "'"
}
