/*
 * Shared Compose widgets for the app's pages: titles and a top bar, cards, a warning banner,
 * buttons, PIN boxes, and settings groups with their rows. Most widgets read LocalCompact.current
 * to choose smaller sizes, paddings and type styles. Settings rows draw a 1 px line along their
 * top with groupDivider, and SettingsGroup lifts its content by 1 px with hideFirstDivider, so the
 * line above the first row is clipped away and lines show only between rows. SwitchRow, ChoiceRow,
 * ValueRow and RowHeader lay out their texts through RowTexts, and disabled buttons and switch
 * rows are faded to DISABLED_ALPHA and stop taking input.
 */
package io.github.zalroza.openhc.ui

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// 页面顶部标题。
@Composable
fun PageTitle(text: String, modifier: Modifier = Modifier) {
    // The compact flag picks the smaller title style, and the title is held to one line with an
    // ellipsis.
    val compact = LocalCompact.current
    Text(text, modifier = modifier, color = Palette.text,
        style = UiType.title(compact),
        maxLines = 1, overflow = TextOverflow.Ellipsis)
}

// 顶部栏的轻量按钮。
@Composable
fun TopBarButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, icon: ImageVector? = null) {
    // Clip comes before background so the fill follows the rounded corners, and clickable comes
    // before padding so the whole padded area takes taps.
    Row(modifier.clip(RoundedCornerShape(8.dp))
        .background(Palette.button)
        .clickable(role = Role.Button, onClick = onClick)
        .padding(horizontal = 18.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The text beside the icon names the button, so the icon has no description of its own.
        if (icon != null) {
            Icon(icon, contentDescription = null, tint = Palette.text, modifier = Modifier.size(20.dp))
            Spacer(Modifier.width(8.dp))
        }
        Text(text, color = Palette.text, maxLines = 1, style = UiType.topButton)
    }
}

/**
 * The page's top bar: [leading] at the start, [title] taking the room left, [trailing], then the
 * theme toggle at the end.
 */
@Composable
fun TopBar(
    modifier: Modifier = Modifier,
    leading: @Composable RowScope.() -> Unit = {},
    title: @Composable () -> Unit = {},
    trailing: @Composable RowScope.() -> Unit = {},
) {
    // Compact mode cuts the space above the bar from 18 dp to 10 dp.
    val compact = LocalCompact.current
    Row(
        modifier.fillMaxWidth().padding(top = if (compact) 10.dp else 18.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        leading()
        // The weight makes the title box take only the width left after leading, trailing, the
        // spacer and the toggle are measured, so a long title cannot push the toggle off the row.
        Box(Modifier.weight(1f)) {
            // Text inside title() that sets no colour or style of its own picks up the text colour
            // and the title style from these providers.
            CompositionLocalProvider(LocalContentColor provides Palette.text) {
                ProvideTextStyle(UiType.title(compact)) { title() }
            }
        }
        trailing()
        Spacer(Modifier.width(12.dp))
        ThemeToggle()
    }
}

/**
 * Rounded content card; a null border draws no outline, and compact mode uses the smaller inner
 * padding.
 */
@Composable
fun CardBox(
    modifier: Modifier = Modifier,
    color: Color = Palette.card,
    border: Color? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    val shape = RoundedCornerShape(Dimens.cardRadius)
    // The same shape is used for clip and border, so the 1 dp outline follows the clipped corners.
    Column(modifier
        .clip(shape)
        .background(color)
        .then(if (border != null) Modifier.border(1.dp, border, shape) else Modifier)
        .padding(if (LocalCompact.current) Dimens.cardPaddingCompact else Dimens.cardPadding)
    ) { content() }
}

/** Rounded tile holding a glyph; [active] draws it in the accent colours. */
@Composable
fun IconTile(icon: ImageVector, active: Boolean) {
    // Tile and glyph scale together: 48 dp with a 24 dp glyph in compact mode, 56 dp with 28 dp
    // otherwise, so the glyph stays half the tile.
    val compact = LocalCompact.current
    Box(
        Modifier.size(if (compact) 48.dp else 56.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(if (active) Palette.tint else Palette.button),
        contentAlignment = Alignment.Center
    ) {
        Icon(icon, contentDescription = null, tint = if (active) Palette.accent else Palette.muted,
            modifier = Modifier.size(if (compact) 24.dp else 28.dp))
    }
}

/** Warning strip with the alert glyph; the action shows only when both [actionLabel] and [onAction] are given. */
@Composable
fun WarnBanner(text: String, actionLabel: String? = null, onAction: (() -> Unit)? = null) {
    val compact = LocalCompact.current
    val shape = RoundedCornerShape(14.dp)
    Row(
        Modifier.fillMaxWidth()
            .clip(shape)
            .background(Palette.warnBackground)
            .border(1.dp, Palette.warnBorder, shape)
            .padding(horizontal = 16.dp, vertical = if (compact) 8.dp else 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Glyphs.alert, contentDescription = null, tint = Palette.warn, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(12.dp))
        // The weighted text takes the free width and wraps, so the action button keeps its full
        // size at the end.
        Text(text, Modifier.weight(1f), Palette.text, style = UiType.rowTitle(compact).copy(fontWeight = FontWeight.Normal))
        // A label without a callback, or a callback without a label, draws no action.
        if (actionLabel != null && onAction != null) {
            Spacer(Modifier.width(12.dp))
            // Clip, border and clickable share the 12 dp shape, so the press ripple stays inside
            // the outlined corners.
            Text(actionLabel,
                Modifier.clip(RoundedCornerShape(12.dp))
                    .border(1.dp, Palette.warn, RoundedCornerShape(12.dp))
                    .clickable(role = Role.Button, onClick = onAction)
                    .padding(horizontal = 16.dp, vertical = 9.dp),
                Palette.warn, style = UiType.action(compact), maxLines = 1)
        }
    }
}

// 胶囊按钮：primary 使用渐变，否则使用次级纯色填充。
@Composable
fun PillButton(
    text: String, onClick: () -> Unit, modifier: Modifier = Modifier, primary: Boolean = true, enabled: Boolean = true,
    // A wide pill is the card's single main action.
    wide: Boolean = false
) {
    val compact = LocalCompact.current
    // A primary pill gets the two-colour horizontal gradient; any other pill gets a flat secondary
    // fill.
    val brush = if (primary) Brush.horizontalGradient(listOf(Palette.primaryStart, Palette.primaryEnd))
    else SolidColor(Palette.secondary)
    // Minimum width by case: wide and compact 240 dp, wide 320 dp, normal and compact 150 dp,
    // normal 200 dp; it is only a minimum, so longer text still widens the pill.
    val minWidth = if (wide) (if (compact) 240.dp else 320.dp) else if (compact) 150.dp else 200.dp
    // A disabled pill is still drawn, at 40% opacity, and clickable with enabled false ignores
    // taps while keeping the Button role.
    Box(
        modifier.widthIn(min = minWidth).heightIn(min = 44.dp)
            .alpha(if (enabled) 1f else DISABLED_ALPHA)
            .clip(RoundedCornerShape(50))
            .background(brush)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 24.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(text, color = Color.White, style = UiType.pill, textAlign = TextAlign.Center)
    }
}

/**
 * Small rectangular button whose kind picks the fill colour; disabled buttons fade and ignore taps
 * as PillButton does.
 */
@Composable
fun ActionButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, kind: ActionKind = ActionKind.NORMAL, enabled: Boolean = true) {
    val compact = LocalCompact.current
    val background = when (kind) {
        ActionKind.NORMAL -> Palette.button
        ActionKind.PRIMARY -> Palette.on
        ActionKind.DANGER -> Palette.warn
    }
    Box(
        modifier.heightIn(min = 36.dp).alpha(if (enabled) 1f else DISABLED_ALPHA)
            .clip(RoundedCornerShape(8.dp))
            .background(background)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center
    ) {
        // On the warn fill the label uses the page background colour; on the other two fills it is
        // white.
        Text(text, color = if (kind == ActionKind.DANGER) Palette.background else Color.White,
            style = UiType.action(compact))
    }
}

// 密码格：每个字符占一个格子，字号按格子大小等比计算。
@Composable
fun PinBoxes(
    pin: String, boxSize: Dp, horizontalPadding: Dp, modifier: Modifier = Modifier,
    // 非空时作为整行合并后的读屏描述。
    contentDescription: String? = null,
) {
    // Font size follows the box: a 50 dp box gives 40 dp, and converting dp to sp through the
    // density cancels the system font scale, so the character keeps fitting its box.
    val textStyle = TextStyle(
        fontSize = with(LocalDensity.current) { (boxSize * PIN_FONT_RATIO).toSp() },
        letterSpacing = 0.sp,
    )
    // Merging makes a screen reader treat the row as one item; when a description is given it is
    // set on that merged node.
    Row(modifier.semantics(mergeDescendants = true) {
            if (contentDescription != null) this.contentDescription = contentDescription
        }, verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Center) {
        // One box per Char of pin, so an empty pin draws an empty row and the row grows with the
        // pin length.
        pin.forEach { char ->
            Box(Modifier.padding(horizontal = horizontalPadding).size(boxSize).clip(RoundedCornerShape(12.dp)).background(Palette.pinBox), contentAlignment = Alignment.Center) {
                Text(char.toString(), color = Palette.pinText, maxLines = 1, style = textStyle)
            }
        }
    }
}

@Composable
fun SettingsGroup(title: String, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    val compact = LocalCompact.current
    Column(modifier.fillMaxWidth()) {
        Text(title, modifier = Modifier.padding(start = 4.dp, bottom = if (compact) 6.dp else 8.dp),
            color = Palette.accent, style = UiType.groupTitle(compact))
        // hideFirstDivider sits after clip, so the first row's top line, moved 1 px above the box,
        // falls outside the clipped area.
        Column(
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(Dimens.cardRadius))
                .background(Palette.card)
                .hideFirstDivider()
        ) { content() }
    }
}

/**
 * [status] is a live line under the texts, drawn in the warn colour while [statusWarn]. [switchSemanticsText]
 * replaces the spoken on/off state.
 */
@Composable
fun SwitchRow(
    title: String, checked: Boolean, summary: String? = null, hint: String? = null, note: String? = null, warn: Boolean = true,
    onNoteClick: (() -> Unit)? = null, status: String? = null, statusWarn: Boolean = false, switchSemanticsText: String? = null,
    enabled: Boolean = true, onCheckedChange: (Boolean) -> Unit
) {
    // The toggle covers the whole row, so a tap anywhere flips it; PillSwitch only shows the state
    // and handles no input.
    val compact = LocalCompact.current
    Row(
        Modifier.fillMaxWidth()
            .groupDivider()
            .toggleable(checked, enabled = enabled, role = Role.Switch, onValueChange = onCheckedChange)
            .then(if (switchSemanticsText != null) Modifier.semantics { stateDescription = switchSemanticsText } else Modifier)
            .rowPadding(compact)
            .alpha(if (enabled) 1f else DISABLED_ALPHA),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            RowTexts(title, summary, hint, note, warn, onNoteClick, Modifier)
            if (status != null) {
                // The status line is green-toned (positive) unless statusWarn, then warn-coloured.
                Text(status, Modifier.padding(top = 3.dp), if (statusWarn) Palette.warn else Palette.positive, style = UiType.rowNote(compact))
            }
        }
        Spacer(Modifier.width(16.dp))
        PillSwitch(checked)
    }
}

