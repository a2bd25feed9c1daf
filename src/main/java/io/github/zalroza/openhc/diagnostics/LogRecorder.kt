/*
 * Collects diagnostics from the app's own Log calls and from the device logcat into size-capped
 * files under filesDir. start must run first: under fileLock it sets dir and opens the writer,
 * then installs the Log sink and launches the writer and logcat daemon threads; before that,
 * logFiles and crashFile return nothing and flush writes nothing. In-process lines go into a
 * bounded list guarded by queueLock, and the writer thread swaps the whole list out and writes it.
 * Every writeLine call, from either thread or from flush, runs under fileLock, so writer, written
 * and rotation share that one lock.
 */
package io.github.zalroza.openhc.diagnostics

import android.content.Context
import android.os.Build
import io.github.zalroza.openhc.platform.log.Log
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * 运行期诊断日志。两个来源：
 * - 本进程的 [Log] 调用——[start] 安装 sink，把每条格式化好的行排进内存队列，由专写线程落盘。
 * - 设备 logcat 里本进程 PID 的行。为此起一个守护线程跟 `logcat -v threadtime --pid=<自己>`；
 *   Android 7 以下没这个 flag，只好读下来自己过滤。
 *
 * 落在 `filesDir/diagnostics/`：`log.txt` 写满 2 MB 切成 `log.1.txt`；
 * 启动时把 logcat crash 缓冲里的系统崩溃记录存成 `crash.txt`。
 */
object LogRecorder {

    private const val TAG = "OpenHC-Diag"
    const val DIR = "diagnostics"
    const val CURRENT = "log.txt"
    const val PREVIOUS = "log.1.txt"
    const val CRASH = "crash.txt"
    const val MAX_FILE_BYTES = 2 * 1024 * 1024L
    private const val MAX_CRASH_BYTES = 256 * 1024
    /** 队列最多攒这么多行，放不下的新行丢掉，只记数。 */
    private const val MAX_QUEUED_LINES = 2_000

    /**
     * Volatile because logFiles and crashFile read it without a lock; a non-null value also marks
     * start as done.
     */
    @Volatile
    private var dir: File? = null
    /**
     * Null when the file could not be opened, in which case writeLine drops lines silently.
     */
    private var writer: BufferedWriter? = null
    /**
     * Byte count of the current log.txt, including what was already there when it was opened for
     * appending.
     */
    private var written = 0L
    private val fileLock = Any()

    private val queueLock = ReentrantLock()
    private val queueNotEmpty = queueLock.newCondition()
    /**
     * Replaced rather than cleared in writeQueued, so the swapped-out batch can be written after
     * queueLock is released.
     */
    private var queued = ArrayList<String>()
    private var dropped = 0
    private val pid = android.os.Process.myPid()

    /**
     * 幂等：后续调用直接返回。
     * 通过 [Log.sink] 安装进程内收集器，起一个守护线程把行落盘，再起一个读 logcat 的守护线程。
     */
    fun start(context: Context) {
        // Checking and setting dir under the same lock makes a concurrent or repeated start return
        // before it installs a second sink or more threads.
        synchronized(fileLock) {
            if (dir != null) return
            val d = File(context.filesDir, DIR)
            d.mkdirs()
            dir = d
            openWriter()
        }

        Log.sink = Log.Sink { level, tag, message, e ->
            enqueue(level, tag, message, e)
        }

        // Queued before the writer thread exists; drainLoop finds the queue non-empty on its first
        // pass and writes it.
        mark("进程 $pid 开始记录")
        Thread({ drainLoop() }, "OpenHC-LogWriter").apply { isDaemon = true; start() }
        Thread({ logcatLoop() }, "OpenHC-LogRecorder").apply { isDaemon = true; start() }
    }

    /** 收集到的文件，旧→新，存在的才返回。 */
    fun logFiles(): List<File> {
        val d = dir ?: return emptyList()
        return listOf(File(d, PREVIOUS), File(d, CURRENT)).filter { it.isFile }
    }

    /** 启动时从 logcat crash 缓冲读到的系统崩溃记录；没有就 null。 */
    fun crashFile(): File? =
        dir?.let { File(it, CRASH) }?.takeIf { it.isFile && it.length() > 0 }

    /** 把内存队列里的行写进 log.txt 并刷盘。 */
    fun flush() {
        synchronized(fileLock) {
            writeQueued()
            flushQuietly()
        }
    }

