package io.github.zalroza.openhc

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext

import io.github.zalroza.openhc.connection.ConnectionController
import io.github.zalroza.openhc.connection.DeviceInfo
import io.github.zalroza.openhc.connection.DisplayArea
import io.github.zalroza.openhc.connection.Phase
import io.github.zalroza.openhc.settings.AppSettings
import io.github.zalroza.openhc.settings.PendingSetting
import io.github.zalroza.openhc.settings.ReconnectReminder
import io.github.zalroza.openhc.ui.HomeActions
import io.github.zalroza.openhc.ui.HomeScreen
import io.github.zalroza.openhc.ui.ProjectionScreen
import io.github.zalroza.openhc.ui.ReconnectReminderDialog
import io.github.zalroza.openhc.ui.SettingsScreen
import io.github.zalroza.openhc.ui.WirelessActions
import io.github.zalroza.openhc.ui.pendingSettingsSnapshot
import io.github.zalroza.openhc.wireless.WirelessController
import io.github.zalroza.openhc.wireless.WirelessPhase
import io.github.zalroza.openhc.wireless.WirelessStartFlow

/** Top-level destinations shown inside [AppRoot]. */
private enum class Screen { HOME, SETTINGS, PROJECTION }

/**
 * Top-level app composition: owns the home / settings / projection navigation and the
 * reconnect-reminder state. Back closes settings, and returns to home from projection.
 */
@Composable
fun AppRoot(
    controller: ConnectionController,
    settings: AppSettings,
    result: IdentityLoader.Result,
    actions: HomeActions,
    wirelessController: WirelessController,
    flow: WirelessStartFlow,
) {
    val state by controller.state.collectAsState()
    val decoder by controller.decoder.collectAsState()
    val touchResets by controller.touchResets.collectAsState()
    val wState by wirelessController.state.collectAsState()
    val wDecoder by wirelessController.decoder.collectAsState()
    val wTouchResets by wirelessController.touchResets.collectAsState()
    val wProjecting = wState.phase == WirelessPhase.PROJECTING
    var screen by rememberSaveable { mutableStateOf(Screen.HOME) }
    // Which controller's frames the projection screen renders.
    var projectionWireless by rememberSaveable { mutableStateOf(false) }
    // Last attempt for which projection was auto-opened, per controller.
    val autoShownWireless = remember { mutableIntStateOf(0) }
    val autoShown = remember { mutableIntStateOf(0) }
    val context = LocalContext.current
    // Settings snapshot taken on opening settings; null = not editing settings.
    var reconnectChanges by remember { mutableStateOf<Map<PendingSetting, String>?>(null) }
    var pendingReminders by remember { mutableStateOf<List<PendingSetting>>(emptyList()) }
    var reminderNeedsRestart by remember { mutableStateOf(false) }

    fun openSettings() {
        // The snapshot is taken before settings opens, so it holds the values from before any
        // edits.
        reconnectChanges = pendingSettingsSnapshot(context, settings)
        screen = Screen.SETTINGS
    }

    fun closeSettings() {
        // Clearing the snapshot before comparing means a second close finds null and does not
        // recompute or replace the reminders.
        val snapshot = reconnectChanges
        reconnectChanges = null
        if (snapshot != null) {
            pendingReminders = ReconnectReminder.changed(
                snapshot,
                pendingSettingsSnapshot(context, settings),
                wiredUsesOld = ReconnectReminder.wiredUsesOldSettings(state.phase),
                wirelessUsesOld = ReconnectReminder.wirelessUsesOldSettings(wState.phase),
            )
            // Whether a restart is needed is fixed when settings closes. A session that starts or
            // ends afterwards does not change the open dialog.
            reminderNeedsRestart = state.phase == Phase.PROJECTING || wProjecting
        }
        wirelessController.onSettingsClosed()
        screen = Screen.HOME
    }

    // Auto-open projection once per attempt when either controller reaches PROJECTING, wireless
    // first; return home when the shown session ends.
    LaunchedEffect(state.phase, state.attempt, wState.phase, wState.attempt) {
        when {
            // Wireless is checked first, so if both controllers reach a new PROJECTING attempt in
            // the same run, wireless is shown and the wired attempt stays unrecorded until a later
            // run of this effect. Because the counters start at 0, an attempt numbered 0 never
            // auto-opens.
            wProjecting && autoShownWireless.intValue != wState.attempt -> {
                autoShownWireless.intValue = wState.attempt
                projectionWireless = true
                screen = Screen.PROJECTION
            }
            state.phase == Phase.PROJECTING && autoShown.intValue != state.attempt -> {
                autoShown.intValue = state.attempt
                projectionWireless = false
                screen = Screen.PROJECTION
            }
            // Only the session being shown sends the user home. If the other controller stops, the
            // screen stays as it is.
            screen == Screen.PROJECTION && projectionWireless && !wProjecting ->
                screen = Screen.HOME // wireless session ended behind projection
            screen == Screen.PROJECTION && !projectionWireless && state.phase != Phase.PROJECTING ->
                screen = Screen.HOME // wired session ended behind projection
            // This only switches the screen. closeSettings does not run, so no reminder is
            // computed and onSettingsClosed is not called here.
            state.phase == Phase.PAIRING && screen == Screen.SETTINGS ->
                // A pairing prompt takes the user out of settings.
                screen = Screen.HOME
        }
    }

    // Back closes settings (which may show the reminder) or returns home from projection.
    BackHandler(enabled = screen != Screen.HOME) {
        // Back from settings goes through closeSettings, so reminders are computed the same way as
        // with the close button.
        if (screen == Screen.SETTINGS) closeSettings() else screen = Screen.HOME
    }

    when (screen) {
        Screen.HOME -> {
            HomeScreen(
                state, wState, result, actions,
                WirelessActions(
                    start = flow::start,
                    stop = wirelessController::stop,
                    openProjection = {
                        if (wProjecting) {
                            // Does nothing unless wireless is projecting, so projection never
                            // opens on an idle controller.
                            projectionWireless = true
                            screen = Screen.PROJECTION
                        }
                    },
                    openSettings = ::openSettings,
                    openSystemSettings = flow::openAppSettings,
                    enableBluetooth = flow::requestEnableBluetooth,
                    resetTrustStore = wirelessController::resetTrustStoreAndStart,
                ),
                onOpenProjection = {
                    if (state.phase == Phase.PROJECTING) {
                        projectionWireless = false
                        screen = Screen.PROJECTION
                    }
                },
                onOpenSettings = ::openSettings,
            )
        }

        Screen.SETTINGS -> {
            // Computed once while settings is shown.
            val spec = remember { DisplayArea.screenFor(context, settings.fullScreen) }
            val ownBtAddress = remember { DeviceInfo.systemBluetoothAddress() }
            SettingsScreen(settings, spec, ownBtAddress, ::closeSettings)
        }

        Screen.PROJECTION -> {
            if (projectionWireless) {
                ProjectionScreen(wState.projection, wDecoder, wTouchResets, wirelessController::sendInput)
            } else {
                ProjectionScreen(state, decoder, touchResets, controller::sendInput)
            }
        }
    }

    // The dialog waits until home is shown, so an auto-opened projection delays it instead of
    // covering it. Dismissing it clears the list.
    if (pendingReminders.isNotEmpty() && screen == Screen.HOME) {
        ReconnectReminderDialog(pendingReminders, reminderNeedsRestart) { pendingReminders = emptyList() }
    }
}