@Composable
fun ChoiceRow(
    title: String, options: List<String>, selected: Int, summary: String? = null, hint: String? = null, note: String? = null,
    onSelect: (Int) -> Unit
) {
    val compact = LocalCompact.current
    Column(Modifier.fillMaxWidth().groupDivider().rowPadding(compact)) {
        // Notes here always use warn styling and are not clickable.
        RowTexts(title, summary, hint, note, true, null, Modifier)
        Spacer(Modifier.height(if (compact) 8.dp else 10.dp))
        Segmented(options, selected, onSelect)
    }
}

/** [expandable] adds the chevron that says a tap opens more. */
@Composable
fun ValueRow(
    title: String, value: String, summary: String? = null, hint: String? = null, hintColor: Color = Palette.muted,
    color: Color = Palette.text, useValueStyle: Boolean = false, note: String? = null, expandable: Boolean = true,
    onClick: () -> Unit
) {
    val compact = LocalCompact.current
    Row(
        Modifier.fillMaxWidth()
            .groupDivider()
            .clickable(role = Role.Button, onClick = onClick)
            .rowPadding(compact),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weighted texts take the free width, so the value and the chevron stay at the end of
        // the row.
        RowTexts(title, summary, hint, note, true, null, Modifier.weight(1f), hintColor)
        Text(value, color = color, style = if (useValueStyle) UiType.value(compact) else UiType.option(compact), maxLines = 1, modifier = Modifier.padding(start = 16.dp))
        if (expandable) Text("›", color = Palette.muted, style = UiType.chevron(compact), modifier = Modifier.padding(start = 8.dp))
    }
}

