package io.github.zalroza.openhc.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import io.github.zalroza.openhc.R
import io.github.zalroza.openhc.IdentityLoader
import io.github.zalroza.openhc.connection.ConnectionUiState
import io.github.zalroza.openhc.connection.Notice
import io.github.zalroza.openhc.connection.Phase
import io.github.zalroza.openhc.connection.Step
import io.github.zalroza.openhc.settings.WirelessPreferences
import io.github.zalroza.openhc.wireless.AutoHold
import io.github.zalroza.openhc.wireless.WirelessNotice
import io.github.zalroza.openhc.wireless.WirelessPhase
import io.github.zalroza.openhc.wireless.WirelessUiState

/* Layout thresholds, in dp */

/** Card content width from which the card uses its wide layout. */
private val WIDE_CARD_MIN = 640.dp

/** Maximum width of one way tile. */
private val WAY_TILE_MAX = 380.dp

/**
 * Home screen: top bar, identity notice, banners, the status card and the footer.
 */
@Composable
fun HomeScreen(
    wired: ConnectionUiState,
    wireless: WirelessUiState,
    identity: IdentityLoader.Result,
    actions: HomeActions,
    wirelessActions: WirelessActions,
    onShowProjection: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    val context = LocalContext.current
    val preferences = remember(context) { WirelessPreferences(context) }
    val identityLoaded = identity is IdentityLoader.Result.Loaded
    val wiredOnly = preferences.wiredOnly
    // The identity notice is shown on its own, so the card gets the wired state without it.
    val controlState = wired.withoutIdentityNotice()

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(Palette.background)
            .systemBarsPadding(),
    ) {
        // Compact is decided by the available height alone and shrinks gaps, paddings and type.
        val compact = maxHeight < Dimens.compactHeight
        val sideMargin = if (maxWidth < Dimens.WIDE_PAGE_MIN) {
            Dimens.pageSideNarrow
        } else {
            Dimens.pageSide
        }
        // Wide card: room for the ways to sit side by side.
        val wideCard = maxWidth - sideMargin * 2 >= WIDE_CARD_MIN
        // The card takes the height left over (weight 1f) when the card is wide or the screen is
        // at least as tall as it is wide. Otherwise it sizes to its content, and the page leaves
        // the rest empty.
        val fillHeight = wideCard || maxHeight >= maxWidth
        val cardGap = if (compact) 12.dp else 20.dp
        // Every composable below reads LocalCompact instead of taking the height as a parameter.
        CompositionLocalProvider(LocalCompact provides compact) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = sideMargin),
                verticalArrangement = Arrangement.spacedBy(cardGap),
            ) {
                HomeTopBar(onOpenSettings)
                IdentityHomeNotice(identity)
                // Draws nothing unless both paths are idle, so banners never appear beside a live
                // session.
                HomeBanners(controlState, wireless, wiredOnly, wirelessActions, Modifier)
                // Only while the Wi-Fi the app left needs the user back.
                WifiRestoreCard()
                ConnectCard(
                    wired = controlState,
                    wireless = wireless,
                    identityLoaded = identityLoaded,
                    wiredOnly = wiredOnly,
                    actions = actions,
                    wirelessActions = wirelessActions,
                    onShowProjection = onShowProjection,
                    fillHeight = fillHeight,
                    wide = wideCard,
                    modifier = if (fillHeight) Modifier.weight(1f) else Modifier.fillMaxWidth(),
                )
                HomeFooter(preferences)
            }
        }
    }
}

@Composable
			private fun HomeTopBar(onOpenSettings: () -> Unit, modifier: Modifier = Modifier) {
			TopBar(
				trailing = {
					TopBarButton(
						text = stringResource(R.string.action_settings),
						onClick = onOpenSettings,
						icon = Glyphs.gear,
					)
				},
				title = { Text(stringResource(R.string.app_name)) },
				modifier = modifier,
			)
			}

/**
 * The status card: the live wired session, else the live wireless session, else the idle ways to connect.
 */
