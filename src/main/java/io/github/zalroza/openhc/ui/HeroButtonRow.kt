/*
 * Adapts a plain composable into FlowRowScope content so button rows can be passed where a flow
 * row expects its content lambda.
 */
package io.github.zalroza.openhc.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable

@OptIn(ExperimentalLayoutApi::class)
internal fun HeroButtonRow(
    buttons: @Composable () -> Unit,
): @Composable FlowRowScope.() -> Unit = {
    buttons()
}
