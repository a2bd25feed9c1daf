/*
 * Collects the pairing session's status flow into a text view, suspending until the flow ends or
 * the caller is cancelled.
 */
package io.github.zalroza.openhc.ui

import android.widget.TextView
import io.github.zalroza.openhc.wireless.LePairingSession

internal suspend fun showLePairingStatus(
    session: LePairingSession,
    message: TextView,
    settingsView: SettingsView,
) {
    session.status.collect(LePairingStatusCollector(message, settingsView))
}
