/*
 * Builds one plain-text diagnostics file on the calling thread. export picks the storage path by
 * API level, and both paths pass an OutputStream to writeReport. writeReport writes the settings
 * header from facts, then the last crash record if there is one, then every log file, with each
 * line passed through DiagnosticsReport.redact. LogRecorder.flush runs before the log files are
 * listed. IOException and RuntimeException come back as Result.Failed instead of propagating.
 */
package io.github.zalroza.openhc.diagnostics

import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

import io.github.zalroza.openhc.IdentityLoader
import io.github.zalroza.openhc.connection.DeviceInfo
import io.github.zalroza.openhc.connection.UsbAutoConnect
import io.github.zalroza.openhc.settings.AppSettings
import io.github.zalroza.openhc.settings.WirelessPreferences
import io.github.zalroza.openhc.startup.BootStart
import io.github.zalroza.openhc.wireless.WirelessPermissions

import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 导出诊断文件：文件头写设备和设置的概况，后面附上次崩溃的记录和运行日志（地址已擦掉中间几位）。
 * Android 10 起经 MediaStore 存进「下载/OpenHC」，更老的系统存进应用的外部私有目录。
 */
object DiagnosticsExport {

    /**
     * Every caught failure becomes Failed carrying a text reason.
     */
    sealed class Result {
        /** 文件位置：「下载/OpenHC/…」，或老系统上应用私有目录里的完整路径。 */
        class Saved(val location: String) : Result()
        class Failed(val reason: String) : Result()
    }

