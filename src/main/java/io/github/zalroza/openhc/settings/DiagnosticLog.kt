/*
 * Appends timestamped lines, each prefixed with the version, to one file in the app-private
 * directory. log and append obey the enabled flag, while appendAlways ignores it. init must run
 * first: until it sets the file, every write and clear returns at once, and reads return
 * placeholder text. The file and writer state is guarded by lock, and one appending BufferedWriter
 * is reused across lines. When a line would push the file past MAX_BYTES, the file is first cut to
 * roughly its last KEEP_BYTES.
 */
package io.github.zalroza.openhc.settings

import android.content.Context
import android.util.Log
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 连接诊断日志。写进应用私有目录下一个有大小上限的文本文件，超出上限时只保留较新的后半段。
 */
object DiagnosticLog {
    private const val FILE_NAME = "openhc-diagnostic.log"
    private const val MAX_BYTES = 512 * 1024L
    private const val KEEP_BYTES = 256 * 1024L
    /**
     * SimpleDateFormat is not thread-safe, so write formats the timestamp only while holding lock.
     */
    private val timeFormat = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US)
    private val nameFormat = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US)
    private val lock = Any()

    /** 只在设置变化时改一次、读的时候不碰存储。 */
    @Volatile private var enabled: Boolean = true
    /** "v版本名(版本号) " 形式。setVersion 算好，每条只做一次拼接。 */
    @Volatile private var versionPrefix: String = ""
    private var file: File? = null

    fun setVersion(name: String, code: Int) {
        versionPrefix = "v$name($code) "
    }

    fun versionPrefix(): String = versionPrefix

    fun init(context: Context) {
        synchronized(lock) {
            file = try {
                File(context.applicationContext.filesDir, FILE_NAME)
            } catch (e: RuntimeException) {
                null
            }
        }
        // 读设置也可能抛：拿不到就默认开着
        enabled = try {
            AppSettings(context).diagnosticLogEnabled
        } catch (e: RuntimeException) {
            true
        }
    }

    fun setEnabled(value: Boolean) {
        enabled = value
        // Disabling closes the open file handle. appendAlways can still reopen it later.
        if (!value) synchronized(lock) { closeWriter() }
    }

    fun isEnabled(): Boolean = enabled

    fun file(): File? = synchronized(lock) { file }

    fun location(): String = synchronized(lock) { file?.absolutePath } ?: "没有可写的日志目录"

    /** 导出时的文件名：带时间，方便区分多次导出。 */
    fun exportName(): String = "openhc-diagnostic-${nameFormat.format(Date())}.log"

    /** 开了诊断日志时，同时进 logcat 和文件。 */
    fun log(tag: String, message: String) {
        if (!enabled) return
        Log.i(tag, "$versionPrefix$message")
        write(tag, "$versionPrefix$message")
    }

    /** 开了诊断日志时只进文件，不刷 logcat。 */
    fun append(tag: String, message: String) {
        if (!enabled) return
        write(tag, "$versionPrefix$message")
    }

    /** 不受开关影响、无条件落盘的一条，给闪退这类事件用。 */
    fun appendAlways(tag: String, message: String) {
        write(tag, "$versionPrefix$message")
    }

    // 写入流复用；换了文件或写失败时关掉，下一行再重新打开。
    private var writer: BufferedWriter? = null
    private var writerFile: File? = null

    private fun write(tag: String, message: String) {
        val target = synchronized(lock) { file } ?: return
        val line = "${synchronized(lock) { timeFormat.format(Date()) }} $tag/$message\n"
        try {
            synchronized(lock) {
                // Example: with the file at 524,000 bytes, a 400-character line gives 524,400,
                // which is over 524,288, so the file is trimmed before the line is written.
                if (target.length() + line.length > MAX_BYTES) {
                    trim(target)
                }
                val out = writerFor(target)
                out.append(line)
                // 不 flush 的话这一行会停在缓冲里
                out.flush()
            }
        } catch (e: RuntimeException) {
            // Any failure drops the writer, so the next write opens a fresh stream instead of
            // reusing a broken one.
            synchronized(lock) { closeWriter() }
            Log.w(TAG, "写诊断日志失败：${e.javaClass.simpleName}")
        } catch (e: IOException) {
            synchronized(lock) { closeWriter() }
            Log.w(TAG, "写诊断日志失败：${e.javaClass.simpleName}")
        }
    }

    private fun writerFor(target: File): BufferedWriter {
        val current = writer
        // The cached writer is reused only when it belongs to this same file. Otherwise it is
        // closed and a new stream is opened in append mode.
        if (current != null && writerFile == target) return current
        closeWriter()
        return BufferedWriter(
            OutputStreamWriter(
                FileOutputStream(target, true), Charsets.UTF_8
            )
        ).also {
            writer = it
            writerFile = target
        }
    }

    private fun closeWriter() {
        try {
            writer?.close()
        } catch (e: IOException) {
        } catch (e: RuntimeException) {
        }
        writer = null
        writerFile = null
    }

    /** 把文件裁到最后约 KEEP_BYTES，从整行开始保留。 */
    private fun trim(target: File) {
        // The file is about to be rewritten, so the writer is closed first. writerFor reopens it
        // afterwards.
        closeWriter()
        val bytes = target.readBytes()
        if (bytes.size <= KEEP_BYTES) return
        // Start KEEP_BYTES from the end, then step forward past the next newline so the kept text
        // begins on a whole line. For example, 600,000 bytes gives from = 337,856. If no newline
        // follows, nothing is kept.
        var from = bytes.size - KEEP_BYTES.toInt()
        while (from < bytes.size && bytes[from] != '\n'.code.toByte()) from++
        target.writeBytes(bytes.copyOfRange(if (from < bytes.size) from + 1 else from, bytes.size))
    }

    fun clear() {
        val target = synchronized(lock) { file } ?: return
        try {
            synchronized(lock) {
                closeWriter()
                // The writer is closed before deleting, and the next write recreates the file
                // through a new append stream.
                target.delete()
            }
        } catch (e: RuntimeException) {
            Log.w(TAG, "清空诊断日志失败：${e.javaClass.simpleName}")
        }
    }

    /** 日志原文。读不到时返回说明文字，不抛。 */
    fun read(): String {
        val target = synchronized(lock) { file } ?: return "没有可用的日志文件"
        return try {
            if (!target.exists()) return "日志还是空的（这次启动后还没有连接过）"
            target.readText(Charsets.UTF_8)
        } catch (e: RuntimeException) {
            "读日志失败：${e.javaClass.simpleName}"
        } catch (e: IOException) {
            "读日志失败：${e.javaClass.simpleName}"
        }
    }

    /** 日志原文；没有文件或读不到时返回空串。 */
    fun snapshot(): String {
        val target = synchronized(lock) { file } ?: return ""
        return try {
            // Unlike read, every failure here becomes an empty string, so callers can treat empty
            // as meaning there is no log.
            if (!target.exists()) "" else target.readText(Charsets.UTF_8)
        } catch (e: IOException) {
            ""
        } catch (e: RuntimeException) {
            ""
        }
    }

    const val TAG = "OpenHC-Diag"
}
