/*
 * Renders a two-segment light/dark pill whose segments act as radio buttons in one selectable
 * group. Each tap writes the chosen mode both to Palette.dark, which decides which segment is
 * highlighted, and to the saved darkTheme setting. ThemeToggle owns the outline and this write
 * path, while ThemeChoice only draws one segment and reports its click.
 */
package io.github.zalroza.openhc.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import io.github.zalroza.openhc.R
import io.github.zalroza.openhc.settings.AppSettings

/**
 * Sun / moon pill that flips the app theme and saves the choice to
 * [AppSettings]. The selected segment is drawn on the button surface in
 * that segment's accent tint; the other one is muted.
 */
@Composable
fun ThemeToggle(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Keyed on the context, so recomposition reuses one AppSettings instead of building a new one
    // each pass.
    val settings = remember(context) { AppSettings(context) }
    // In compact mode each segment shrinks from 54×40 dp to 48×36 dp.
    val compact = LocalCompact.current
    // Both segments take their selected state from Palette.dark, not from the saved setting, so
    // the highlight follows Palette even if the stored write has no visible effect.
    val setDark = { dark: Boolean ->
        Palette.dark = dark
        settings.darkTheme = dark
    }

    // An Int argument is a percent, and a 50% corner radius rounds each end into a full
    // semicircle.
    val shape = RoundedCornerShape(50)
    // selectableGroup groups the two selectable children so accessibility services treat them as
    // one set of exclusive choices.
    Row(
        modifier = modifier
            .clip(shape)
            .background(Palette.card)
            .border(1.dp, Palette.cardBorder, shape)
            .padding(4.dp)
            .selectableGroup(),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The sun segment is selected when Palette.dark is false and the moon segment when it is
        // true, so exactly one of the two is highlighted at a time.
        ThemeChoice(
            icon = Glyphs.sun,
            label = stringResource(R.string.theme_light),
            selected = !Palette.dark,
            activeTint = Palette.sun,
            compact = compact,
            onClick = { setDark(false) },
        )
        ThemeChoice(
            icon = Glyphs.moon,
            label = stringResource(R.string.theme_dark),
            selected = Palette.dark,
            activeTint = Palette.moon,
            compact = compact,
            onClick = { setDark(true) },
        )
    }
}

/**
 * Draws one segment: it is filled with the button colour only when selected and is transparent
 * otherwise, and it exposes the RadioButton role with its selected state.
 */
@Composable
private fun ThemeChoice(
    icon: ImageVector,
    label: String,
    selected: Boolean,
    activeTint: Color,
    compact: Boolean,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(50)
    Box(
        modifier = Modifier
            .size(width = if (compact) 48.dp else 54.dp, height = if (compact) 36.dp else 40.dp)
            .clip(shape)
            .background(if (selected) Palette.button else Color.Transparent)
            .selectable(
                selected = selected,
                onClick = onClick,
                role = Role.RadioButton,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // No text is drawn, so the label passed in serves only as the spoken description. The icon
        // takes its accent tint only while selected and is muted otherwise.
        Icon(
            imageVector = icon,
            contentDescription = label,
            modifier = Modifier.size(22.dp),
            tint = if (selected) activeTint else Palette.muted,
        )
    }
}
