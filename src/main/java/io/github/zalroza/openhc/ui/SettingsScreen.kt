/*
 * Builds the settings page: it measures the space left after the system bars to choose compact
 * sizing, side padding and whether a category rail fits, then hands a category-to-section lambda
 * to settingsScreenBody. With the rail, one saved selection picks which category's section shows
 * beside the list; without it, every section is stacked in one scrolling column. The compact flag
 * travels two ways: as an explicit argument and through LocalCompact, which NavItem, the top bar
 * hint and the footer read. One wireless state object is shared by the connection and startup
 * sections so that each reflects the other's choices.
 */
package io.github.zalroza.openhc.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import io.github.zalroza.openhc.R
import io.github.zalroza.openhc.connection.ScreenSpec
import io.github.zalroza.openhc.settings.AppSettings

@Composable
fun SettingsScreen(
    settings: AppSettings,
    screen: ScreenSpec,
    systemBluetoothAddress: String?,
    onBack: () -> Unit,
) {
    // This single wireless state object goes to every category through the content lambda, so a
    // choice made in CONNECTION, such as wired-only, is seen by STARTUP's autoConnect calculation.
    val wireless = rememberWirelessSettingsState()
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(Palette.background)
            .systemBarsPadding(),
    ) {
        // Compact mode depends on height, not width; it shrinks gaps, rail width and row heights
        // further down.
        val compact = maxHeight < Dimens.compactHeight
        val sidePadding = if (maxWidth >= Dimens.WIDE_PAGE_MIN) Dimens.pageSide else Dimens.pageSideNarrow
        // The rail is shown only if the width left after both side paddings reaches RAIL_MIN; for
        // example, a 760.dp width with a 24.dp side padding leaves 712.dp, so the rail appears,
        // while 740.dp leaves 692.dp and the page stacks.
        val showRail = maxWidth - sidePadding * 2 >= RAIL_MIN

        // The lambda captures settings, screen, address and wireless state, so settingsScreenBody
        // needs only the category to render any section.
        val content: @Composable ColumnScope.(SettingsCategory) -> Unit = { category ->
            CategoryContent(category, settings, screen, systemBluetoothAddress, wireless)
        }

        // Descendants read this through LocalCompact.current instead of taking a compact
        // parameter.
        CompositionLocalProvider(LocalCompact provides compact) {
            settingsScreenBody(
                sidePadding = sidePadding,
                onBack = onBack,
                showRail = showRail,
                compact = compact,
                content = content,
            )
        }
    }
}

/**
 * The threshold is compared against the content width after side padding, not the raw screen
 * width.
 */
private val RAIL_MIN = 700.dp

@Composable
internal fun CategoryContent(
    category: SettingsCategory,
    settings: AppSettings,
    spec: ScreenSpec,
    systemBluetoothAddress: String?,
    wireless: WirelessSettingsState,
) {
    // This when covers all six categories; a new category also needs a branch in glyph below.
    when (category) {
        SettingsCategory.PICTURE -> PictureSettingsSection(settings, spec)
        SettingsCategory.CONNECTION -> SettingsGroup(stringResource(R.string.settings_group_connection)) {
            WiredOnlySetting(wireless)
            WirelessModeSetting(wireless)
            BluetoothAddressSection(settings, systemBluetoothAddress)
            LePairingSetting()
            UsbAutoConnectSettingsSection()
            RestoreWifiSetting()
            ScanPauseSetting()
        }
        SettingsCategory.STARTUP -> BootStartSettingsSection(
            autoConnect = wireless.connectOnBluetooth && !wireless.wiredOnly,
        ) {
            ConnectOnBluetoothSetting(wireless)
        }
        SettingsCategory.AUDIO -> AudioSettingsSection()
        SettingsCategory.KEYS -> MediaKeySettingsSection()
        SettingsCategory.DIAGNOSTICS -> DiagnosticsSettingsSection()
    }
}

/**
 * The page under the top bar: with the rail, the category list beside the selected category;
 * without it, every category stacked. The version footer closes the content either way.
 */