/**
 * Free-form row inside a settings group, with the same divider and padding as the other rows;
 * spacing sets the gap between its children.
 */
@Composable
fun GroupRow(modifier: Modifier = Modifier, spacing: Dp = 0.dp, content: @Composable ColumnScope.() -> Unit) {
    val compact = LocalCompact.current
    Column(modifier.fillMaxWidth().groupDivider().rowPadding(compact),
        verticalArrangement = Arrangement.spacedBy(spacing)) { content() }
}

@Composable fun RowTitle(text: String, modifier: Modifier = Modifier, color: Color = Palette.text) {
    val compact = LocalCompact.current
    Text(text, modifier, color, style = UiType.rowTitle(compact))
}
@Composable fun RowDescription(text: String, modifier: Modifier = Modifier, color: Color = Palette.muted) {
    val compact = LocalCompact.current
    Text(text, modifier, color, style = UiType.rowDesc(compact))
}
/**
 * warn chooses both colour and style: warn colour with the note style, or muted colour with the
 * description style; the note is clickable only when onClick is given.
 */
@Composable fun RowNote(text: String, warn: Boolean = true, onClick: (() -> Unit)? = null) {
    val compact = LocalCompact.current
    Text(
        text, color = if (warn) Palette.warn else Palette.muted,
        style = if (warn) UiType.rowNote(compact) else UiType.rowDesc(compact),
        modifier = Modifier.padding(top = 3.dp).then(if (onClick != null) Modifier.clickable(role = Role.Button, onClick = onClick) else Modifier)
    )
}

