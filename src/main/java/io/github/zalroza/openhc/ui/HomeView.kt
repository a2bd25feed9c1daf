/*
 * Builds the home screen as a scrollable column of views, rebuilt from scratch on each render call
 * from the wired state, the wireless state, the identity result and the stored wireless
 * preferences. render empties the root column and sets the page-wide compactPage flag from screen
 * height. It then adds the top bar, an optional identity card, optional banners, the connect card
 * and a footer. Every helper that sizes text or spacing reads that flag, so it must be set first.
 * A centeredText flag, on only inside centered blocks, decides whether bodyText and line views are
 * centered.
 */
package io.github.zalroza.openhc.ui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import io.github.zalroza.openhc.IdentityLoader
import io.github.zalroza.openhc.R
import io.github.zalroza.openhc.connection.ConnectionUiState
import io.github.zalroza.openhc.connection.Notice
import io.github.zalroza.openhc.connection.Phase
import io.github.zalroza.openhc.connection.Step
import io.github.zalroza.openhc.settings.AutoConnectMode
import io.github.zalroza.openhc.settings.WiredNetworkMode
import io.github.zalroza.openhc.settings.WiredNetworkPreferences
import io.github.zalroza.openhc.settings.WirelessPreferences
import io.github.zalroza.openhc.wireless.AutoHold
import io.github.zalroza.openhc.wireless.PhoneLabel
import io.github.zalroza.openhc.wireless.WirelessNotice
import io.github.zalroza.openhc.wireless.WirelessPhase
import io.github.zalroza.openhc.wireless.WirelessUiState

private const val QR_EXTRA_QUIET = 0.04f

/**
 * One-line summary of the wireless mode for the Home card, derived
 * from the wireless prefs.
 */
fun modeSummary(context: Context, prefs: WirelessPreferences): String {
    // Wired-only overrides every other setting and returns a single label with no auto-connect
    // part.
    if (prefs.wiredOnly) return context.getString(R.string.home_mode_wired_only)
    // Otherwise the list always starts with the "both" label, and at most one auto-connect label
    // follows it.
    val parts = buildList {
        add(context.getString(R.string.home_mode_both))
        when (prefs.autoConnectMode) {
            AutoConnectMode.CLIENT -> add(context.getString(R.string.home_mode_auto_client))
            AutoConnectMode.BEACON -> add(context.getString(R.string.home_mode_auto_beacon))
            AutoConnectMode.AUTO -> add(context.getString(R.string.home_mode_auto_auto))
            // OFF adds nothing, so the summary is just the "both" label.
            AutoConnectMode.OFF -> {}
        }
    }
    // For example, BEACON gives the both label and the beacon label joined as "A · B", while OFF
    // gives the both label alone.
    return parts.joinToString(" · ")
}

/**
 * Home screen: a top bar, the identity notice and warning banners, the connect
 * card for the current wired/wireless state and a mode/version footer.
 */
class HomeView(context: Context) : ScrollView(context) {

    /**
     * This is the ScrollView's only child. Every render empties and refills it, so views added
     * here last only until the next render.
     */
    private val root = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    /**
     * bodyText and line read this when each view is created. Only centered sets it, and only for
     * the length of its block.
     */
    private var centeredText = false
    /** True on short screens; set by render and read by the helpers that size the page. */
    private var compactPage = false

