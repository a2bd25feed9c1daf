/*
 * Returns a composable lambda that draws WirelessActiveButtons using the captured wireless state
 * and its action set.
 */
package io.github.zalroza.openhc.ui

import androidx.compose.runtime.Composable
import io.github.zalroza.openhc.wireless.WirelessUiState

internal fun ConnectCardWirelessButtons(
    wireless: WirelessUiState,
    wirelessActions: WirelessActions,
): @Composable () -> Unit = {
    WirelessActiveButtons(wireless, wirelessActions)
}