/** A row's title with its summary and hint, as [RowTexts] draws them. */
@Composable
fun RowHeader(title: String, summary: String? = null, hint: String? = null) {
    // Passes no note, so a header shows at most title, summary and hint.
    RowTexts(title, summary, hint, null, true, null, Modifier)
}

/** One line of guidance inside an option's detail panel. */
@Composable
fun InfoLine(text: String) {
    Text(text, Modifier.padding(horizontal = 16.dp, vertical = 2.dp), Palette.text2, style = UiType.rowDesc(LocalCompact.current))
}

/** Title, then the summary, the longer [description] and the note; an empty text is left out. */
@Composable
internal fun RowTexts(
    title: String, summary: String?, description: String?, note: String?, warn: Boolean, onNoteClick: (() -> Unit)?,
    modifier: Modifier, descriptionColor: Color = Palette.muted
) {
    // The title is drawn even when empty; each optional text adds a 2 or 3 dp gap above itself
    // only when present.
    Column(modifier) {
        RowTitle(title)
        if (!summary.isNullOrEmpty()) {
            Text(summary, Modifier.padding(top = 2.dp), Palette.text2, style = UiType.rowSummary(LocalCompact.current))
        }
        if (!description.isNullOrEmpty()) RowDescription(description, Modifier.padding(top = 2.dp), descriptionColor)
        if (!note.isNullOrEmpty()) RowNote(note, warn, onNoteClick)
    }
}

