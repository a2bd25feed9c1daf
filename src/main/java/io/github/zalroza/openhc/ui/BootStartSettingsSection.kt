/*
 * Builds the boot-start group of the Settings screen from values read out of BootStart, VpnConsent
 * and UsbAutoConnect when the composable first runs for a Context. These values feed two derived
 * choices: the text shown under the boot switch, and the first missing prerequisite for a silent
 * start. Every settings page is opened through openIt, which goes through the single changeOverlay
 * launcher, so coming back from any of those pages re-reads the overlay and notification grants.
 * When boot start and Auto Connect are both off, the group stops after the optional autostart
 * link; otherwise it goes on to the permission, autostart and last-boot rows.
 */
package io.github.zalroza.openhc.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import io.github.zalroza.openhc.R
import io.github.zalroza.openhc.connection.UsbAutoConnect
import io.github.zalroza.openhc.platform.net.VpnConsent
import io.github.zalroza.openhc.startup.BootOutcome
import io.github.zalroza.openhc.startup.BootRecord
import io.github.zalroza.openhc.startup.BootStart
import io.github.zalroza.openhc.startup.BootStartPolicy
import io.github.zalroza.openhc.wireless.WirelessNetworkPlan
import java.text.DateFormat
import java.util.Date

/**
 * The boot-start Settings group: the toggle, the overlay-permission step, a link
 * to the head unit's autostart page (or the app's own page), and what the app
 * last recorded of a boot.
 */
