/*
 * Returns a ColumnScope lambda that renders Ways with the captured wired-only and wide flags.
 */
package io.github.zalroza.openhc.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal fun ConnectCardWays(
    wiredOnly: Boolean,
    wide: Boolean,
): @Composable ColumnScope.() -> Unit = {
    Ways(wiredOnly, wide)
}
