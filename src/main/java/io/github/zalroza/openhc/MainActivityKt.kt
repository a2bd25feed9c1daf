package io.github.zalroza.openhc

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.LocalContext
import io.github.zalroza.openhc.connection.DeviceInfo
import io.github.zalroza.openhc.connection.DisplayArea
import io.github.zalroza.openhc.settings.AppSettings
import io.github.zalroza.openhc.ui.HomeScreen
import io.github.zalroza.openhc.ui.ProjectionScreen
import io.github.zalroza.openhc.ui.SettingsScreen
import io.github.zalroza.openhc.ui.WirelessActions
import io.github.zalroza.openhc.wireless.WirelessController
import io.github.zalroza.openhc.wireless.WirelessPhase
import io.github.zalroza.openhc.wireless.WirelessStartFlow

/**
 * App root: holds the current screen and switches between Home, Settings and the projection page.
 * The projection page is opened automatically once per wireless attempt that reaches PROJECTING.
 */
@Composable
fun AppRoot(
    result: IdentityLoader.Result,
    controller: WirelessController,
    flow: WirelessStartFlow,
) {
    val wState by controller.state.collectAsState()
    val decoder by controller.decoder.collectAsState()
    val touchResets by controller.touchResets.collectAsState()
    val wirelessProjecting = wState.phase == WirelessPhase.PROJECTING
    // Only the screen survives recreation; autoShownWireless is plain remember and restarts at 0,
    // so a still-projecting attempt with a nonzero id opens the projection again.
    var screen by rememberSaveable { mutableStateOf(Screen.HOME) }
    // The wireless attempt id we last auto-opened the projection for, so it opens once per attempt.
    var autoShownWireless by remember { mutableIntStateOf(0) }
    // Show the projection already in this frame for a new projecting attempt; the effect below then
    // stores it in [screen].
    val hasNewWirelessProjection = wirelessProjecting && autoShownWireless != wState.attempt
    // Example: attempt 3 is PROJECTING and autoShownWireless is 2, so this frame shows PROJECTION
    // while screen still holds the earlier value.
    val currentScreen =
        if (hasNewWirelessProjection) Screen.PROJECTION else screen
    // Opens the projection for a new projecting attempt, and returns Home once projection has ended
    // while its page is shown.
    LaunchedEffect(wState.phase, wState.attempt) {
        // Same test as hasNewWirelessProjection; both must match so the stored screen agrees with
        // the one already shown.
        if (wirelessProjecting && autoShownWireless != wState.attempt) {
            autoShownWireless = wState.attempt
            screen = Screen.PROJECTION
        } else if (screen == Screen.PROJECTION && !wirelessProjecting) {
            screen = Screen.HOME
        }
    }
    // On Home the handler is disabled, so back falls through to the system.
    val canBack = currentScreen != Screen.HOME
    BackHandler(canBack) {
        if (currentScreen == Screen.SETTINGS) {
            // Matches SettingsScreen's onBack, so leaving Settings by either route calls
            // onSettingsClosed.
            controller.onSettingsClosed()
            screen = Screen.HOME
        } else {
            // Projection keeps running; since autoShownWireless already equals the attempt, it is
            // not reopened automatically, only through onAutoShow.
            screen = Screen.HOME
        }
    }
    when (currentScreen) {
        Screen.HOME ->
            HomeScreen(
                wireless = wState,
                identity = result,
                actions =
                    WirelessActions(
                        onStart = flow::start,
                        onStop = controller::stop,
                        onAutoShow = { if (wirelessProjecting) screen = Screen.PROJECTION },
                        onOpenSettings = { screen = Screen.SETTINGS },
                        onOpenAppSettings = flow::openAppSettings,
                        onRequestBluetooth = flow::requestEnableBluetooth,
                        onResetTrustStore = controller::resetTrustStoreAndStart,
                    ),
                onOpenSettings = { screen = Screen.SETTINGS },
            )
        Screen.SETTINGS -> {
            val context = LocalContext.current
            val settings = remember(context) { AppSettings(context) }
            // Unkeyed and disposed when Settings leaves composition, so spec uses the fullScreen
            // value read on entering Settings.
            val spec = remember { DisplayArea.screenFor(context, settings.fullScreen) }
            val bluetoothMac = remember { DeviceInfo.systemBluetoothAddress() }
            SettingsScreen(
                settings = settings,
                spec = spec,
                bluetoothMac = bluetoothMac,
                onBack = {
                    controller.onSettingsClosed()
                    screen = Screen.HOME
                },
            )
        }
        Screen.PROJECTION ->
            ProjectionScreen(
                wireless = wState.projection,
                decoder = decoder,
                touchResets = touchResets,
                onInput = controller::sendInput,
            )
    }
}