@Composable
internal fun settingsScreenBody(
    sidePadding: Dp,
    onBack: () -> Unit,
    showRail: Boolean,
    compact: Boolean,
    content: @Composable ColumnScope.(SettingsCategory) -> Unit,
) {
    // The rememberSaveable selection starts at PICTURE and is read only by the rail layout; the
    // stacked layout ignores it but keeps it.
    var selected by rememberSaveable { mutableStateOf(SettingsCategory.PICTURE) }
    // The same gap spaces the rail row from the top bar and separates the stacked categories.
    val gap = if (compact) 12.dp else 20.dp
    Column(Modifier.fillMaxSize().padding(horizontal = sidePadding)) {
        // The apply hint sits in the top bar only beside the rail; the single column shows it below.
        SettingsTopBar(onBack, showHint = showRail)
        if (showRail) {
            // The rail and the content scroll on their own.
            Row(Modifier.fillMaxSize().padding(top = gap)) {
                // The rail is a fixed 180.dp or 220.dp wide and scrolls separately from the
                // content, and selectableGroup groups its tab items for accessibility.
                Column(
                    Modifier.width(if (compact) 180.dp else 220.dp)
                        .verticalScroll(rememberScrollState())
                        .padding(end = if (compact) 16.dp else 24.dp)
                        .selectableGroup(),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // Enum declaration order sets both the rail order and the stacked order.
                    SettingsCategory.entries.forEach { category ->
                        NavItem(category, category == selected) { selected = category }
                    }
                }
                // weight(1f) gives the content all the width the rail leaves, and its own scroll
                // state keeps its position separate from the rail's.
                Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                    content(selected)
                    VersionFooter()
                    Spacer(Modifier.height(16.dp))
                }
            }
        } else {
            // Here one scroll state covers the hint, every category and the footer together.
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                Text(
                    stringResource(R.string.settings_apply_hint),
                    style = UiType.footer(compact),
                    color = Palette.muted,
                    modifier = Modifier.padding(top = 8.dp, bottom = 12.dp),
                )
                Column(verticalArrangement = Arrangement.spacedBy(gap)) {
                    // Every category is composed at once here, so every section's state is active
                    // in this layout.
                    SettingsCategory.entries.forEach { category -> content(category) }
                }
                VersionFooter()
                Spacer(Modifier.height(16.dp))
            }
        }
    }
}

@Composable
internal fun NavItem(
    category: SettingsCategory,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // Row height and text style follow the compact flag provided by SettingsScreen.
    val compact = LocalCompact.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = if (compact) 46.dp else 54.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(if (selected) Palette.navSelected else Color.Transparent)
            .selectable(selected = selected, onClick = onClick, role = Role.Tab)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is decorative, with a null description, because the label text beside it names
        // the category.
        Icon(
            imageVector = category.glyph(),
            contentDescription = null,
            tint = if (selected) Palette.accent else Palette.muted,
            modifier = Modifier.size(22.dp),
        )
        Spacer(Modifier.width(12.dp))
        Text(
            stringResource(category.label),
            style = UiType.nav(compact).copy(
                fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
            ),
            color = if (selected) Palette.navSelectedText else Palette.text2,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
internal fun SettingsTopBar(
    onBack: () -> Unit,
    showHint: Boolean,
    modifier: Modifier = Modifier,
) {
    TopBar(
        leading = {
            TopBarButton(stringResource(R.string.action_back), onBack, icon = Glyphs.back)
            Spacer(Modifier.width(16.dp))
            PageTitle(stringResource(R.string.settings_title))
        },
        trailing = {
            if (showHint) {
                // The hint is capped at 240.dp wide and two lines, ending in an ellipsis, so it
                // cannot crowd the title on the left.
                Text(
                    stringResource(R.string.settings_apply_hint),
                    style = UiType.footer(LocalCompact.current),
                    color = Palette.muted,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    textAlign = TextAlign.End,
                    modifier = Modifier.widthIn(max = 240.dp),
                )
            }
        },
        modifier = modifier,
    )
}

@Composable
internal fun VersionFooter() {
    // The version string is fixed text passed as the resource's format argument, with the tagline
    // joined on a second line.
    Text(
        stringResource(R.string.home_version, "0.3.0") + "\n" + stringResource(R.string.home_tagline),
        style = UiType.footer(LocalCompact.current),
        color = Palette.muted,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 20.dp),
        textAlign = TextAlign.Center,
    )
}

/**
 * Maps each category to its rail icon; the when is exhaustive, so a new enum entry fails to
 * compile until it gets a glyph.
 */
private fun SettingsCategory.glyph(): ImageVector = when (this) {
    SettingsCategory.PICTURE -> Glyphs.monitor
    SettingsCategory.CONNECTION -> Glyphs.wifi
    SettingsCategory.STARTUP -> Glyphs.power
    SettingsCategory.AUDIO -> Glyphs.speaker
    SettingsCategory.KEYS -> Glyphs.wheel
    SettingsCategory.DIAGNOSTICS -> Glyphs.document
}