@Composable
private fun PillSwitch(checked: Boolean) {
    val compact = LocalCompact.current
    // Geometry by case: normal is 50 × 30 dp with a 24 dp knob, compact is 42 × 26 dp with a 20 dp
    // knob, and the 3 dp pad surrounds the knob on all sides.
    val knob = if (compact) 20.dp else 24.dp
    val width = if (compact) 42.dp else 50.dp
    val pad = 3.dp
    val height = knob + pad * 2
    // The knob slides between x = 3 dp when off and width − knob − pad when on, e.g. 50 − 24 − 3 =
    // 23 dp, which leaves the same 3 dp gap at the right end.
    val dot by animateDpAsState(if (checked) width - knob - pad else pad, label = "开关圆点")
    Box(
        Modifier.size(width = width, height = height)
            .clip(RoundedCornerShape(50))
            .background(if (checked) Palette.on else Palette.switchOff),
        contentAlignment = Alignment.CenterStart
    ) {
        // Reading the animated offset inside the lambda moves the knob in the placement phase, so
        // animation frames re-place it without recomposing the switch.
        Box(Modifier.offset { IntOffset(dot.roundToPx(), 0) }.size(knob).clip(CircleShape).background(Color.White))
    }
}

@Composable
private fun Segmented(options: List<String>, selected: Int, onSelect: (Int) -> Unit) {
    // Options share the width equally and read as a radio group; a selected index outside options
    // highlights none of them.
    val compact = LocalCompact.current
    Row(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(Palette.segmentBackground)
            .padding(3.dp)
            .selectableGroup(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        options.forEachIndexed { index, label ->
            val chosen = index == selected
            val textStyle = UiType.option(compact)
            Box(
                Modifier.weight(1f)
                    .clip(RoundedCornerShape(6.dp))
                    .background(if (chosen) Palette.on else Color.Transparent)
                    .selectable(chosen, role = Role.RadioButton) { onSelect(index) }
                    .padding(horizontal = 4.dp, vertical = if (compact) 5.dp else 7.dp),
                contentAlignment = Alignment.Center
            ) { Text(label, color = if (chosen) Palette.text else Palette.muted, style = textStyle.copy(fontWeight = if (chosen) FontWeight.Bold else FontWeight.Normal), maxLines = 1, overflow = TextOverflow.Ellipsis) }
        }
    }
}

/**
 * Both the horizontal padding and the divider inset are 16 dp, so the line starts where the row's
 * text starts.
 */
internal fun Modifier.rowPadding(compact: Boolean) = padding(horizontal = 16.dp, vertical = if (compact) 9.dp else 12.dp)
/**
 * Draws behind the row's content, at the top edge, from the inset to the right edge; the width is
 * clamped at zero when the row is narrower than the inset.
 */
fun Modifier.groupDivider() = drawBehind {
    val x = DIVIDER_INSET.toPx()
    drawRect(Palette.divider, topLeft = Offset(x, 0f), size = Size((size.width - x).coerceAtLeast(0f), 1f))
}

// 隐藏第一项顶部的分隔线：高度减 1 像素并整体上移 1 像素。
private fun Modifier.hideFirstDivider() = layout { measurable, constraints ->
    val placeable = measurable.measure(constraints)
    // The layout reports one pixel less height and places the content one pixel higher, so the top
    // pixel row sits outside the bounds; an empty child of height 0 is kept at 0 rather than −1.
    layout(placeable.width, (placeable.height - 1).coerceAtLeast(0)) {
        placeable.place(0, -1)
    }
}

/**
 * Opacity shared by disabled PillButton, ActionButton and SwitchRow.
 */
private const val DISABLED_ALPHA = 0.4f
private val DIVIDER_INSET = 16.dp
/**
 * Character height as a fraction of a PinBoxes box side.
 */
private const val PIN_FONT_RATIO = 0.8f
