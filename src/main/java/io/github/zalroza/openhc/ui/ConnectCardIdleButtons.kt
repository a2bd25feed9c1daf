/*
 * Wraps the idle button row in a composable lambda so a card can place it later, with every state
 * and action set captured here.
 */
package io.github.zalroza.openhc.ui

import androidx.compose.runtime.Composable
import io.github.zalroza.openhc.connection.ConnectionUiState
import io.github.zalroza.openhc.wireless.WirelessUiState

/**
 * Nothing renders at call time; invoking the result composes IdleButtons with these arguments.
 */
internal fun ConnectCardIdleButtons(
    wired: ConnectionUiState,
    wireless: WirelessUiState,
    identityLoaded: Boolean,
    wiredOnly: Boolean,
    actions: HomeActions,
    wirelessActions: WirelessActions,
): @Composable () -> Unit = {
    IdleButtons(wired, wireless, identityLoaded, wiredOnly, actions, wirelessActions)
}