    private fun enqueue(priority: Int, tag: String, message: String, e: Throwable?) {
        enqueueLines(
            DiagnosticsReport.ownLines(
                now(),
                pid,
                android.os.Process.myTid(),
                priority,
                tag,
                message,
                e?.stackTraceToString(),
            )
        )
    }

    private fun drainLoop() {
        while (true) {
            queueLock.withLock {
                // The loop guards against spurious wakeups; a non-zero dropped also wakes it,
                // because a single batch larger than the 2,000-line cap is refused while the queue
                // stays empty, and the loss note must still be written.
                while (queued.isEmpty() && dropped == 0) {
                    try {
                        queueNotEmpty.await()
                    } catch (_: InterruptedException) {
                        return
                    }
                }
            }
            // 到了写盘的时候再 swap：攒着的这整批只占一次队列锁，就不会卡住打日志的那条线程。
            synchronized(fileLock) {
                writeQueued()
                flushQuietly()
            }
        }
    }

    private fun writeQueued() {
        val batch: List<String>
        val lost: Int
        // Both values are taken and reset together, so a drop counted after the swap goes into the
        // next batch's note.
        queueLock.withLock {
            batch = queued
            lost = dropped
            queued = ArrayList()
            dropped = 0
        }
        // 告诉读日志的人掉了多少行。
        if (lost > 0) writeLine(markLine("写文件跟不上，丢了 $lost 行日志"))
        for (line in batch) writeLine(line)
    }

    /**
     * 读设备 logcat 里本进程 PID 的行。logcat 退出后留一笔标记，5 秒后起新的，最多重启 [MAX_RESTARTS] 次。
     * Android 7+ 用 --pid 只读自家行；7 以下只能全读下来自己滤。
     */
    private fun logcatLoop() {
        saveCrashBuffer()
        var attempt = 0
        while (true) {
            // The first pump reads everything logcat still holds; restarts pass true to skip
            // history already written.
            val ended = pump(appendedToExisting = attempt > 0)
            // Post-increment: after the first pump attempt is 0, so it restarts; after the 21st
            // pump attempt is 20 and the loop stops, giving one run plus 20 restarts.
            if (attempt++ >= MAX_RESTARTS) {
                mark("读系统日志的 logcat 退出了（$ended），已经重启 ${MAX_RESTARTS} 次，不再读（OpenHC 自己的日志照记）")
                return
            }
            mark("读系统日志的 logcat 退出了（$ended），5 秒后重启（OpenHC 自己的日志照记）")
            try {
                Thread.sleep(RESTART_DELAY_MS)
            } catch (_: InterruptedException) {
                return
            }
        }
    }

    /** 从系统 logcat 读一次直到流关闭，返回退出原因，写到重启标记里。 */
    private fun pump(appendedToExisting: Boolean): String {
        val command = mutableListOf("logcat", "-v", "threadtime")
        // 重启后只从最新一行续上，别把读过的历史再灌进去。
        if (appendedToExisting) command.addAll(listOf("-T", "1"))
        val pid = pid.toString()
        // --pid needs SDK 24; older devices get every process's lines and filter them below.
        val precise = Build.VERSION.SDK_INT >= 24
        if (precise) command.add("--pid=$pid")
        val process = try {
            // stderr is merged, so logcat's own error text arrives as ordinary lines and goes
            // through the same filters.
            ProcessBuilder(command).redirectErrorStream(true).start()
        } catch (e: IOException) {
            Log.w(TAG, "起不来 logcat，系统日志不记：${e.message}")
            return "起不来：${e.message}"
        }
        try {
            process.inputStream.bufferedReader().useLines { lines ->
                // 自己 Log 出来的行已经直接记过了，跳过。
                for (line in lines) {
                    // Only without --pid is each line checked against the PID string; lines that
                    // fail are skipped.
                    if (!precise && !DiagnosticsReport.fromProcess(line, pid)) continue
                    if (DiagnosticsReport.writtenDirectly(line)) continue
                    // Each logcat line is written and flushed at once under fileLock, unlike
                    // queued lines, which are written in batches.
                    synchronized(fileLock) {
                        writeLine(line)
                        flushQuietly()
                    }
                }
            }
        } catch (e: IOException) {
            return "读失败：${e.message}"
        } finally {
            // Runs on every exit path, including a read failure, so the logcat child is not left
            // running.
            process.destroy()
        }
        return "输出结束"
    }

