/*
 * Runs the real app under Robolectric, with the log recorder already running. Checks that logged
 * lines reach the log files, and that an export writes a header plus the log into the Downloads
 * collection with MAC addresses masked.
 */
package io.github.zalroza.openhc.diagnostics

import android.net.Uri
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import io.github.zalroza.openhc.OpenHcApp
import io.github.zalroza.openhc.platform.log.Log
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DiagnosticsTest {
    // OpenHcApp.onCreate has started LogRecorder.
    private val app: OpenHcApp = ApplicationProvider.getApplicationContext()

    @Test
    fun logLinesReachTheLogFile() {
        Log.i("OpenHC-Test", "记录这一行")
        // Lines may still be buffered, so they are flushed before every log file is read.
        LogRecorder.flush()
        val text = LogRecorder.logFiles().joinToString("") { it.readText() }
        assertTrue(text, text.contains("OpenHC-Test") && text.contains("记录这一行"))
    }

    @Test
    fun exportWritesHeaderAndRedactedLogToDownloads() {
        Log.i("OpenHC-Test", "手机 a1:b2:c3:d4:e5:f6 连上了")
        val out = ByteArrayOutputStream()
        // Without a media provider the resolver hands out <uri>/1 for the first insert.
        shadowOf(app.contentResolver).registerOutputStream(Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/1"), out)
        val saved = DiagnosticsExport.export(app) as DiagnosticsExport.Result.Saved
        // The file name sits under 下载/OpenHC and holds two groups of digits, eight and then six.
        assertTrue(saved.location, saved.location.matches(Regex("下载/OpenHC/openhc-diagnostics-\\d{8}-\\d{6}\\.txt")))
        val text = out.toString("UTF-8")
        assertTrue(text, text.startsWith("OpenHC 诊断日志") && text.contains("连接参数：缺"))
        // Only the first and last octets of the MAC survive; the middle four become asterisks.
        assertTrue(text, text.contains("手机 a1:**:**:**:e5:f6 连上了"))
    }
}