@Composable
fun BootStartSettingsSection(
    autoConnect: Boolean = false,
    extraRows: @Composable () -> Unit = {},
) {
    val context = LocalContext.current
    // These values are read once per Context. Only the switch callbacks and the launcher results
    // write them back, so a grant changed elsewhere shows only on a fresh composition or after
    // returning from a page opened here.
    var enabled by remember(context) { mutableStateOf(BootStart.isEnabled(context)) }
    var silent by remember(context) { mutableStateOf(BootStart.isSilent(context)) }
    var canNotify by remember(context) { mutableStateOf(notificationsGranted(context)) }
    val vpnGranted = remember(context) { VpnConsent.isGranted(context) }
    var overlayGranted by remember(context) { mutableStateOf(BootStart.canDrawOverlays(context)) }
    val record = remember(context) { BootStart.lastRecord(context) }
    val installedAt = remember(context) { BootStart.installedAtMillis(context) }
    // Keyed on autoConnect as well, so flipping the caller's Auto Connect flag re-reads the stored
    // wish.
    val wirelessWanted = remember(autoConnect, context) { BootStart.wirelessWanted(context) }
    // Observed, not read once: a change made elsewhere re-reads the setting.
    val autoConnectChanges by UsbAutoConnect.changes.collectAsState()
    // autoConnectChanges serves only as a key: each new value emitted by the flow re-runs
    // isEnabled.
    val usbAutoConnect = remember(context, autoConnectChanges) {
        UsbAutoConnect.isEnabled(context)
    }

    // openIt sends every settings page through this launcher, whatever the target, so the callback
    // has to refresh both grants and not only the overlay one.
    val changeOverlay = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult(),
    ) {
        // Re-read both grants whatever the result says.
        overlayGranted = BootStart.canDrawOverlays(context)
        canNotify = notificationsGranted(context)
    }
    val askNotify = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { canNotify = notificationsGranted(context) }

    // Resolved here because stringResource works only during composition, while the Toast is shown
    // later from a click callback.
    val noSettingsPage = stringResource(R.string.settings_boot_no_settings_page)

    // Tries the intents in order and stops at the first launch that finds an activity. For
    // example, with [overlay settings, app details], a missing overlay page falls through to the
    // app details page, and the Toast appears only if neither exists.
    fun openIt(intents: List<Intent>) {
        for (intent in intents) {
            try {
                changeOverlay.launch(intent)
                return
            } catch (_: ActivityNotFoundException) {
                // Fall to the next route, and only tell the user when every one
                // of them is gone.
            }
        }
        Toast.makeText(context, noSettingsPage, Toast.LENGTH_LONG).show()
    }

    val hotspotSupported = WirelessNetworkPlan.hotspotSupported(Build.VERSION.SDK_INT)
    // When silent is on and a wireless cable start isn't possible, the silent wired text wins. For
    // example, silent on, wirelessWanted on and no hotspot support gives
    // settings_boot_silent_wired.
    // The !wirelessWanted branch below is only reached with silent off.
    val startRes = when {
        !silent || (wirelessWanted && hotspotSupported) ->
            if (!wirelessWanted) {
                R.string.settings_boot_wired
            } else if (usbAutoConnect) {
                // For example, silent off with wirelessWanted and usbAutoConnect both on gives
                // settings_boot_wireless_both; the same with usbAutoConnect off gives
                // settings_boot_wireless_blocked.
                if (silent) R.string.settings_boot_silent_wireless_both
                else R.string.settings_boot_wireless_both
            } else if (silent) {
                R.string.settings_boot_silent_wireless_blocked
            } else {
                R.string.settings_boot_wireless_blocked
            }
        else -> R.string.settings_boot_silent_wired
    }

    // Asks the policy as if no phone were plugged in. A false answer on a device with hotspot
    // support counts as a deferred start, and in that case the VPN grant is not listed as a need
    // below.
    val deferredStart = hotspotSupported &&
        !BootStartPolicy.waitForCable(
            phonePlugged = false,
            usbAutoConnect = usbAutoConnect,
            wirelessWanted = wirelessWanted,
        )
    // Why a silent start could not run yet, if anything is missing.
    val needs = when {
        // The branches are checked in order, so only the first gap is reported. For example, with
        // boot on, silent on, no deferred start, and both the VPN and notifications missing, the
        // note shows settings_boot_silent_needs_vpn.
        !enabled -> stringResource(R.string.settings_boot_silent_needs_boot)
        !silent -> null
        !deferredStart && !vpnGranted -> stringResource(R.string.settings_boot_silent_needs_vpn)
        !canNotify -> stringResource(R.string.settings_boot_silent_needs_notifications)
        else -> null
    }

    SettingsGroup(stringResource(R.string.settings_boot_title)) {
        // onCheckedChange reads the stored value back instead of trusting the switch, so the row shows
        // what BootStart actually kept.
        SwitchRow(
            title = stringResource(R.string.settings_boot),
            checked = enabled,
            summary = stringResource(R.string.settings_boot_summary),
            hint = stringResource(R.string.settings_boot_hint),
            note = if (enabled) stringResource(startRes) else null,
            warn = false,
            onCheckedChange = {
                BootStart.setEnabled(context, it)
                enabled = BootStart.isEnabled(context)
            },
        )
        // The caller's rows sit directly under the boot switch and are still drawn in the
        // early-return case below.
        extraRows()

        // The silent-start switch is kept off the screen.
        if (SILENT_START_ROW) {
            // This row is greyed out while boot start is off. Unlike the boot switch, it takes the
            // new value as given rather than reading it back.
            SwitchRow(
                title = stringResource(R.string.settings_boot_silent),
                checked = silent,
                hint = stringResource(R.string.settings_boot_silent_hint),
                note = needs,
                warn = needs != null,
                enabled = enabled,
                onCheckedChange = { on ->
                    BootStart.setSilent(context, on)
                    silent = on
                    if (on && !canNotify) {
                        try {
                            // The permission result comes back through askNotify, which re-reads
                            // the grant.
                            askNotify.launch(POST_NOTIFICATIONS)
                        } catch (_: ActivityNotFoundException) {
                            // No system UI to ask through.
                        }
                    }
                },
            )
        }

        // A null value means no vendor autostart page was found for this device, and the app
        // details page is used instead.
        val byd = remember(context) { BootStart.bydAutostartIntent(context) }

        // With boot start and Auto Connect both off, only the autostart link is
        // offered.
        if (!enabled && !autoConnect) {
            byd?.let { intent ->
                BydAutostartRow(
                    onOpen = {
                        openIt(listOf(intent, BootStart.appDetailsIntent(context)))
                    },
                )
            }
            // Ends the group's content here, so none of the permission, autostart or last-boot
            // rows are composed.
            return@SettingsGroup
        }

        // ---- 1. the permission the toggle cannot grant itself ----
        if (!BootStartPolicy.overlayRequired(Build.VERSION.SDK_INT)) {
            // No overlay permission to ask for on this Android version.
            GroupRow {
                RowNote(stringResource(R.string.settings_boot_no_permission))
            }
        } else if (overlayGranted) {
            GroupRow {
                RowNote(stringResource(R.string.settings_boot_overlay))
            }
        } else {
            // Clickable only while the grant is missing. Once the changeOverlay callback sees the
            // grant, overlayGranted flips and this row is replaced by the plain note above.
            GroupRow(
                modifier = Modifier.clickable(role = Role.Button) {
                    openIt(
                        listOf(
                            BootStart.overlaySettingsIntent(context),
                            BootStart.appDetailsIntent(context),
                        ),
                    )
                },
            ) {
                // With silent on, a different missing-overlay text is shown.
                RowNote(
                    stringResource(
                        if (silent) R.string.settings_boot_overlay_missing_silent
                        else R.string.settings_boot_overlay_missing,
                    ),
                )
            }
        }

        // ---- 2. the autostart whitelist, where the head unit keeps one ----
        if (byd != null) {
            BydAutostartRow(
                onOpen = {
                    openIt(listOf(byd, BootStart.appDetailsIntent(context)))
                },
            )
        } else {
            // No vendor page: fall back to the app's own details page.
            GroupRow(spacing = 8.dp) {
                RowHeader(
                    title = stringResource(R.string.settings_boot_autostart_title),
                    summary = stringResource(R.string.settings_boot_autostart_note),
                )
                ActionButton(
                    stringResource(R.string.settings_boot_open_app_settings),
                    onClick = {
                        openIt(listOf(BootStart.appDetailsIntent(context)))
                    },
                )
            }
        }

        // ---- 3. what the app last saw ----
        val seenAtBoot = BootStartPolicy.bootSeenSinceInstall(record, installedAt)
        // Shown only while boot start is on, and only if there is a record to print or no boot has
        // been seen since install. A null record with a boot already seen draws nothing.
        if (enabled && (record != null || !seenAtBoot)) {
            GroupRow(spacing = 4.dp) {
                record?.let { RowDescription(lastBootText(it), color = Palette.text) }
                // No boot has been recorded since install.
                if (!seenAtBoot) {
                    RowDescription(stringResource(R.string.settings_boot_not_seen))
                }
            }
        }
    }
}

