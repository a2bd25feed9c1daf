/*
 * Lays out a titled row of option cards, side by side when the measured width allows or stacked
 * otherwise, with the selected option's panel below them. CardChoiceRow adapts the caller's panel
 * lambdas to ColumnScope and measures width with BoxWithConstraints. It hands that scope to
 * CardChoiceRowContent, which picks the layout, animates a caret position and cross-fades the
 * panel when the selection changes. CardChoiceDetail draws the caret above the panel's rounded
 * background. After a selection change, the panel asks its scrolling parents to bring it into view
 * with a margin.
 */
package io.github.zalroza.openhc.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

/**
 * Holds the row's inputs so that invoke can read them. invoke must run inside a
 * BoxWithConstraints, because the layout choice and the caret math both depend on the scope's
 * maxWidth. selected is an index into options, and detail returns null for options without a
 * panel.
 */
private class CardChoiceRowContent(
    private val options: List<CardOption>,
    private val compact: Boolean,
    private val title: String,
    private val summary: String,
    private val description: String,
    private val note: String,
    private val selected: Int,
    private val detail: (Int) -> (@Composable ColumnScope.() -> Unit)?,
    private val onSelect: (Int) -> Unit,
) {
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        val across = scope.maxWidth >= CARD_CHOICE_ACROSS_MIN
        // This is the same gap the Row uses between cards, so slotWidth matches the real card
        // widths. For example, 600dp across three options gives (600 - 24) / 3 = 192dp per slot.
        val cardGap = 12.dp
        // 插槽宽度 = 平均分配宽度。
        val slotWidth = (scope.maxWidth - cardGap * (options.size - 1)) / options.size
        val stackGap = if (compact) 8.dp else 12.dp
        Column(
            verticalArrangement = Arrangement.spacedBy(stackGap),
        ) {
            // The hint arrives here as description, and note is always empty when called from
            // CardChoiceRow.
            RowTexts(title, summary, description, note, true, null, Modifier)
            Column {
                val cards: @Composable (Modifier) -> Unit = { cardModifier ->
                    CardChoiceCards(
                        options = options,
                        selectedIndex = selected,
                        onSelect = onSelect,
                        cardModifier = cardModifier,
                    )
                }
                if (across) {
                    Row(
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .height(IntrinsicSize.Min)
                                .selectableGroup(),
                        horizontalArrangement = Arrangement.spacedBy(cardGap),
                    ) {
                        // With weight 1f every card gets an equal slot, which matches slotWidth.
                        // IntrinsicSize.Min plus fillMaxHeight stretches every card to the height
                        // of the tallest.
                        cards(Modifier.weight(1f).fillMaxHeight())
                    }
                } else {
                    Column(
                        modifier = Modifier.fillMaxWidth().selectableGroup(),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        cards(Modifier.fillMaxWidth())
                    }
                }
                // 横排时尖角对准选中卡片的槽位中心；纵排时固定在起始侧。
                val caretTarget =
                    if (across) {
                        // This gives the centre of the selected slot. With 192dp slots, a 12dp gap
                        // and selected = 1, it is 192 × 1.5 + 12 = 300dp, the middle of the second
                        // card.
                        slotWidth * (0.5f + selected) + cardGap * selected
                    } else {
                        // Here it is 8 + 24 = 32dp, so the caret's left base edge sits 24dp in
                        // from the panel's start.
                        CARET_HALF_WIDTH + 24.dp
                    }
                val caretOffset by animateDpAsState(
                    targetValue = caretTarget,
                    label = "选项面板尖角",
                )
                val requester = remember { BringIntoViewRequester() }
                var detailSize by remember { mutableStateOf(IntSize.Zero) }
                val scrollMarginPx = with(LocalDensity.current) { DETAIL_SCROLL_MARGIN.toPx() }
                // Starting at the current selection means the effect's first run, on entering
                // composition, returns early, so opening the row does not scroll.
                var shownIndex by remember { mutableIntStateOf(selected) }
                LaunchedEffect(selected) {
                    // 切换选项后把详情面板（上下各留余量）滚入视野。
                    if (shownIndex == selected) return@LaunchedEffect
                    shownIndex = selected
                    // The rect is in the AnimatedContent's own coordinates and uses its last
                    // measured size. The negative top and the extra bottom add the margin: at
                    // density 2 with a 300px-tall panel, it spans -48px to 348px.
                    requester.bringIntoView(
                        Rect(
                            0f,
                            -scrollMarginPx,
                            detailSize.width.toFloat(),
                            detailSize.height + scrollMarginPx,
                        ),
                    )
                }
                // The old panel fades out over 90ms, and the new one starts fading in after that
                // 90ms delay, over 180ms, so the two do not visibly overlap. SizeTransform
                // animates the height change and clips content while it runs.
                AnimatedContent(
                    targetState = selected,
                    modifier = Modifier
                        .bringIntoViewRequester(requester)
                        .onSizeChanged { detailSize = it },
                    transitionSpec = {
                        (fadeIn(tween(180, delayMillis = 90)) togetherWith
                            fadeOut(tween(90))).using(SizeTransform(clip = true))
                    },
                    label = "选项面板",
                ) { target ->
                    CardChoiceDetail(
                        detail = detail,
                        caretOffset = caretOffset,
                        selectedIndex = target,
                    )
                }
            }
        }
    }
}