    init {
        setBackgroundColor(Palette.background)
        // Lets root stretch to the viewport height. render relies on this when it gives root
        // MATCH_PARENT height so the weighted connect card can take the leftover space.
        setFillViewport(true)
        // render later edits these initial params in place through root.layoutParams.
        addView(root, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    /**
     * Rebuilds the page for the current [wired] and [wireless] state. [identity]
     * adds a notice card while the device identity is missing or invalid;
     * [onOpenSettings] backs the top-bar settings button.
     */
    fun render(
        wired: ConnectionUiState,
        wireless: WirelessUiState,
        identity: IdentityLoader.Result,
        actions: HomeActions,
        wirelessActions: WirelessActions,
        onShowProjection: () -> Unit,
        onOpenSettings: () -> Unit,
        onToggleTheme: (Boolean) -> Unit = {},
    ) {
        // Preferences are read again on each render rather than kept in a field of the view.
        val p = WirelessPreferences(context)
        val identityLoaded = identity is IdentityLoader.Result.Loaded
        val wiredOnly = p.wiredOnly
        val carHotspot = p.carHotspot
        val wifiDirect = p.usesWifiDirect

        // Screen size in dp comes from the display metrics, not from this view's measured size, so
        // it is known before layout.
        val widthDp = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        val heightDp = resources.displayMetrics.heightPixels / resources.displayMetrics.density
        // Short screens get the compact sizes everywhere.
        compactPage = heightDp < 560f
        val compact = compactPage
        // Side padding is 32dp from 600dp width up and 16dp below that. quickStartRow and
        // wirelessScanContent repeat the same rule.
        val side = if (widthDp >= 600f) 32f else 16f
        val sideDp = dp(context, side)
        // On wide content or portrait screens the card stretches to fill the page.
        val expand = widthDp - 2f * side >= WAY_TILE_MIN || heightDp >= widthDp

        // This derived state, not the raw wired argument, feeds the banners and the connect card.
        val home = withoutIdentityNotice(wired)

        // Everything is rebuilt on each call; no child from the previous render is reused.
        root.removeAllViews()
        // Set again although init already set it, so each render picks up the Palette value
        // current at that moment.
        setBackgroundColor(Palette.background)
        root.setPadding(sideDp, 0, sideDp, 0)
        // Root normally still has the params from init, so this branch edits their height; the
        // fallback applies only if they are null. With expand, MATCH_PARENT and fillViewport make
        // root at least the screen height.
        root.layoutParams = root.layoutParams?.also {
            it.height = if (expand) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT
        } ?: ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        // Top bar: settings button, app mark and title.
        root.addView(
            topBar(
                context,
                listOf(
                    topBarButton(
                        context, context.getString(R.string.action_settings),
                        "M12 9a3 3 0 1 0 0 6a3 3 0 1 0 0-6z M12 5a7 7 0 1 0 0 14a7 7 0 1 0 0-14z M12 2v3 M12 19v3 M2 12h3 M19 12h3 M4.9 4.9l2.1 2.1 M17 17l2.1 2.1 M4.9 19.1l2.1-2.1 M17 7l2.1-2.1", onClick = onOpenSettings,
                    ),
                ),
                listOf(appMark(context), pageTitle(context, context.getString(R.string.app_name))),
                onToggleTheme,
            ),
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .also { it.topMargin = dp(context, if (compact) 10f else 18f) },
        )

        // The identity card carries its own top margin, so it is added without params.
        identityNotice(identity)?.let { root.addView(it) }

        // Warning banners only show while both connections are idle.
        homeBanners(home, wireless, wiredOnly, wirelessActions)?.let { banner ->
            root.addView(
                banner,
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    .also { it.topMargin = dp(context, if (compact) 12f else 20f) },
            )
        }

        // With expand, the card gets height 0 and weight 1 and fills whatever height the bar,
        // banners and footer leave. Without expand it wraps its content and the page can scroll.
        root.addView(
            connectCard(
                home, wireless, identityLoaded, wiredOnly, carHotspot, wifiDirect,
                actions, wirelessActions, onShowProjection, expand,
                p.lastPhone, p.quickConnect,
            ),
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                if (expand) 0 else ViewGroup.LayoutParams.WRAP_CONTENT,
                if (expand) 1f else 0f,
            ).also {
                it.topMargin = dp(context, if (compact) 12f else 20f)
                it.bottomMargin = dp(context, if (compact) 8f else 12f)
            },
        )
        // The footer is added last, so it sits at the page bottom when the card expands.
        root.addView(
            footer(p),
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .also { it.bottomMargin = dp(context, if (compact) 8f else 14f) },
        )
    }

    /**
     * The notice card for a missing or invalid device identity. Renders nothing
     * for [IdentityLoader.Result.Loaded].
     */
    private fun identityNotice(identity: IdentityLoader.Result): View? {
        // The when covers all three results, and Loaded leaves the function early with no card.
        val body = when (identity) {
            IdentityLoader.Result.Missing -> context.getString(R.string.home_identity_missing)
            is IdentityLoader.Result.Invalid -> context.getString(R.string.home_identity_invalid, identity.reason)
            is IdentityLoader.Result.Loaded -> return null
        }
        val inner = column(context).apply {
            addView(context.textView(context.getString(R.string.home_identity_title), 19f, Palette.warn, true))
            addView(context.textView(body, 14f, Palette.text).apply { setPadding(0, dp(context, 4f), 0, 0) })
        }
        // The outer box draws the warning background and padding. Its margin depends on
        // compactPage, so render must set that flag before calling this.
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            background = context.roundedBackground(Palette.warnBackground, 14f, Palette.warnBorder)
            setPadding(dp(context, 16f), dp(context, 10f), dp(context, 16f), dp(context, 10f))
            addView(inner)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            ).also { it.topMargin = dp(context, if (compactPage) 12f else 20f) }
        }
    }

    private fun homeBanners(
        wired: ConnectionUiState,
        wireless: WirelessUiState,
        wiredOnly: Boolean,
        actions: WirelessActions,
    ): View? {
        // Banners need both phases to be IDLE. During any active stage this returns null even when
        // notices are pending.
        val idle = wired.phase == Phase.IDLE && wireless.phase == WirelessPhase.IDLE
        val wiredNotice = wired.notice?.let { noticeText(context, it) }
        // The wireless notice is dropped when the wired-only setting is on, or when the notice is
        // itself WiredOnly.
        val wirelessNotice = wireless.notice.takeIf { !wiredOnly && it != WirelessNotice.WiredOnly }
            ?.let { wirelessNoticeText(context, it) }
        // Only holds that need action become banners, and IDENTITY_MISSING is excluded. idleLines
        // lists the holds that need no action.
        val hold = wireless.autoHold?.takeIf { !wiredOnly && needsAction(it) && it != AutoHold.IDENTITY_MISSING }
        val holdText = hold?.let { wirelessAutoHoldText(context, it) }
        // Example: an idle page whose only hold needs no action gets no banner, because hold was
        // filtered to null above.
        val visible = idle && (wiredNotice != null || wirelessNotice != null || holdText != null)
        if (!visible) return null
        return column(context).apply {
            wiredNotice?.let { addBanner(this, it) }
            wirelessNotice?.let { addBanner(this, it) }
            if (hold != null && holdText != null) {
                // Each listed hold kind maps to a button label and its callback. Any other kind
                // gives a banner with text only.
                val action = when (hold) {
                    AutoHold.OVERLAY_MISSING, AutoHold.UI_NOT_SHOWN, AutoHold.BLUETOOTH_ADDRESS_MISSING ->
                        context.getString(R.string.home_banner_open_settings) to actions.onOpenSettings
                    AutoHold.BLUETOOTH_OFF ->
                        context.getString(R.string.wireless_action_enable_bt) to actions.onEnableBluetooth
                    AutoHold.PERMISSIONS_MISSING ->
                        context.getString(R.string.wireless_action_grant) to actions.onStart
                    else -> null to null
                }
                addBanner(this, holdText, action.first, action.second)
            }
        }
    }

    /**
     * The margin check runs while the params are built, before addView. So childCount counts only
     * earlier banners, and the first banner gets no top gap.
     */
    private fun addBanner(parent: LinearLayout, text: String, action: String? = null, onAction: (() -> Unit)? = null) {
        parent.addView(
            warnBanner(text, action, onAction),
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            ).also { if (parent.childCount > 0) it.topMargin = dp(context, 8f) },
        )
    }

    /**
     * Builds a row with a warning icon, text weighted to take the free width, and an optional
     * outlined action button at the end. Vertical padding and text size shrink on compact pages.
     */
    private fun warnBanner(
        text: String,
        action: String?,
        onAction: (() -> Unit)?,
    ): LinearLayout = row(context).apply {
        background = context.roundedBackground(Palette.warnBackground, 14f, Palette.warnBorder)
        setPadding(
            dp(context, 16f),
            dp(context, if (compactPage) 8f else 10f),
            dp(context, 16f),
            dp(context, if (compactPage) 8f else 10f),
        )
        addView(
            IconView(
                context,
                "M12 3l10 18H2z M12 10v5 M12 18h0.01",
                Palette.warn,
                dp(context, 20f),
            ),
            LinearLayout.LayoutParams(dp(context, 20f), dp(context, 20f)).also {
                it.rightMargin = dp(context, 12f)
            },
        )
        addView(
            context.textView(text, if (compactPage) 14f else 15f, Palette.text),
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
        )
        // The button appears only when both a label and a callback are given, so addBanner's null
        // defaults give a plain banner.
        if (action != null && onAction != null) {
            addView(
                context.textView(action, UiType.action(compactPage), Palette.warn).apply {
                    gravity = Gravity.CENTER
                    background = context.roundedBackground(
                        Color.TRANSPARENT, 12f, Palette.warn,
                    )
                    setPadding(
                        dp(context, 16f), dp(context, 9f),
                        dp(context, 16f), dp(context, 9f),
                    )
                    isClickable = true
                    isFocusable = true
                    setOnClickListener { onAction() }
                },
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ).also { it.leftMargin = dp(context, 12f) },
            )
        }
    }

    /**
     * Picks one of three card bodies in priority order: an active wired stage, then an active
     * wireless stage, then the idle choice. cardBox wraps the result and fills the height when
     * fill is true.
     */
    private fun connectCard(
        wired: ConnectionUiState,
        wireless: WirelessUiState,
        identityLoaded: Boolean,
        wiredOnly: Boolean,
        carHotspot: Boolean,
        wifiDirect: Boolean,
        actions: HomeActions,
        wirelessActions: WirelessActions,
        onShowProjection: () -> Unit,
        fill: Boolean,
        lastPhone: String?,
        quickConnect: Boolean,
    ): View {
        val inner = column(context).apply { gravity = Gravity.CENTER_HORIZONTAL }
        when {
            wired.phase != Phase.IDLE -> {
                // These two phases and the slow phone-switch step tint the title and hint with the
                // warn color.
                val warn = wired.phase == Phase.USB_DEBUGGING_ON ||
                    wired.phase == Phase.REPLUG_REQUIRED ||
                    wired.step == Step.PHONE_SWITCH_SLOW
                inner.addView(statusHead(
                    "M9 2v4 M15 2v4 M7 6h10v5a5 5 0 0 1-10 0z M12 16v6",
                    phaseTitle(context, wired.phase),
                    if (warn) Palette.warn else Palette.text,
                ))
                inner.addView(spacerV(if (compactPage) 14f else 24f))
                // Called outside centered, so the wired hint and notice lines are start-aligned
                // while the head above stays centered.
                wiredBody(inner, wired, warn)
                inner.addView(spacerV(if (compactPage) 14f else 24f))
                inner.addView(buttonRow(wiredButtons(wired, actions, onShowProjection)))
            }
            wireless.phase != WirelessPhase.IDLE -> {
                // A QR code is used only in WAITING_FOR_SCAN. In other phases a present qrCode is
                // ignored and the status layout is shown instead.
                val qr = wireless.qrCode.takeIf {
                    wireless.phase == WirelessPhase.WAITING_FOR_SCAN
                }
                if (qr != null) {
                    wirelessScanContent(inner, wireless, qr, wirelessActions)
                } else {
                    inner.addView(statusHead(
                        "M2 8.8a15 15 0 0 1 20 0 M5 12.4a10.5 10.5 0 0 1 14 0 M8.5 15.9a5.5 5.5 0 0 1 7 0 M12 19.5h0.01",
                        wirelessPhaseTitle(context, wireless), Palette.text,
                    ))
                    inner.addView(spacerV(if (compactPage) 14f else 24f))
                    centered { wirelessStatusBody(inner, wireless) }
                    inner.addView(spacerV(if (compactPage) 14f else 24f))
                    inner.addView(buttonRow(wirelessActiveButtons(wireless, wirelessActions)))
                }
            }
            else -> {
                inner.addView(ways(wiredOnly, carHotspot, wifiDirect, wirelessActions))
                inner.addView(spacerV(if (compactPage) 14f else 24f))
                centered {
                    // The buttons follow the way choice; the idle notes stay
                    // centered under them.
                    inner.addView(buttonRow(idleButtons(
                        wired, wireless, identityLoaded, wiredOnly, actions, wirelessActions,
                        lastPhone, quickConnect,
                    )))
                    inner.addView(spacerV(if (compactPage) 7f else 12f))
                    idleLines(inner, wireless, wiredOnly, carHotspot, wifiDirect, lastPhone, quickConnect)
                }
            }
        }
        return cardBox(context, inner, fill)
    }

    /**
     * Sets the flag for the block and clears it in finally, so an exception in the block cannot
     * leave later views centered. The flag is not a counter, so it turns false as soon as any
     * block ends.
     */
    private fun centered(block: () -> Unit) {
        centeredText = true
        try {
            block()
        } finally {
            centeredText = false
        }
    }

    /** A glyph tile plus a centered title, used by the wired and wireless status states. */
    private fun statusHead(glyph: String, title: String, titleColor: Int): LinearLayout =
        column(context).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            addView(iconTile(context, glyph, true))
            addView(
                context.textView(title, UiType.cardTitle(compactPage), titleColor, true).apply {
                    gravity = Gravity.CENTER
                    setPadding(0, dp(context, if (compactPage) 10f else 16f), 0, 0)
                },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
            )
        }

    private fun ways(
        wiredOnly: Boolean,
        carHotspot: Boolean,
        wifiDirect: Boolean,
        actions: WirelessActions,
    ): View {
        // Content width here always subtracts 64dp, which matches the 32dp side of wide screens
        // whatever side render chose.
        val contentWidth = resources.displayMetrics.widthPixels / resources.displayMetrics.density - 64f
        // Example: a 400dp phone leaves 336dp, under 520, so the tiles stack. An 800dp tablet
        // leaves 736dp and gets two columns.
        val twoColumn = contentWidth >= WAY_TILE_MIN
        // Since wiredOnly returns early below, the flip button in effect depends only on
        // carHotspot being off.
        val wirelessOffered = !wiredOnly && !carHotspot
        if (wiredOnly) {
            // Wired-only shows the cable tile alone at a fixed width of 380dp.
            return cableTile(wiredOnly).apply {
                layoutParams = LinearLayout.LayoutParams(
                    dp(context, WAY_TILE_MAX), ViewGroup.LayoutParams.WRAP_CONTENT,
                )
            }
        }
        if (twoColumn) {
            // The side-by-side pair is capped at 780dp and centered.
            return LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                addView(
                    scanTile(wifiDirect, wirelessOffered, actions),
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
                )
                addView(spacerH(TILE_GAP_DP))
                addView(
                    cableTile(wiredOnly),
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
                )
            }.let { grid ->
                LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_HORIZONTAL
                    // This is in pixels: the smaller of 780dp and the screen width minus two 32dp
                    // sides. The grid gets exactly that width, and the outer row centers it.
                    val available = minOf(
                        dp(context, 780f),
                        resources.displayMetrics.widthPixels - dp(context, 32f) * 2,
                    )
                    addView(
                        grid,
                        LinearLayout.LayoutParams(available, ViewGroup.LayoutParams.WRAP_CONTENT),
                    )
                }
            }
        }
        return column(context).apply {
            addView(
                scanTile(wifiDirect, wirelessOffered, actions),
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                ),
            )
            addView(
                cableTile(wiredOnly),
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                ).also { it.topMargin = dp(context, 12f) },
            )
        }
    }

    /**
     * The wireless way tile. Its title names the mode in effect (Wi-Fi Direct or
     * hotspot); when [switchOffered], a corner button flips to the other mode.
     */
    private fun scanTile(wifiDirect: Boolean, switchOffered: Boolean, actions: WirelessActions): View {
        val title = context.getString(
            if (wifiDirect) R.string.home_scan_title_direct else R.string.home_scan_title_hotspot)
        val text = context.getString(R.string.home_scan_text)
        return wayTile(
            "M2 8.8a15 15 0 0 1 20 0 M5 12.4a10.5 10.5 0 0 1 14 0 M8.5 15.9a5.5 5.5 0 0 1 7 0 M12 19.5h0.01",
            title, text,
            onFlip = if (switchOffered) ({ actions.onSwitchWirelessMode(!wifiDirect) }) else null,
        )
    }

    private fun cableTile(wiredOnly: Boolean): View = wayTile(
        "M9 2v4 M15 2v4 M7 6h10v5a5 5 0 0 1-10 0z M12 16v6",
        context.getString(R.string.home_way_cable_title),
        context.getString(
            if (wiredOnly) R.string.home_way_cable_text_only else R.string.home_way_cable_text),
    )

    /** Shared tile shell: centered icon tile + title + status line; with [onFlip]
     * a tappable swap button sits in the tile's top-end corner as a sibling of the
     * tile content. */
    private fun wayTile(glyph: String, title: String, text: String, onFlip: (() -> Unit)? = null): View {
        // Vertical padding is 16dp on compact pages and 24dp otherwise; horizontal padding stays
        // at 20dp.
        val pad = if (compactPage) 16 else 24
        val tile = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            background = context.roundedBackground(Palette.segmentBackground, 18f)
            setPadding(dp(context, 20f), dp(context, pad.toFloat()), dp(context, 20f), dp(context, pad.toFloat()))
            addView(iconTile(context, glyph, true))
            addView(
                context.textView(
                    title,
                    UiType.rowTitle(compactPage) * 1.15f, Palette.text, true,
                ).apply { gravity = Gravity.CENTER; setPadding(0, dp(context, if (compactPage) 10f else 14f), 0, 0) },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
            )
            addView(
                context.textView(text, UiType.rowSummary(compactPage), Palette.muted).apply {
                    gravity = Gravity.CENTER
                    setPadding(0, dp(context, 4f), 0, 0)
                },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
            )
        }
        // Tiles without a flip callback are returned bare, with no FrameLayout around them.
        if (onFlip == null) return tile
        // Round corner button that swaps the wireless mode.
        val flipSize = if (compactPage) 40 else 44
        val flip = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            background = context.roundedBackground(Palette.tint, flipSize / 2f)
            addView(IconView(context,
                "M17 3l3 3-3 3 M20 6H8a4 4 0 0 0-4 4v1 M7 21l-3-3 3-3 M4 18h12a4 4 0 0 0 4-4v-1",
                Palette.accent, dp(context, flipSize * 0.5f),
            ))
            isClickable = true
            isFocusable = true
            // The description names the mode a tap switches to. It is chosen by comparing the tile
            // title with the Direct title string, which fits scanTile, the only caller that passes
            // onFlip.
            contentDescription = context.getString(
                if (title == context.getString(R.string.home_scan_title_direct))
                    R.string.home_scan_switch_to_hotspot else R.string.home_scan_switch_to_direct,
            )
            setOnClickListener { onFlip() }
        }
        // The FrameLayout lays the flip button over the tile's top-end corner, inset by 8dp or
        // 10dp, so it does not push the tile content aside.
        return FrameLayout(context).apply {
            addView(tile, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            ))
            addView(flip, FrameLayout.LayoutParams(
                dp(context, flipSize.toFloat()), dp(context, flipSize.toFloat()), Gravity.TOP or Gravity.END,
            ).apply {
                val inset = if (compactPage) 8 else 10
                setMargins(0, dp(context, inset.toFloat()), dp(context, inset.toFloat()), 0)
            })
        }
    }

    /** The notes under the idle buttons. Wired-only shows its cable note alone;
     * otherwise the wireless tagline with the network line, the last phone while
     * Quick Connect is on, the Direct/hotspot scan note unless the car's hotspot
     * is used, and an auto-hold reason that needs no action. */
    private fun idleLines(
        inner: LinearLayout,
        wireless: WirelessUiState,
        wiredOnly: Boolean,
        carHotspot: Boolean,
        wifiDirect: Boolean,
        lastPhone: String?,
        quickConnect: Boolean,
    ) {
        if (wiredOnly) {
            inner.addView(line(context.getString(R.string.home_connect_wired_only_note), Palette.muted))
            return
        }
        // Line 1 is the wireless tagline + the state's network line.
        inner.addView(
            line("${context.getString(R.string.wireless_tagline)} ${wirelessNetworkText(context, wireless, wifiDirect)}", Palette.muted),
        )
        // The last phone is only named while Quick Connect is enabled.
        if (quickConnect) {
            val text = if (lastPhone != null) {
                context.getString(R.string.home_quick_connect_note,
                    PhoneLabel.of(context, lastPhone))
            } else {
                context.getString(R.string.home_quick_connect_none)
            }
            inner.addView(line(text, Palette.muted))
        }
        if (!carHotspot) {
            val message = context.getString(
                if (wifiDirect) R.string.home_scan_direct_note else R.string.home_scan_hotspot_note,
            )
            // The hotspot note is warn-colored and the Direct note is muted.
            val color = if (wifiDirect) Palette.muted else Palette.warn
            inner.addView(line(message, color))
        }
        // This is the opposite filter to homeBanners: holds that need no action appear here as
        // muted notes, and the others appear as banners.
        val holdText = wireless.autoHold
            ?.takeUnless(::needsAction)
            ?.let { wirelessAutoHoldText(context, it) }
        if (holdText != null) {
            inner.addView(line(holdText, Palette.muted))
        }
    }

    /**
     * Lays out the scan stage: a title, a square QR image with an optional PIN row, then centered
     * hints, warnings, network and beacon lines, and a Stop button.
     */
    private fun wirelessScanContent(inner: LinearLayout, state: WirelessUiState, qr: String, actions: WirelessActions) {
        inner.addView(
            context.textView(wirelessPhaseTitle(context, state), UiType.cardTitle(compactPage), Palette.text, true).apply {
                gravity = Gravity.CENTER
            },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
        )
        LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(0, dp(context, 8f), 0, dp(context, 8f))
            val widthPixels = resources.displayMetrics.widthPixels
            // Same side rule as render, recomputed here from the screen width.
            val side = dp(context, if (widthPixels / resources.displayMetrics.density >= 600f) 32f else 16f)
            val padding = dp(context, if (compactPage) 16f else 24f)
            // Example on a 400dp screen that is not compact: 400 − 32 − 48 = 320dp, which is above
            // the 110dp floor.
            val preferred = (widthPixels - 2 * side - 2 * padding).coerceAtLeast(dp(context, 110f))
            // 320dp is then capped at 260dp, so the QR is 260dp square. Only non-compact screens
            // narrower than about 340dp get a smaller code.
            val size = minOf(preferred, dp(context, 260f)).coerceAtLeast(dp(context, 72f))
            addView(
                ImageView(context).apply {
                    // The bitmap is generated at the view's pixel size, and a fixed white
                    // background sits behind it whatever the Palette.
                    setImageBitmap(QrCodes.bitmap(qr, size))
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    setBackgroundColor(0xFFFFFFFF.toInt())
                    // Nearest-neighbour scaling keeps the QR modules sharp.
                    (drawable as? BitmapDrawable)?.paint?.isFilterBitmap = false
                },
                LinearLayout.LayoutParams(size, size),
            )
            // The PIN, when present, sits under the QR code.
            state.pinCode?.let { pin ->
                val (digit, gap) = QrPinLayout.pinRow(
                    size / resources.displayMetrics.density, pin.length, if (compactPage) 56f else 100f,
                )
                if (digit > 0f) {
                    addView(spacerV(if (compactPage) 10f else 16f))
                    addView(pinBoxes(context, pin, digit, gap))
                }
            }
        }.let { inner.addView(it, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)) }
        // Everything under the QR is centered, unlike the wired body.
        centered {
            inner.addView(bodyText(wirelessHint(context, state), Palette.text2))
            inner.addView(line(context.getString(R.string.home_connect_or_cable), Palette.muted))
            if (state.addressMismatch) {
                inner.addView(line(context.getString(R.string.wireless_warning_manual_address), Palette.warn))
            }
            state.notice?.let { inner.addView(line(wirelessNoticeText(context, it), Palette.warn)) }
            inner.addView(line(wirelessNetworkText(context, state), Palette.muted))
            state.beacon?.let { wirelessBeaconText(context, it)?.let { text -> inner.addView(line(text, Palette.muted)) } }
            inner.addView(spacerV(if (compactPage) 10f else 16f))
            inner.addView(buttonRow(listOf(stopButton(state, actions))))
        }
    }

    /**
     * Body for active wireless phases without a QR. connectCard calls it inside centered, so its
     * text lines are centered.
     */
    private fun wirelessStatusBody(inner: LinearLayout, state: WirelessUiState) {
        // The phase lives in the header; the body holds the hint and status lines.
        inner.addView(bodyText(wirelessHint(context, state), Palette.text2))
        inner.addView(line(wirelessNetworkText(context, state), Palette.muted))
        // PIN boxes when the state carries a PIN.
        state.pinCode?.let { pin ->
            val widthDp = resources.displayMetrics.widthPixels / resources.displayMetrics.density
            // The PIN row gets the screen width less 64dp, not the card's measured width.
            val (digit, gap) = QrPinLayout.pinRow(widthDp - 64f, pin.length, if (compactPage) 56f else 100f)
            if (digit > 0f) {
                val view = pinBoxes(context, pin, digit, gap)
                inner.addView(view, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).also {
                    it.topMargin = dp(context, 14f)
                })
            }
        }
        if (state.addressMismatch) {
            inner.addView(line(context.getString(R.string.wireless_warning_manual_address), Palette.warn))
        }
        state.notice?.let { inner.addView(line(wirelessNoticeText(context, it), Palette.warn)) }
        state.beacon?.let { wirelessBeaconText(context, it)?.let { message -> inner.addView(line(message, Palette.muted)) } }
    }

    /** A wired stage's body: the hint line (warn-tinted for blocking states), the
     * pairing PIN and the notice line. */
    private fun wiredBody(inner: LinearLayout, state: ConnectionUiState, warn: Boolean) {
        inner.addView(bodyText(phaseHint(context, state), if (warn) Palette.warn else Palette.text2))
        val pin = state.pinCode
        // PIN boxes show only in PAIRING; a pinCode in any other phase is ignored.
        if (state.phase == Phase.PAIRING && pin != null) {
            val widthDp = resources.displayMetrics.widthPixels / resources.displayMetrics.density
            val (digit, gap) = QrPinLayout.pinRow(widthDp - 64f, pin.length, if (compactPage) 56f else 100f)
            if (digit > 0f) {
                val view = pinBoxes(context, pin, digit, gap)
                inner.addView(view, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).also {
                    it.topMargin = dp(context, 14f)
                })
            }
        }
        state.notice?.let { inner.addView(line(noticeText(context, it), Palette.warn)) }
    }

    /**
     * Stop stays visible but disabled while stopping, so it cannot be tapped again during that
     * phase.
     */
    private fun stopButton(state: WirelessUiState, actions: WirelessActions): View =
        pillButton(context, context.getString(R.string.action_stop), false,
            enabled = state.phase != WirelessPhase.STOPPING, onClick = actions.onStop)

    /**
     * When present, Show projection comes before Stop in the row.
     */
    private fun wirelessActiveButtons(state: WirelessUiState, actions: WirelessActions): List<View> =
        buildList {
            // Show projection only once projecting.
            if (state.phase == WirelessPhase.PROJECTING) {
                add(pillButton(context, context.getString(R.string.action_show_projection),
                    onClick = actions.onShowProjection))
            }
            add(stopButton(state, actions))
        }

    /** Wired buttons: Show projection while projecting, Retry now when a replug
     * is required, and Stop (disabled while stopping). */
    private fun wiredButtons(state: ConnectionUiState, actions: HomeActions, onShowProjection: () -> Unit): List<View> =
        buildList {
            if (state.phase == Phase.PROJECTING) {
                add(pillButton(context, context.getString(R.string.action_show_projection),
                    onClick = onShowProjection))
            }
            if (state.phase == Phase.REPLUG_REQUIRED) {
                add(pillButton(context, context.getString(R.string.action_retry_now), false,
                    onClick = actions.onRetryNow))
            }
            add(pillButton(context, context.getString(R.string.action_stop), false,
                enabled = state.phase != Phase.STOPPING, onClick = actions.onStop))
        }

    /**
     * Idle buttons. A wired VPN-consent or trust-store notice replaces the row
     * with its single action; otherwise the plugged-phone Connect button and,
     * unless wired-only, the wireless buttons.
     */
    private fun idleButtons(
        wired: ConnectionUiState,
        wireless: WirelessUiState,
        identityLoaded: Boolean,
        wiredOnly: Boolean,
        actions: HomeActions,
        wirelessActions: WirelessActions,
        lastPhone: String?,
        quickConnect: Boolean,
    ): List<View> {
        // A VPN-consent or wired trust-store notice returns a one-button list. Neither the plugged
        // Connect button nor any wireless button is offered with it.
        when (wired.notice) {
            Notice.VpnConsentRequired -> {
                // The label differs when the wired network mode is TUN, but the callback is
                // onGrantVpn either way.
                val grantLabel = context.getString(
                    if (WiredNetworkPreferences(context).mode == WiredNetworkMode.TUN)
                        R.string.action_grant_vpn_required else R.string.action_grant_vpn,
                )
                return listOf(
                    pillButton(context, grantLabel, true, true, true, actions.onGrantVpn),
                )
            }
            is Notice.TrustStoreCorrupt -> return listOf(
                pillButton(context, context.getString(R.string.action_reset_trust),
                    true, true, true, actions.onResetTrustStore),
            )
            else -> Unit
        }
        return buildList {
            // Only offered while a phone is plugged in.
            if (actions.phonePlugged()) {
                add(pillButton(
                    context, context.getString(R.string.action_connect_plugged),
                    wiredOnly, true, wiredOnly, actions.onStart,
                ))
            }
            // Wireless buttons follow the plugged Connect button in the same row.
            if (!wiredOnly) addAll(wirelessIdleButtons(wireless, identityLoaded, wirelessActions, lastPhone, quickConnect))
        }
    }

    /**
     * The wireless idle buttons. A notice that needs recovery puts its action
     * first (with a secondary Start where starting can still help); otherwise
     * Start, enabled only with a loaded identity, optionally paired with Quick
     * Connect.
     */
    private fun wirelessIdleButtons(
        state: WirelessUiState,
        identityLoaded: Boolean,
        actions: WirelessActions,
        lastPhone: String?,
        quickConnect: Boolean,
    ): List<View> {
        val startLabel = context.getString(R.string.home_connect_start)
        val quickLabel = context.getString(R.string.home_quick_connect)

        // Each recovery notice returns its own list early. Any other notice, or none, falls
        // through to the Start or Quick Connect buttons.
        when (val notice = state.notice) {
            is WirelessNotice.PermissionsDenied -> {
                // A permanent denial offers app settings plus Start. Otherwise there is a single
                // grant button that calls onStart itself.
                return if (notice.permanently) {
                    // After a permanent denial the grant control opens app settings.
                    listOf(
                        pillButton(context, context.getString(R.string.wireless_action_app_settings),
                            onClick = actions.onOpenAppSettings),
                        pillButton(context, startLabel, false, onClick = actions.onStart),
                    )
                } else {
                    listOf(pillButton(context, context.getString(R.string.wireless_action_grant),
                        onClick = actions.onStart))
                }
            }
            WirelessNotice.WriteSettingsRequired -> return listOf(
                pillButton(context, context.getString(R.string.wireless_action_app_settings),
                    onClick = actions.onOpenWriteSettings),
                pillButton(context, startLabel, false, onClick = actions.onStart),
            )
            WirelessNotice.BluetoothOff -> return listOf(
                pillButton(context, context.getString(R.string.wireless_action_enable_bt),
                    onClick = actions.onEnableBluetooth),
                pillButton(context, startLabel, false, onClick = actions.onStart),
            )
            // A missing Bluetooth address offers only the settings action, with no Start button.
            WirelessNotice.BluetoothAddressMissing -> return listOf(
                pillButton(context, context.getString(R.string.wireless_action_fill_bt),
                    onClick = actions.onOpenSettings),
            )
            // Trust-store corruption replaces the whole row with the reset action.
            is WirelessNotice.TrustStoreCorrupt -> return listOf(
                pillButton(context, context.getString(R.string.action_reset_trust),
                    onClick = actions.onResetTrustStore),
            )
            else -> Unit
        }

        // Quick Connect is only shown while its setting is on.
        if (quickConnect) {
            val quick = pillButton(context, quickLabel, false, onClick = actions.onQuickConnect)
            val start = pillButton(context, startLabel, enabled = identityLoaded,
                onClick = actions.onStart)
            // The pair is returned as one view, so buttonRow treats it as a single child and adds
            // no 12dp margin between the two buttons.
            return listOf(quickStartRow(quick, start))
        }
        // Quick Connect off: one Start button, gated by the identity.
        return listOf(
            pillButton(context, startLabel, enabled = identityLoaded,
                onClick = actions.onStart),
        )
    }

    /**
     * The Quick Connect / Start pair: side by side with a 20dp gap when the
     * two-column rule allows it, stacked otherwise.
     */
    private fun quickStartRow(quick: View, start: View): View {
        val widthPixels = resources.displayMetrics.widthPixels
        val side = if (widthPixels / resources.displayMetrics.density >= 600f) 32f else 16f
        val contentWidth = widthPixels / resources.displayMetrics.density - 2f * side
        fun unclampButton(view: View) {
            (view as? TextView)?.minimumWidth = 0
        }
        // Uses the same 520dp threshold as the ways grid, but measured after the side padding that
        // render uses.
        val horizontal = contentWidth >= WAY_TILE_MIN
        // Minimum width is cleared on both buttons so the full width or fixed halves set below
        // take effect.
        listOf(quick, start).forEach(::unclampButton)
        if (!horizontal) {
            return LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
                addView(
                    quick, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
                )
                addView(
                    start,
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).also {
                        it.topMargin = dp(context, 12f)
                    },
                )
                // buttonRow reads this MATCH_PARENT to give the stacked pair full width. The
                // side-by-side row sets no params, so buttonRow wraps it.
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
        }
        val width = minOf(
            dp(context, 780f), widthPixels - dp(context, side) * 2,
        )
        val gap = dp(context, TILE_GAP_DP)
        // Example on a 900dp screen: side is 32dp and width is min(780, 836) = 780dp. Removing the
        // 20dp gap leaves two 380dp halves.
        val half = (width - gap) / 2
        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            addView(quick, LinearLayout.LayoutParams(half, ViewGroup.LayoutParams.WRAP_CONTENT))
            addView(
                start,
                LinearLayout.LayoutParams(half, ViewGroup.LayoutParams.WRAP_CONTENT).also {
                    it.leftMargin = gap
                },
            )
        }
    }

    private fun footer(prefs: WirelessPreferences): View = row(context).apply {
        // Bottom gravity lines both footer texts up on their bottom edge. The weighted mode text
        // pushes the version text to the end.
        gravity = Gravity.BOTTOM
        addView(
            context.textView(context.getString(R.string.home_mode, modeSummary(context, prefs)), UiType.footer(compactPage), Palette.muted),
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
        )
        addView(context.textView(context.getString(R.string.home_version, "0.3.6-android4"), UiType.footer(compactPage), Palette.muted))
    }

    private fun spacerV(heightDp: Float): View = View(context).apply {
        // One pixel wide with the given height in dp; only the height matters inside a vertical
        // column.
        layoutParams = LinearLayout.LayoutParams(1, dp(context, heightDp))
    }

    private fun spacerH(widthDp: Float): View = View(context).apply {
        layoutParams = LinearLayout.LayoutParams(dp(context, widthDp), 1)
    }

    private fun buttonRow(buttons: List<View>): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER
        // Each button after the first gets a 12dp left margin, so a single button has no margin.
        buttons.forEachIndexed { index, button ->
            addView(
                button,
                LinearLayout.LayoutParams(
                    // Buttons that asked for MATCH_PARENT keep it; the rest wrap.
                    if ((button.layoutParams as? LinearLayout.LayoutParams)?.width ==
                        ViewGroup.LayoutParams.MATCH_PARENT) ViewGroup.LayoutParams.MATCH_PARENT
                    else ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ).also { if (index > 0) it.leftMargin = dp(context, 12f) },
            )
        }
    }

    private fun bodyText(text: String, color: Int): View = context.textView(text, UiType.cardText(compactPage), color).apply {
        // Gravity is fixed when the view is created. A view made outside centered stays
        // start-aligned even if it is later added to a centered group.
        gravity = if (centeredText) Gravity.CENTER else Gravity.START
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Fixed size of 14, with an 8dp top padding that separates stacked lines.
     */
    private fun line(text: String, color: Int): View = context.textView(text, 14f, color).apply {
        gravity = if (centeredText) Gravity.CENTER else Gravity.START
        setPadding(0, dp(context, 8f), 0, 0)
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    private companion object {
        /**
         * The gap between the two way tiles, and between the Quick Connect and Start halves.
         */
        const val TILE_GAP_DP = 20f
        /**
         * Width of the lone cable tile in wired-only mode.
         */
        const val WAY_TILE_MAX = 380f
        /**
         * Content width from which the ways grid and the Quick Connect pair sit side by side.
         * render also uses it as one of the expand conditions.
         */
        const val WAY_TILE_MIN = 520f
    }
}
