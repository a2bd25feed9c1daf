/*
 * Builds a plain composable lambda that draws WiredButtons with the captured wired state, home
 * actions and projection callback.
 */
package io.github.zalroza.openhc.ui

import androidx.compose.runtime.Composable
import io.github.zalroza.openhc.connection.ConnectionUiState

internal fun ConnectCardWiredButtons(
    wired: ConnectionUiState,
    actions: HomeActions,
    onShowProjection: () -> Unit,
): @Composable () -> Unit = {
    WiredButtons(wired, actions, onShowProjection)
}
