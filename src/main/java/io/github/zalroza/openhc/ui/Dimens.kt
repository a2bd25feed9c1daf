package io.github.zalroza.openhc.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Shared layout dimensions. */
object Dimens {
    /** Page-edge margin. */
    val pageSide: Dp = 32.dp

    /** Narrower page-edge margin. */
    val pageSideNarrow: Dp = 16.dp

    /** Minimum size for a page to count as wide. */
    val WIDE_PAGE_MIN: Dp = 600.dp

    /** Screen height below which the compact layout applies. */
    val compactHeight: Dp = 560.dp

    /** The surface corner radius. */
    val cardRadius: Dp = 20.dp

    /** Inner padding of those surfaces. */
    val cardPadding: Dp = 24.dp

    /** The shrunk inner padding used in the compact layout. */
    val cardPaddingCompact: Dp = 16.dp
}
