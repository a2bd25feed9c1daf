package io.github.zalroza.openhc.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
internal fun CardChoiceCards(
    options: List<CardOption>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    cardModifier: Modifier,
) {
    // One card per option in list order. A selectedIndex outside the list marks none.
    options.forEachIndexed { index, option ->
        OptionCard(
            option = option,
            selected = index == selectedIndex,
            modifier = cardModifier,
            onClick = { onSelect(index) },
        )
    }
}