    /** 写诊断文件，在当前线程上执行。 */
    fun export(context: Context): Result {
        // Falls back to the passed context when applicationContext is null.
        val app = context.applicationContext ?: context
        // 先把缓冲中的日志落盘，下面才读得到
        LogRecorder.flush()
        // One Date feeds both the file name and the export-time line in the header, so the two
        // always match.
        val now = Date()
        // The stamp has fixed width and second resolution, and Locale.US keeps its digits ASCII,
        // so two exports in the same second get the same name.
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(now)
        val name = DiagnosticsReport.fileName(stamp)
        return try {
            // RELATIVE_PATH and IS_PENDING need API 29 (Q), so older systems write to the app's
            // external files directory instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                saveToDownloads(app, name, now)
            } else {
                saveToAppFolder(app, name, now)
            }
        } catch (e: IOException) {
            Result.Failed(describe(e))
        } catch (e: RuntimeException) {
            Result.Failed(describe(e))
        }
    }

    /** 写进「下载/OpenHC」——公共目录，免权限。 */
    @Suppress("InlinedApi") // 只在 Q 及以上调用
    @Throws(IOException::class)
    private fun saveToDownloads(ctx: Context, name: String, now: Date): Result {
        val resolver = ctx.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, name)
            put(MediaStore.Downloads.MIME_TYPE, "text/plain")
            put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/" + DiagnosticsReport.FOLDER)
            put(MediaStore.Downloads.IS_PENDING, 1)
        }
        // insert returns null when the provider refuses; nothing was created, so nothing has to be
        // deleted.
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            ?: return Result.Failed("系统不让在「下载」里建文件")
        try {
            // A null stream is turned into an IOException so that the catch below removes the
            // half-made entry.
            resolver.openOutputStream(uri)?.use { out -> writeReport(ctx, out, now) }
                ?: throw IOException("打不开要写的文件")
        } catch (e: IOException) {
            // Deleting the pending row leaves no empty or partial file behind; the exception is
            // rethrown for export to report.
            resolver.delete(uri, null, null)
            throw e
        }
        try {
            // 写完才取消 pending，文件此时才对别的应用可见
            values.clear()
            // The map was cleared first, so this update changes only IS_PENDING.
            values.put(MediaStore.Downloads.IS_PENDING, 0)
            resolver.update(uri, values, null, null)
        } catch (e: IOException) {
            resolver.delete(uri, null, null)
            throw e
        }
        // The returned location is a readable path for display, not the content URI.
        return Result.Saved("下载/${DiagnosticsReport.FOLDER}/$name")
    }

    /** 老系统：写进应用外部私有目录下的 OpenHC 文件夹。 */
    @Throws(IOException::class)
    private fun saveToAppFolder(ctx: Context, name: String, now: Date): Result {
        val base = ctx.getExternalFilesDir(null)
            ?: return Result.Failed("读不到存储（可能没挂载）")
        val dir = File(base, DiagnosticsReport.FOLDER)
        // The folder is created only when it is missing; a failed mkdirs is reported with the full
        // path.
        if (!dir.isDirectory && !dir.mkdirs()) return Result.Failed("建不了文件夹 ${dir.absolutePath}")
        val file = File(dir, name)
        // FileOutputStream truncates an existing file of the same name, so a second export within
        // the same second replaces the first; use closes the stream even when writing throws.
        FileOutputStream(file).use { out -> writeReport(ctx, out, now) }
        return Result.Saved(file.absolutePath)
    }

    /**
     * The writer is flushed but not closed, because the caller's use block owns and closes the
     * underlying stream.
     */
    private fun writeReport(ctx: Context, out: OutputStream, now: Date) {
        val w = out.writer(Charsets.UTF_8).buffered()
        w.write(DiagnosticsReport.header(facts(ctx, now)))
        LogRecorder.crashFile()?.let {
            w.write(DiagnosticsReport.section("上次崩溃的记录"))
            it.copyRedactedInto(w)
        }
        val logs = LogRecorder.logFiles()
        // The log heading is written even when there are no logs, and its text then explains why
        // the section is empty.
        w.write(DiagnosticsReport.section(if (logs.isEmpty()) "运行日志（没有记录：可能这台车机不让本应用读日志）" else "运行日志（旧的在前）"))
        for (log in logs) log.copyRedactedInto(w)
        w.flush()
    }

    /** 逐行拷贝，每行先擦掉地址再写出。 */
    private fun File.copyRedactedInto(w: BufferedWriter) {
        // useLines reads lazily and closes the reader afterwards, so large logs are streamed
        // rather than loaded whole; every line ends with "\n" in the output.
        bufferedReader(Charsets.UTF_8).useLines { lines ->
            for (line in lines) {
                w.write(DiagnosticsReport.redact(line))
                w.write("\n")
            }
        }
    }

    /** 文件头里列出的设备与设置概况。 */
    private fun facts(ctx: Context, now: Date): List<Pair<String, String>> {
        // Values are read fresh from Build, settings and permission checks each time a file is
        // exported.
        val sdk = Build.VERSION.SDK_INT
        val prefs = WirelessPreferences(ctx)
        val dm = ctx.resources.displayMetrics
        // The lambda reports whether a permission is granted; missing names are later shortened
        // after the last dot, e.g. android.permission.BLUETOOTH_CONNECT becomes BLUETOOTH_CONNECT.
        val missing = WirelessPermissions.missing(sdk) {
            ctx.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
        }
        return listOf(
            "导出时间" to SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US).format(now),
            "OpenHC" to "0.3.0（300，release）",
            "系统" to "Android ${Build.VERSION.RELEASE}（API $sdk）",
            "车机" to "${Build.MANUFACTURER} / ${Build.BRAND} / ${Build.MODEL}（${Build.DEVICE}，${Build.HARDWARE}）",
            "固件" to Build.DISPLAY,
            "屏幕" to "${dm.widthPixels}x${dm.heightPixels}，${dm.densityDpi} dpi",
            "界面大小" to "${AppSettings(ctx).uiScalePercent}%",
            "连接参数" to (if (IdentityLoader.load(ctx) is IdentityLoader.Result.Loaded) "已带" else "缺"),
            "系统读得到车机蓝牙地址" to yesNo(DeviceInfo.systemBluetoothAddress() != null),
            "只用数据线连接" to yesNo(prefs.wiredOnly),
            "无线方式" to when {
                // Branch order matters: carHotspot is checked first and wins over any Wi-Fi Direct
                // choice, and wifiDirect without usesWifiDirect is reported as running on hotspot.
                prefs.carHotspot ->
                    "车机自带热点（试验，${if (prefs.carHotspotFiveGhz) "5 GHz" else "2.4 GHz"}，名称密码${if (prefs.carHotspotSettings() != null) "已填" else "没填齐"}）"
                prefs.usesWifiDirect -> "WiFi 直连（试验）"
                prefs.wifiDirect -> "选了 WiFi 直连，但这台车机不支持，实际用热点"
                else -> "车机开热点"
            },
            "自动连接手机" to yesNo(prefs.connectOnBluetooth),
            "用无线连成功过的手机" to "${prefs.knownPhones.size} 台",
            "插线时不再弹窗" to yesNo(UsbAutoConnect.isEnabled(ctx)),
            "开机自动打开" to yesNo(BootStart.isEnabled(ctx)),
            "悬浮窗权限" to yesNo(BootStart.canDrawOverlays(ctx)),
            "无线缺的权限" to (if (missing.isEmpty()) "无" else missing.joinToString("、") { it.substringAfterLast('.') }),
        )
    }

    private fun yesNo(v: Boolean) = if (v) "是" else "否"

    /** 出错原因：有非空白的异常消息就用它，否则用异常类名。 */
    private fun describe(e: Throwable): String = e.message?.takeUnless { it.isBlank() } ?: e.javaClass.simpleName
}
