/*
 * Builds a ScanPause for Android, where one ScanPausePreferences instance serves as both the
 * pending journal and the enabled switch, and logging goes to Logcat.
 */
package io.github.zalroza.openhc.wifi

import android.content.Context
import android.util.Log

fun createScanPause(context: Context): ScanPause {
    val prefs = ScanPausePreferences(context)
    return ScanPause(
        runner = LocalAdbRunner(context, ScanSwitchCommand.helper, "ScanPause"),
        journal = prefs,
        enabled = { prefs.enabled },
        worker = ExecutorWorker("openhc-scan-pause"),
        log = { Log.i("ScanPause", it) },
    )
}
