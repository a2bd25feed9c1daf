/*
 * Holds stateless text rules shared by the diagnostics code: the export file's name and header,
 * the masking of MAC addresses in copied lines, and the logcat threadtime format, both built for
 * the app's own entries and parsed to filter lines by pid or tag.
 */
package io.github.zalroza.openhc.diagnostics

import android.util.Log
import java.util.Locale

/**
 * 诊断文件的格式：拼文件头和分段标题，擦掉日志里的 MAC 地址，并判断 logcat 行的来源。
 */
object DiagnosticsReport {

    /** 诊断文件所在的目录名。 */
    const val FOLDER = "OpenHC"

    /** 本应用的日志标签；也认 "OpenHC-" 开头的子标签。 */
    private const val OWN_TAG = "OpenHC"

    /** threadtime 格式的行头：时间、pid、tid、级别，之后是「标签: 消息」。 */
    private val THREADTIME_TAG = Regex("""^\d\d-\d\d \d\d:\d\d:\d\d\.\d+\s+\d+\s+\d+ [VDIWEFAS] (.+?)\s*: ?(.*)$""")

    /** 冒号分隔的六段 MAC 地址，前后不能紧挨着别的十六进制段。 */
    private val MAC = Regex("""(?<![0-9A-Fa-f])(?<![0-9A-Fa-f]:)[0-9A-Fa-f]{2}(?::[0-9A-Fa-f]{2}){5}(?!:?[0-9A-Fa-f])""")

    /** 这几个占位地址不含个人信息，原样保留。 */
    private val KEEP = setOf("00:00:00:00:00:00", "02:00:00:00:00:00", "ff:ff:ff:ff:ff:ff")

    fun fileName(timestamp: String) = "openhc-diagnostics-$timestamp.txt"

    /** 文件头：说明文字，再逐行列出概况，空值写「（空）」。 */
    fun header(facts: List<Pair<String, String>>): String = buildString {
        append("OpenHC 诊断日志\n")
        append("只有 OpenHC 自己的运行记录：不含连接密钥和 WiFi 密码，手机、车机的蓝牙和网卡地址只留首尾几位。\n")
        append("报告问题时把整个文件附上即可。\n\n")
        for ((k, v) in facts) append("$k：${v.ifBlank { "（空）" }}\n")
    }

    fun section(title: String) = "\n===== $title =====\n"

    /** MAC 地址只留第一段和最后两段，中间换成星号。 */
    fun redact(line: String): String = MAC.replace(line) { m ->
        val v = m.value
        // Example: AA:BB:CC:DD:EE:FF becomes AA:**:**:**:EE:FF; substring(12) keeps the last two
        // octets, and placeholders are matched in lower case.
        if (v.lowercase() in KEEP) v else v.take(2) + ":**:**:**:" + v.substring(12)
    }

    /** 这一行是否来自给定进程；没有 threadtime 行头的行一律算是。 */
    fun fromProcess(line: String, pid: String): Boolean {
        val m = THREADTIME_PID.find(line) ?: return true
        // The pid is compared as text, so it must be passed without padding.
        return m.groupValues[1] == pid
    }

    private val THREADTIME_PID = Regex("""^\d\d-\d\d \d\d:\d\d:\d\d\.\d+\s+(\d+)\s+\d+\s""")

    /** 按 threadtime 格式排一条日志；消息和异常栈有几行就出几行，每行都带行头。 */
    fun ownLines(
        time: String, pid: Int, tid: Int, priority: Int, tag: String, message: String, stack: String?,
    ): List<String> {
        val prefix = "%s %5d %5d %c %s: ".format(Locale.US, time, pid, tid, levelChar(priority), tag)
        val body = if (stack.isNullOrBlank()) message else "$message\n${stack.trimEnd()}"
        // A trailing \r is stripped, so CRLF messages leave no stray carriage returns.
        return body.split('\n').map { prefix + it.removeSuffix("\r") }
    }

    /** 这行 logcat 是否是本应用自己的日志（已直接写进文件，不必再抄一遍）。 */
    fun writtenDirectly(line: String): Boolean {
        // A line that does not parse as threadtime is never counted as the app's own.
        val m = THREADTIME_TAG.find(line) ?: return false
        val tag = m.groupValues[1]
        if (!(tag == OWN_TAG || tag.startsWith("$OWN_TAG-"))) return false
        // 以 "type=1400" 开头的消息不算本应用写的
        return !m.groupValues[2].startsWith("type=1400")
    }

    private fun levelChar(p: Int) = when (p) {
        Log.VERBOSE -> 'V'; Log.DEBUG -> 'D'; Log.INFO -> 'I'
        Log.WARN -> 'W'; Log.ERROR -> 'E'; Log.ASSERT -> 'A'
        else -> '?'
    }
}
