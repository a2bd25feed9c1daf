/*
 * Wraps WirelessStatusBody in a ColumnScope lambda, so the wireless state is captured now and
 * drawn when a column invokes it.
 */
package io.github.zalroza.openhc.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import io.github.zalroza.openhc.wireless.WirelessUiState

internal fun ConnectCardWirelessBody(
    wireless: WirelessUiState,
): @Composable ColumnScope.() -> Unit = {
    WirelessStatusBody(wireless)
}