@Composable
private fun ConnectCard(
	wired: ConnectionUiState,
	wireless: WirelessUiState,
	identityLoaded: Boolean,
	wiredOnly: Boolean,
	actions: HomeActions,
	wirelessActions: WirelessActions,
	onShowProjection: () -> Unit,
	fillHeight: Boolean,
	wide: Boolean,
	modifier: Modifier,
) {
	CardBox(modifier = modifier) {
		// Order matters here. A non-idle wired session takes the card even while the wireless path
		// is also active.
		when {
			// A live wired session owns the card.
			wired.phase != Phase.IDLE -> {
				// These states show both the title and the hint in the warning colour.
				val attention = wired.phase == Phase.USB_DEBUGGING_ON ||
					wired.phase == Phase.REPLUG_REQUIRED ||
					wired.step == Step.PHONE_SWITCH_SLOW
				Hero(
					fillHeight = fillHeight,
					top = {
						StatusHead(
							icon = Glyphs.plug,
							title = phaseTitle(wired.phase),
							color = if (attention) Palette.warn else Palette.text,
						)
					},
					body = { WiredBody(wired, attention) },
					buttons = { WiredButtons(wired, actions, onShowProjection) },
				)
			}
			// While waiting for the phone to scan, the card shows the QR code.
			wireless.phase != WirelessPhase.IDLE ->
				if (wireless.phase == WirelessPhase.WAITING_FOR_SCAN && wireless.qrCode != null) {
					WirelessScanContent(wireless, wireless.qrCode, wirelessActions, fillHeight, wide)
				} else {
					Hero(
						fillHeight = fillHeight,
						top = { StatusHead(Glyphs.wifi, wirelessPhaseTitle(wireless), Palette.text) },
						body = { WirelessStatusBody(wireless) },
						buttons = { WirelessActiveButtons(wireless, wirelessActions) },
					)
				}
			// Idle: the ways to connect, with the buttons above the lines.
			else -> Hero(
				fillHeight = fillHeight,
				top = { Ways(wiredOnly, wide) },
				body = { IdleLines(wireless, wiredOnly) },
				buttons = {
					IdleButtons(wired, wireless, identityLoaded, wiredOnly, actions, wirelessActions)
				},
				buttonsFirst = true,
			)
		}
	}
}

/**
 * Centered card content: top, then body and buttons (buttons first if [buttonsFirst]). When it fills the
 * card's height, the content scrolls and is centered vertically.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ColumnScope.Hero(
	fillHeight: Boolean,
	top: @Composable ColumnScope.() -> Unit,
	body: @Composable ColumnScope.() -> Unit,
	buttons: @Composable () -> Unit,
	buttonsFirst: Boolean = false,
) {
	val compact = LocalCompact.current
	val gap = if (compact) 14.dp else 24.dp
	val buttonsBlock: @Composable () -> Unit = {
		FlowRow(
			modifier = Modifier.fillMaxWidth(),
			horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterHorizontally),
			verticalArrangement = Arrangement.spacedBy(12.dp),
		) { buttons() }
	}
	val column: @Composable ColumnScope.() -> Unit = {
		top()
		Spacer(Modifier.height(gap))
		CompositionLocalProvider(LocalCenteredText provides true) {
			// The idle card passes buttonsFirst so its buttons sit directly under the way tiles,
			// ahead of the explanatory lines.
			if (buttonsFirst) {
				buttonsBlock()
				Spacer(Modifier.height(gap))
				body()
			} else {
				body()
				Spacer(Modifier.height(gap))
				buttonsBlock()
			}
		}
	}
	if (fillHeight) {
		// BoxWithConstraints supplies the height of the weighted slot, which the scrolling column
		// below uses as its minimum.
		BoxWithConstraints(modifier = Modifier.weight(1f).fillMaxWidth()) {
			// The minimum height equals the visible height. Short content therefore fills the
			// viewport and Arrangement.Center can centre it, while taller content grows past it
			// and scrolls.
			Column(
				modifier = Modifier
					.fillMaxWidth()
					.verticalScroll(rememberScrollState())
					.heightIn(min = maxHeight),
				verticalArrangement = Arrangement.Center,
				horizontalAlignment = Alignment.CenterHorizontally,
				content = column,
			)
		}
	} else {
		// When the card wraps its content there is nothing to centre within, so the content starts
		// at the top with a little vertical padding.
		Column(
			modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
			verticalArrangement = Arrangement.Top,
			horizontalAlignment = Alignment.CenterHorizontally,
			content = column,
		)
	}
}

/** Icon tile over a centered title. */
@Composable
internal fun StatusHead(icon: ImageVector, title: String, color: Color) {
	val compact = LocalCompact.current
	IconTile(icon = icon, active = true)
	Text(
		text = title,
		modifier = Modifier.padding(top = if (compact) 10.dp else 16.dp),
		style = UiType.cardTitle(compact),
		color = color,
		textAlign = TextAlign.Center,
	)
}

