/*
 * Renders the diagnostics group with one export action, whose state is two remembered values: a
 * busy flag and the last outcome note. A click starts a named worker thread that calls the
 * exporter with the application context, then posts the result to the main looper. There busy is
 * cleared and the result becomes a localized message with an error flag.
 */
package io.github.zalroza.openhc.ui

import android.os.Handler
import android.os.Looper

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import io.github.zalroza.openhc.R
import io.github.zalroza.openhc.diagnostics.DiagnosticsExport

/**
 * One row: export a diagnostic bundle through [DiagnosticsExport].
 *
 * The export runs on a background thread and its outcome is posted back to the main thread,
 * where it is shown as a note under the button. The button is disabled while the export runs.
 */
@Composable
fun DiagnosticsSettingsSection() {
    val context = LocalContext.current
    var busy by remember { mutableStateOf(false) }
    // Null means no note is drawn under the button.
    var outcome by remember { mutableStateOf<Pair<String, Boolean>?>(null) } // text, isError
    SettingsGroup(title = stringResource(R.string.settings_group_diagnostics)) {
        GroupRow(spacing = 8.dp) {
            RowHeader(
                title = stringResource(R.string.settings_diag_export),
                hint = stringResource(R.string.settings_diag_export_hint),
                summary = stringResource(R.string.settings_diag_export_summary),
            )
            ActionButton(
                text = stringResource(if (busy) R.string.settings_diag_exporting else R.string.settings_diag_export_button),
                onClick = remember(context) {
                    {
                        // Set at once so the next recomposition disables the button, and a second
                        // click can't start a parallel export.
                        busy = true
                        // Clearing the old note stops a previous success or failure message from
                        // showing while a new export runs.
                        outcome = null
                        // The worker uses only the application context, for both the export and
                        // the message strings.
                        val app = context.applicationContext
                        // Created before the thread starts; the posted block runs on the main
                        // thread, so busy and outcome are only rewritten there after the export.
                        val mainHandler = Handler(Looper.getMainLooper())
                        Thread({
                            val result = DiagnosticsExport.export(app)
                            mainHandler.post {
                                busy = false
                                outcome = when (result) {
                                    is DiagnosticsExport.Result.Saved ->
                                        app.getString(R.string.settings_diag_saved, result.location) to false
                                    is DiagnosticsExport.Result.Failed ->
                                        app.getString(R.string.settings_diag_failed, result.reason) to true
                                }
                            }
                        }, "OpenHC-DiagExport").start()
                    }
                },
                enabled = !busy,
            )
            // Unpacks the pair into its text and error flag.
            outcome?.let { (text, error) -> RowNote(text, error) }
        }
    }
}
