/*
 * Stacks a button row and a body into one composable lambda, in either order, with a spacer
 * between them.
 */
package io.github.zalroza.openhc.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

/**
 * The body needs a ColumnScope receiver, so the caller's scope is passed in and applied through
 * with(scope).
 */
internal fun HeroContent(
    buttonsFirst: Boolean,
    buttonRow: @Composable () -> Unit,
    gap: Dp,
    body: @Composable ColumnScope.() -> Unit,
    scope: ColumnScope,
): @Composable () -> Unit = {
    if (buttonsFirst) {
        // Buttons above the body are separated by only half the gap.
        buttonRow()
        Spacer(Modifier.height(gap / 2))
        with(scope) { body() }
    } else {
        with(scope) { body() }
        // With the body first, the spacer uses the full gap: a gap of 16.dp gives 16.dp here but
        // 8.dp when the buttons come first.
        Spacer(Modifier.height(gap))
        buttonRow()
    }
}
