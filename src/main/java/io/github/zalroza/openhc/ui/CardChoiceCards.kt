/*
 * Draws choice options as a stack of cards and gives each card its own index through onClick,
 * which reports it to onSelect. The caller owns the selection. These functions only compare each
 * index with selectedIndex, so a card's look changes only after the caller recomposes with a new
 * index. Each card is selectable with the radio-button role.
 */
package io.github.zalroza.openhc.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

@Composable
internal fun CardChoiceCards(
    options: List<CardOption>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    cardModifier: Modifier,
) {
    // The same cardModifier goes to every card. A selectedIndex outside the indices, such as -1,
    // leaves all cards unselected. With three options and selectedIndex 1, only the middle card is
    // selected.
    options.forEachIndexed { index, option ->
        OptionCard(
            option = option,
            selected = index == selectedIndex,
            modifier = cardModifier,
            onClick = { onSelect(index) },
        )
    }
}

/** One option as a card: title, its tag if any, and the text; the selected card is outlined. */
@Composable
internal fun OptionCard(option: CardOption, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // Compact mode lowers the vertical padding from 12 to 10 dp and changes the text styles.
    val compact = LocalCompact.current
    val shape = RoundedCornerShape(14.dp)
    // Clipping before background makes the fill follow the rounded shape. Padding comes after
    // selectable, so the padded area is inside the touch target.
    Column(
        modifier
            .clip(shape)
            .background(if (selected) Palette.tint else Palette.segmentBackground)
            .border(if (selected) 2.dp else 1.dp, if (selected) Palette.on else Palette.divider, shape)
            .selectable(selected, role = Role.RadioButton, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = if (compact) 10.dp else 12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight with fill = false lets a long title shrink to leave room for the tag, while a
            // short title keeps its natural width.
            Text(option.title, Modifier.weight(1f, fill = false), Palette.text, style = UiType.rowTitle(compact))
            // Without a tag no pill is drawn. RoundedCornerShape(50) is 50 percent, which fully
            // rounds the pill's ends.
            option.tag?.let {
                Text(
                    it,
                    Modifier.padding(start = 8.dp)
                        .clip(RoundedCornerShape(50))
                        .background(Palette.warnBackground)
                        .padding(horizontal = 8.dp, vertical = 2.dp),
                    Palette.warn,
                    style = UiType.rowNote(compact),
                )
            }
        }
        Text(option.text, Modifier.padding(top = 4.dp), Palette.muted, style = UiType.rowDesc(compact))
    }
}
