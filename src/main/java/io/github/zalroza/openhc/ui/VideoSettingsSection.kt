/*
 * Builds the picture settings group from a frame-rate choice, a UI scale choice, a clarity section
 * and a full-screen switch. Each setting keeps a remembered local copy of its value, seeded once
 * from AppSettings. On a change, the setting writes that local state to recompose its row, then
 * writes the AppSettings property. The local copy is remembered without keys, so it is not reread
 * later, and outside changes to AppSettings do not reach a row already shown.
 */
package io.github.zalroza.openhc.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import io.github.zalroza.openhc.R
import io.github.zalroza.openhc.connection.DisplayPlan
import io.github.zalroza.openhc.connection.ScreenSpec
import io.github.zalroza.openhc.settings.AppSettings

@Composable
fun PictureSettingsSection(settings: AppSettings, screen: ScreenSpec) {
    SettingsGroup(stringResource(R.string.settings_group_picture)) {
        FpsSetting(settings, screen)
        UiScaleSetting(settings)
        ClaritySettingsSection()
        FullScreenSetting(settings)
    }
}

@Composable
fun FpsSetting(settings: AppSettings, screen: ScreenSpec) {
    // A leading 0 stands for automatic. If FPS_CHOICES were [30, 60], choices would be [0, 30,
    // 60], and tapping index 2 would store 60.
    val choices = listOf(0) + DisplayPlan.FPS_CHOICES
    // If the stored fps is not among choices, indexOf below gives -1.
    var selected by remember { mutableIntStateOf(settings.fps) }
    ChoiceRow(
        title = stringResource(R.string.settings_fps),
        summary = stringResource(R.string.settings_fps_summary),
        options = choices.map {
            if (it == 0) {
                stringResource(R.string.settings_choice_auto)
            } else {
                stringResource(R.string.settings_fps_fixed, it)
            }
        },
        selected = choices.indexOf(selected),
        hint = stringResource(R.string.settings_fps_auto, screen.autoFps) + "。" +
            stringResource(R.string.settings_fps_hint),
        onSelect = remember(choices, settings) {
            { i: Int ->
                selected = choices[i]
                // The value is stored, not the index, so a stored 0 means automatic.
                settings.fps = choices[i]
            }
        },
    )
}

/**
 * 桌面缩放：按百分比选择，100 显示为默认值。
 */
@Composable
fun UiScaleSetting(settings: AppSettings) {
    val choices = DisplayPlan.UI_SCALE_CHOICES
    var selected by remember { mutableIntStateOf(settings.uiScalePercent) }
    ChoiceRow(
        title = stringResource(R.string.settings_ui_scale),
        summary = stringResource(R.string.settings_ui_scale_summary),
        options = choices.map {
            // Only the default value gets the resource label. Any other value is shown as a plain
            // percentage, for example 125 as "125%".
            if (it == DisplayPlan.DEFAULT_UI_SCALE) {
                stringResource(R.string.settings_ui_scale_default)
            } else {
                "$it%"
            }
        },
        selected = choices.indexOf(selected),
        hint = stringResource(R.string.settings_ui_scale_hint),
        onSelect = remember(choices, settings) {
            { i: Int ->
                selected = choices[i]
                // The percentage itself is persisted, not its position in the list.
                settings.uiScalePercent = choices[i]
            }
        },
    )
}

@Composable
fun FullScreenSetting(settings: AppSettings) {
    // enabled reads and setEnabled writes the remembered flag, which is seeded once from
    // settings.fullScreen.
    val (enabled, setEnabled) = remember { mutableStateOf(settings.fullScreen) }
    SwitchRow(
        title = stringResource(R.string.settings_full_screen),
        summary = stringResource(R.string.settings_full_screen_summary),
        checked = enabled,
        hint = stringResource(R.string.settings_full_screen_hint),
        onCheckedChange = remember(settings) {
            { b: Boolean ->
                setEnabled(b)
                // The lambda is remembered per settings instance, so a different AppSettings
                // object gets a fresh writer.
                settings.fullScreen = b
            }
        },
    )
}