/** From this inner width on, the option cards sit side by side. */
internal val CARD_CHOICE_ACROSS_MIN = 520.dp

/** Half the base width of the caret that points from the detail panel to the selected card. */
internal val CARET_HALF_WIDTH = 8.dp

/** Room kept above and below the detail panel when it is scrolled into view. */
internal val DETAIL_SCROLL_MARGIN = 24.dp

/**
 * A row of option cards with the selected option's panel below it. [body] gives the panel for an
 * index, or null where the option has none.
 */
@Composable
fun CardChoiceRow(
    title: String,
    options: List<CardOption>,
    selected: Int,
    body: (Int) -> (@Composable () -> Unit)? = CardChoiceRowNullSelect,
    onSelect: (Int) -> Unit,
    hint: String? = null,
    summary: String? = null,
) {
    val compact = LocalCompact.current
    // The public body lambdas take no receiver, so each non-null one is wrapped by panelOf. A null
    // body result stays null, so that option shows no panel.
    val content = CardChoiceRowContent(
        options, compact, title, summary.orEmpty(), hint.orEmpty(), "", selected,
        { index -> body(index)?.let { panelOf(it) } },
        onSelect,
    )
    // Passing this gives invoke the measured constraints that decide between the side-by-side and
    // stacked layouts.
    BoxWithConstraints(Modifier.fillMaxWidth().groupDivider().rowPadding(compact)) { content(this) }
}

/**
 * Adapts a receiver-less composable to the ColumnScope shape that CardChoiceDetail's Column
 * expects. The receiver is ignored.
 */
private fun panelOf(panel: @Composable () -> Unit): @Composable ColumnScope.() -> Unit = { panel() }

/**
 * The selected option's panel, with a caret on its top edge [caretOffset] from the start; nothing
 * when that option has no panel.
 */
@Composable
private fun CardChoiceDetail(
    detail: (Int) -> (@Composable ColumnScope.() -> Unit)?,
    caretOffset: Dp,
    selectedIndex: Int,
) {
    // Returning here draws neither the panel nor the caret for options without a panel.
    val panel = detail(selectedIndex) ?: return
    val color = Palette.segmentBackground
    Column(
        Modifier
            .fillMaxWidth()
            .padding(top = CARET_HALF_WIDTH)
            .drawBehind {
                // The caret stands on the panel's top edge, as high as it is half wide.
                val x = caretOffset.toPx()
                val half = CARET_HALF_WIDTH.toPx()
                // drawBehind comes after the top padding, so y = 0 is the panel's top edge, and
                // the apex at -half draws into that padding. Because clip comes later in the
                // chain, the rounded clip does not cut the caret off.
                drawPath(
                    Path().apply {
                        // The base runs from x - half to x + half along the top edge, and the apex
                        // sits half a width above x. With the 8dp half width, that is a 16dp-wide,
                        // 8dp-tall triangle.
                        moveTo(x - half, 0f)
                        lineTo(x, -half)
                        lineTo(x + half, 0f)
                        close()
                    },
                    color,
                )
            }
            .clip(RoundedCornerShape(12.dp))
            .background(color)
            .padding(vertical = 4.dp),
        content = panel,
    )
}
