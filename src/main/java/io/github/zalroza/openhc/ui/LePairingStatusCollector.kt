/*
 * Writes each LE pairing status from the flow into a text view. The settings view supplies the
 * wording, and the warn color is used only for the FAILED stage.
 */
package io.github.zalroza.openhc.ui

import android.widget.TextView
import io.github.zalroza.openhc.wireless.LePairingStage
import io.github.zalroza.openhc.wireless.LePairingStatus
import kotlinx.coroutines.flow.FlowCollector

internal class LePairingStatusCollector(
    private val message: TextView,
    private val settingsView: SettingsView,
) : FlowCollector<LePairingStatus> {
    override suspend fun emit(value: LePairingStatus) {
        message.text = settingsView.pairingMessage(value)
        message.setTextColor(if (value.stage == LePairingStage.FAILED) Palette.warn else Palette.text)
    }
}
