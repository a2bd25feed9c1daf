/*
 * Turns the app's Palette colors into a Material 3 color scheme and wraps content in
 * MaterialTheme, so stock Material components pick up the app's colors and a tighter type scale.
 * The scheme is chosen from Palette.dark each time OpenHcTheme composes. Screens can read
 * LocalCompact to choose a layout, but nothing here provides it, so it stays false unless a caller
 * provides a value higher in the tree.
 */
package io.github.zalroza.openhc.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.unit.sp

/** Whether screens should use their compact layouts; false unless provided. */
val LocalCompact = compositionLocalOf { false }

/** Material 3 theme over the display-mode palette. */
@Composable
fun OpenHcTheme(content: @Composable () -> Unit) {
    // The two branches fill the same roles differently. Dark puts surfaces and containers on
    // background or raised and uses background for text on accent and warn colors. Light puts
    // surfaces on card, uses button for surfaceVariant and the highest container, and pairs
    // warnBackground with warn for error containers. Roles not passed here, such as
    // secondaryContainer, keep Material's default colors.
    val scheme =
        if (Palette.dark) darkColorScheme(
            primary = Palette.on,
            onPrimary = Palette.onAccent,
            primaryContainer = Palette.on,
            onPrimaryContainer = Palette.onAccent,
            secondary = Palette.accent,
            onSecondary = Palette.background,
            tertiary = Palette.accent,
            background = Palette.background,
            onBackground = Palette.text,
            surface = Palette.background,
            onSurface = Palette.text,
            surfaceVariant = Palette.raised,
            onSurfaceVariant = Palette.muted,
            error = Palette.warn,
            onError = Palette.background,
            errorContainer = Palette.warn,
            onErrorContainer = Palette.background,
            outline = Palette.muted,
            outlineVariant = Palette.switchOff,
            surfaceContainerLowest = Palette.background,
            surfaceContainer = Palette.raised,
            surfaceContainerHigh = Palette.raised,
            surfaceContainerHighest = Palette.raised,
            surfaceContainerLow = Palette.raised,
        )
        else lightColorScheme(
            primary = Palette.on,
            onPrimary = Palette.onAccent,
            primaryContainer = Palette.on,
            onPrimaryContainer = Palette.onAccent,
            secondary = Palette.accent,
            onSecondary = Palette.card,
            tertiary = Palette.accent,
            background = Palette.background,
            onBackground = Palette.text,
            surface = Palette.card,
            onSurface = Palette.text,
            surfaceVariant = Palette.button,
            onSurfaceVariant = Palette.muted,
            error = Palette.warn,
            onError = Palette.card,
            errorContainer = Palette.warnBackground,
            onErrorContainer = Palette.warn,
            outline = Palette.muted,
            outlineVariant = Palette.switchOff,
            surfaceContainerLowest = Palette.card,
            surfaceContainer = Palette.card,
            surfaceContainerHigh = Palette.card,
            surfaceContainerHighest = Palette.button,
            surfaceContainerLow = Palette.card,
        )

    // Zero the letter spacing of the default title, body and label styles.
    val base = Typography()
    // Only these eight styles are rebuilt. copy changes letterSpacing and keeps each default size,
    // weight and line height. Display, headline and titleLarge styles are not passed, so they keep
    // the spacing from Typography's defaults.
    MaterialTheme(
        colorScheme = scheme,
        typography = Typography(
            bodyLarge = base.bodyLarge.copy(letterSpacing = 0.sp),
            bodyMedium = base.bodyMedium.copy(letterSpacing = 0.sp),
            bodySmall = base.bodySmall.copy(letterSpacing = 0.sp),
            labelLarge = base.labelLarge.copy(letterSpacing = 0.sp),
            labelMedium = base.labelMedium.copy(letterSpacing = 0.sp),
            labelSmall = base.labelSmall.copy(letterSpacing = 0.sp),
            titleMedium = base.titleMedium.copy(letterSpacing = 0.sp),
            titleSmall = base.titleSmall.copy(letterSpacing = 0.sp),
        ),
        content = content,
    )
}
