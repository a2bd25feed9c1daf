/*
 * Captures the wireless state and wired-only flag into a ColumnScope lambda that draws IdleLines
 * when a column invokes it.
 */
package io.github.zalroza.openhc.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import io.github.zalroza.openhc.wireless.WirelessUiState

internal fun ConnectCardIdleLines(
    wireless: WirelessUiState,
    wiredOnly: Boolean,
): @Composable ColumnScope.() -> Unit = {
    IdleLines(wireless, wiredOnly)
}