    /** 往日志里插一条醒目的标记行。 */
    private fun mark(reason: String) = enqueueLines(listOf(markLine(reason)))

    private fun enqueueLines(lines: List<String>) {
        queueLock.withLock {
            // 整批放不下就整批丢掉，只记数。
            if (queued.size + lines.size > MAX_QUEUED_LINES) dropped += lines.size
            else queued.addAll(lines)
            // Signals even when the batch was dropped, so the writer wakes and records the loss.
            queueNotEmpty.signal()
        }
    }

    private fun markLine(reason: String): String =
        "===== ${now()} OpenHC 诊断记录：$reason ====="

    /**
     * A new formatter per call, because SimpleDateFormat is not thread-safe and this is called
     * from any thread that logs.
     */
    private fun now(): String = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(Date())

    private fun flushQuietly() {
        try {
            writer?.flush()
        } catch (_: IOException) {
            // 磁盘满之类：不让打日志的调用方跟着出错。
        }
    }

    private fun writeLine(line: String) {
        val w = writer ?: return
        try {
            w.write(line)
            w.write("\n")
            // Counts UTF-8 bytes plus the newline, matching the writer's charset; a 10-character
            // ASCII line adds 11. Rotation happens after the line that crosses the limit, so
            // log.txt can end slightly over 2 MB.
            written += line.toByteArray().size + 1
            if (written >= MAX_FILE_BYTES) rotate()
        } catch (_: IOException) {
            // 丢了这一行总比把打日志的调用方拖崩强。
        }
    }

    private fun openWriter() {
        val d = dir ?: return
        val file = File(d, CURRENT)
        // Appending continues from the existing size, so the cap covers bytes written by earlier
        // runs.
        written = if (file.isFile) file.length() else 0
        // A file already at or over the limit (2,097,152 bytes or more) is rotated instead of
        // appended to.
        if (written >= MAX_FILE_BYTES) rotate()
        else writer = try {
            BufferedWriter(OutputStreamWriter(FileOutputStream(file, true), Charsets.UTF_8))
        } catch (e: IOException) {
            Log.w(TAG, "打不开诊断日志文件：${e.message}")
            null
        }
    }

    private fun rotate() {
        val d = dir ?: return
        try { writer?.close() } catch (_: IOException) {}
        writer = null
        // Only one older generation is kept; the previous log.1.txt is deleted before the rename.
        File(d, PREVIOUS).delete()
        File(d, CURRENT).renameTo(File(d, PREVIOUS))
        written = 0
        writer = try {
            // false truncates, starting the new log.txt empty to match written = 0.
            BufferedWriter(OutputStreamWriter(FileOutputStream(File(d, CURRENT), false), Charsets.UTF_8))
        } catch (e: IOException) {
            null
        }
    }

    private fun saveCrashBuffer() {
        val d = dir ?: return
        val content = buildString {
            try {
                // -d dumps the crash buffer and exits, so the read ends on its own.
                val process = ProcessBuilder("logcat", "-d", "-b", "crash", "-v", "threadtime")
                    .redirectErrorStream(true).start()
                try {
                    process.inputStream.bufferedReader().useLines { lines ->
                        for (line in lines) {
                            // Checked before appending and measured in characters, so the text can
                            // pass the cap by part of one line.
                            if (length >= MAX_CRASH_BYTES) break
                            append(line).append('\n')
                        }
                    }
                } finally {
                    process.destroy()
                }
            } catch (_: IOException) {
                // buildString is inline, so this returns from saveCrashBuffer and leaves any
                // existing crash.txt untouched.
                return
            }
        }.trim()
        val file = File(d, CRASH)
        // Empty output, or output starting with "logcat:", counts as no record, and a crash.txt
        // from an earlier start is deleted.
        if (content.isEmpty() || content.startsWith("logcat:")) {
            file.delete()
            return
        }
        val stamped = "（${SimpleDateFormat("MM-dd HH:mm:ss", Locale.US).format(Date())} " +
            "应用启动时读到的系统崩溃记录）\n$content\n"
        try {
            // Overwrites, so crash.txt only ever holds what this start read.
            file.writeText(stamped, Charsets.UTF_8)
        } catch (_: IOException) {
            // 写不进去就不留这份，进程内日志照记。
        }
    }

    private const val RESTART_DELAY_MS = 5_000L
    private const val MAX_RESTARTS = 20
}
