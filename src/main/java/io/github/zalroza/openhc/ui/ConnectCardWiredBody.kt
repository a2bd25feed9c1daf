/*
 * Defers WiredBody into a ColumnScope lambda, capturing the wired state and warning flag so a
 * column can compose it later.
 */
package io.github.zalroza.openhc.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import io.github.zalroza.openhc.connection.ConnectionUiState

internal fun ConnectCardWiredBody(
    wired: ConnectionUiState,
    warning: Boolean,
): @Composable ColumnScope.() -> Unit = {
    WiredBody(wired, warning)
}
