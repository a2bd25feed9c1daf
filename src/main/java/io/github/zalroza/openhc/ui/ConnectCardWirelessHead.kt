/*
 * Builds the wireless header as a ColumnScope lambda with StatusHead, the wifi glyph and a title
 * from the wireless state; unlike the wired header, its color never changes.
 */
package io.github.zalroza.openhc.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import io.github.zalroza.openhc.wireless.WirelessUiState

internal fun ConnectCardWirelessHead(
    wireless: WirelessUiState,
): @Composable ColumnScope.() -> Unit = {
    StatusHead(Glyphs.wifi, wirelessPhaseTitle(wireless), Palette.text)
}