/** The ways to connect: one or two equal tiles, side by side on a wide card. */
@Composable
internal fun Ways(wiredOnly: Boolean, wide: Boolean) {
	@Composable
	fun cable(modifier: Modifier) =
		WayTile(
			icon = Glyphs.plug,
			title = stringResource(R.string.home_way_cable_title),
			summary = stringResource(
				if (wiredOnly) R.string.home_way_cable_text_only
				else R.string.home_way_cable_text,
			),
			modifier = modifier,
		)

	@Composable
	fun wireless(modifier: Modifier) =
		WayTile(
			icon = Glyphs.wifi,
			title = stringResource(R.string.home_way_wireless_title),
			summary = stringResource(R.string.home_way_wireless_text),
			modifier = modifier,
		)

	when {
		// Wired only: the cable tile alone.
		wiredOnly -> cable(Modifier.widthIn(max = WAY_TILE_MAX).fillMaxWidth())
		// IntrinsicSize.Min makes the row as tall as the taller tile, so both tiles, filling that
		// height, come out equal. The width cap is 380 * 2 + 20 = 780dp, which keeps each weighted
		// tile within WAY_TILE_MAX.
		wide -> Row(
			modifier = Modifier
				.widthIn(max = WAY_TILE_MAX * 2 + 20.dp)
				.fillMaxWidth()
				.height(IntrinsicSize.Min),
			horizontalArrangement = Arrangement.spacedBy(20.dp),
			verticalAlignment = Alignment.Top,
		) {
			// Wireless comes first, on the left on a wide card and on top otherwise.
			wireless(Modifier.weight(1f).fillMaxHeight())
			cable(Modifier.weight(1f).fillMaxHeight())
		}

		else -> Column(
			modifier = Modifier.fillMaxWidth(),
			verticalArrangement = Arrangement.spacedBy(12.dp),
			horizontalAlignment = Alignment.Start,
		) {
			wireless(Modifier.fillMaxWidth())
			cable(Modifier.fillMaxWidth())
		}
	}
}

/** One way to connect: icon, title and a muted summary on a rounded tile. */
@Composable
private fun WayTile(
	icon: ImageVector,
	title: String,
	summary: String,
	modifier: Modifier,
) {
	val compact = LocalCompact.current
	Column(
		modifier = modifier
			.clip(RoundedCornerShape(18.dp))
			.background(Palette.segmentBackground)
			.padding(
				horizontal = 20.dp,
				vertical = if (compact) 16.dp else 24.dp,
			),
		verticalArrangement = Arrangement.Top,
		horizontalAlignment = Alignment.CenterHorizontally,
	) {
		IconTile(icon = icon, active = true)
		Text(
			text = title,
			modifier = Modifier.padding(top = if (compact) 10.dp else 14.dp),
			style = UiType.cardTitle(compact).copy(
				fontSize = UiType.rowTitle(compact).fontSize * 1.15f,
			),
			color = Palette.text,
		)
		Text(
			text = summary,
			modifier = Modifier.padding(top = 4.dp),
			style = UiType.rowSummary(compact),
			color = Palette.muted,
			textAlign = TextAlign.Center,
		)
	}
}

