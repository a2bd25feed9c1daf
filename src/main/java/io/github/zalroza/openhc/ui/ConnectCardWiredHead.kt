/*
 * Produces the wired card header as a ColumnScope lambda: a plug glyph plus a title chosen from
 * the connection phase.
 */
package io.github.zalroza.openhc.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import io.github.zalroza.openhc.connection.ConnectionUiState

/**
 * The warning flag only switches the third StatusHead argument from Palette.text to Palette.warn.
 */
internal fun ConnectCardWiredHead(
    wired: ConnectionUiState,
    warning: Boolean,
): @Composable ColumnScope.() -> Unit = {
    StatusHead(
        Glyphs.plug,
        phaseTitle(wired.phase),
        if (warning) Palette.warn else Palette.text,
    )
}
