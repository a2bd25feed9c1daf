package io.github.zalroza.openhc.diagnostics

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import io.github.zalroza.openhc.platform.log.Log
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LogRecorderTest {
    @Test
    fun logLinesReachTheLogFile() {
        LogRecorder.start(ApplicationProvider.getApplicationContext())
        Log.i("OpenHC-Test", "记录这一行")
        LogRecorder.flush()
        val text = LogRecorder.logFiles().joinToString("") { it.readText() }
        assertTrue(text, text.contains("OpenHC-Test") && text.contains("记录这一行"))
    }
}