@Composable
internal fun IdleLines(state: WirelessUiState, wiredOnly: Boolean) {
	if (wiredOnly) {
		Line(
			text = stringResource(R.string.home_connect_wired_only_note),
			color = Palette.muted,
		)
	} else {
		// The tagline and the network text are joined with a single space into one line.
		Line(
			text = "${stringResource(R.string.wireless_tagline)} ${wirelessNetworkText(state)}",
			color = Palette.muted,
		)
		WirelessIdleLines(state)
	}
}

/**
 * The card's warnings, each with the action that fixes it where there is one. Only shown while both the
 * wired and the wireless path are idle. [wiredOnly] hides the wireless warnings.
 */
@Composable
private fun HomeBanners(
	state: ConnectionUiState,
	wireless: WirelessUiState,
	wiredOnly: Boolean,
	actions: WirelessActions,
	modifier: Modifier,
) {
	if (state.phase != Phase.IDLE || wireless.phase != WirelessPhase.IDLE) return
	val wiredNotice = state.notice?.let { noticeText(it) }
	// A WiredOnly notice is never shown as a banner, and in wired-only mode no wireless notice is
	// shown at all.
	val wirelessNotice = wireless.notice?.takeUnless {
		wiredOnly || it is WirelessNotice.WiredOnly
	}?.let { wirelessNoticeText(it) }
	// Only holds the user can act on, and none while wireless is off.
	val autoHold = wireless.autoHold
		?.takeIf { !wiredOnly && it.needsAction() && it != AutoHold.IDENTITY_MISSING }
	val heldBack = autoHold?.let { wirelessAutoHoldText(it) }
	// Return without emitting anything. An empty Column would still count as a child of the page
	// column and add a cardGap.
	if (wiredNotice == null && wirelessNotice == null && heldBack == null) return

	Column(
		modifier = modifier.fillMaxWidth(),
		verticalArrangement = Arrangement.spacedBy(8.dp),
		horizontalAlignment = Alignment.Start,
	) {
		wiredNotice?.let { WarnBanner(it) }
		wirelessNotice?.let { WarnBanner(it) }
		heldBack?.let {
			// The action that clears the hold, where there is one.
			val (actionLabel, onAction) = when (autoHold) {
				AutoHold.OVERLAY_MISSING, AutoHold.UI_NOT_SHOWN,
				AutoHold.BLUETOOTH_ADDRESS_MISSING ->
					stringResource(R.string.home_banner_open_settings) to actions.onOpenSettings
				AutoHold.BLUETOOTH_OFF ->
					stringResource(R.string.wireless_action_enable_bt) to actions.onEnableBluetooth
				// The grant label triggers the same start action as the wired start.
				AutoHold.PERMISSIONS_MISSING ->
					stringResource(R.string.wireless_action_grant) to actions.onStart
				else -> null to null
			}
			WarnBanner(text = it, actionLabel = actionLabel, onAction = onAction)
		}
	}
}

/**
 * Buttons of the idle card: the fix for a blocking wired notice, or else the wired start when a phone is
 * plugged in and, unless [wiredOnly], the wireless buttons.
 */
@Composable
internal fun IdleButtons(
	state: ConnectionUiState,
	wireless: WirelessUiState,
	identityLoaded: Boolean,
	wiredOnly: Boolean,
	actions: HomeActions,
	wirelessActions: WirelessActions,
) {
	// A blocking wired notice replaces every idle button, the wireless ones included, until it is
	// resolved.
	when (state.notice) {
		// Missing VPN consent blocks the wired start: offer to grant it.
		Notice.VpnConsentRequired -> PillButton(
			text = stringResource(R.string.action_grant_vpn),
			onClick = actions.onGrantVpn,
			wide = true,
		)
		// A corrupt trust store: offer to reset it.
		is Notice.TrustStoreCorrupt -> PillButton(
			text = stringResource(R.string.action_reset_trust),
			onClick = actions.onResetTrustStore,
			wide = true,
		)

		else -> {
			// Re-checked whenever the wired or wireless state changes.
			val plugged = remember(state.phase, state.notice, wireless.phase) {
				actions.phonePlugged()
			}
			// When wired only, this is the single button, so it becomes primary and wide.
			// Otherwise it sits beside the wireless buttons as a plain one.
			if (plugged) {
				PillButton(
					text = stringResource(R.string.home_connect_plugged),
					onClick = actions.onStart,
					primary = wiredOnly,
					wide = wiredOnly,
				)
			}

			if (!wiredOnly) WirelessIdleButtons(wireless, identityLoaded, wirelessActions)
		}
	}
}