@Composable
private fun lastBootText(record: BootRecord): String {
    // Uses the default locale's short date and time pattern for the recorded wall-clock time.
    val whenText = DateFormat
        .getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
        .format(Date(record.atMillis))
    val kind = if (BootStartPolicy.isFreshBoot(record.sinceBootMillis)) {
        stringResource(R.string.settings_boot_fresh)
    } else {
        // Integer division turns milliseconds into whole minutes, so 150000 ms shows as 2.
        stringResource(R.string.settings_boot_resent, record.sinceBootMillis / 60_000)
    }
    val what = stringResource(
        when (record.outcome) {
            BootOutcome.PENDING -> R.string.settings_boot_outcome_pending
            BootOutcome.OPENED -> R.string.settings_boot_outcome_opened
            BootOutcome.COVERED -> R.string.settings_boot_outcome_covered
            BootOutcome.BLOCKED_NO_OVERLAY -> R.string.settings_boot_outcome_no_overlay
            BootOutcome.NOT_SHOWN -> R.string.settings_boot_outcome_not_shown
            BootOutcome.FAILED -> R.string.settings_boot_outcome_failed
            BootOutcome.SILENT_WIRED -> R.string.settings_boot_outcome_silent_wired
            BootOutcome.SILENT_WIRELESS -> R.string.settings_boot_outcome_silent_wireless
            BootOutcome.SILENT_STANDBY -> R.string.settings_boot_outcome_silent_standby
        },
    )
    // Joins the three parts in the order when, kind, outcome, for the format string to place.
    return stringResource(R.string.settings_boot_last, whenText, kind, what)
}

/**
 * Row linking to the head unit's autostart page.
 */
@Composable
private fun BydAutostartRow(onOpen: () -> Unit) {
    // Used both in the early-return branch and in step 2; onOpen decides which pages are tried.
    GroupRow(spacing = 8.dp) {
        RowHeader(
            title = stringResource(R.string.settings_boot_byd_title),
            summary = stringResource(R.string.settings_boot_byd_note),
        )
        ActionButton(
            stringResource(R.string.settings_boot_open_byd),
            onClick = onOpen,
        )
    }
}

/**
 * Also passed as the permission name in askNotify.launch, so the check and the request always
 * refer to the same permission.
 */
private const val POST_NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS"

/**
 * While this is false the silent row is never composed, although needs and the silent-based texts
 * are still computed from the stored value.
 */
private const val SILENT_START_ROW = false

/**
 * Below API 33 there is no runtime notification permission to ask for, so it counts as granted
 * without a check.
 */
private fun notificationsGranted(context: Context): Boolean =
    Build.VERSION.SDK_INT < 33 ||
        ContextCompat.checkSelfPermission(context, POST_NOTIFICATIONS) ==
        PackageManager.PERMISSION_GRANTED

private fun notificationSettingsIntent(context: Context): Intent =
    Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