/** Wired phase text, the PIN boxes while pairing, and the notice if there is one. */
@Composable
internal fun WiredBody(state: ConnectionUiState, warn: Boolean) {
	val compact = LocalCompact.current
	val hint = phaseHint(state)
	BodyText(text = hint, color = if (warn) Palette.warn else Palette.text2)
	val pin = state.pinCode
	if (state.phase == Phase.PAIRING && pin != null) {
		// The PIN row is capped at 720dp wide. Box size and gap come from that width and the
		// PIN length, with a separate size value for compact screens.
		BoxWithConstraints(
			modifier = Modifier
				.widthIn(max = 720.dp)
				.fillMaxWidth()
				.padding(top = 14.dp),
		) {
			val (box, gap) = QrPinLayout.pinRow(maxWidth.value, pin.length, if (compact) QrPinLayout.PIN_BOX_COMPACT else QrPinLayout.PIN_BOX)
			PinBoxes(
				pin = pin,
				boxSize = box.dp,
				horizontalPadding = gap.dp,
				modifier = Modifier.fillMaxWidth(),
				contentDescription = stringResource(R.string.home_pin_description, pin),
			)
		}
	}
	// A wired notice is still shown during a live session, under the phase text.
	state.notice?.let { Line(text = noticeText(it), color = Palette.warn) }
}

@Composable
internal fun WiredButtons(
	state: ConnectionUiState,
	actions: HomeActions,
	onShowProjection: () -> Unit,
) {
	// Only a projecting session offers to bring the projection forward.
	if (state.phase == Phase.PROJECTING) {
		PillButton(
			text = stringResource(R.string.action_show_projection),
			onClick = onShowProjection,
		)
	}
	// The retry button appears only when the phone has to be replugged, in addition to Stop.
	if (state.phase == Phase.REPLUG_REQUIRED) {
		PillButton(
			text = stringResource(R.string.action_retry_now),
			onClick = actions.onRetryNow,
			primary = false,
		)
	}
	// Stop is always offered. It is disabled while stopping so a second stop cannot be sent.
	PillButton(
		text = stringResource(R.string.action_stop),
		onClick = actions.onStop,
		primary = false,
		enabled = state.phase != Phase.STOPPING,
	)
}

/** The line under everything: the connection mode and the app version. */
@Composable
private fun HomeFooter(preferences: WirelessPreferences, modifier: Modifier = Modifier) {
		Row(
			modifier = modifier
				.fillMaxWidth()
				.padding(bottom = if (LocalCompact.current) 8.dp else 14.dp),
			horizontalArrangement = Arrangement.Start,
			verticalAlignment = Alignment.Bottom,
		) {
			Text(
				text = stringResource(R.string.home_mode, modeSummary(preferences)),
				modifier = Modifier.weight(1f),
				style = UiType.footer(LocalCompact.current),
				color = Palette.muted,
			)
			Text(
				text = stringResource(R.string.home_version, "0.3.0"),
				style = UiType.footer(LocalCompact.current),
				color = Palette.muted,
			)
		}
}

/**
 * Short summary of the connection mode settings.
 */
@Composable
fun modeSummary(prefs: WirelessPreferences): String {
	// Wired-only mode ignores the Bluetooth setting.
	if (prefs.wiredOnly) return stringResource(R.string.home_mode_wired_only)
	val parts = mutableListOf(stringResource(R.string.home_mode_both))
	if (prefs.connectOnBluetooth) parts += stringResource(R.string.home_mode_connect_on_bt)
	// With the Bluetooth option on, this gives two labels joined as "both · on bluetooth"; with it
	// off, only the first label.
	return parts.joinToString(" · ")
}
