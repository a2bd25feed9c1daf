/*
 * Brings together every way a wired projection can begin and sends each one down a single
 * StartKind path: a button tap, a boot launch, the system launching the app on USB attach, or a
 * cable plugged in while the UI is visible. requestStart first checks whether the wireless side
 * holds the phone, then stores the kind in pendingStart. askNextPermission asks for the
 * notification and mic permissions at most once each, and each result callback re-enters it.
 * continueStart then obtains VPN consent, and dispatch makes wireless yield before calling the
 * controller. pendingStart carries the request across the system dialogs, and clearing it ends the
 * chain.
 */
package io.github.zalroza.openhc

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import io.github.zalroza.openhc.audio.MicPermission
import io.github.zalroza.openhc.connection.CarHome
import io.github.zalroza.openhc.connection.ConnectionController
import io.github.zalroza.openhc.connection.DeviceInfo
import io.github.zalroza.openhc.connection.DisplayArea
import io.github.zalroza.openhc.connection.Notice
import io.github.zalroza.openhc.connection.Phase
import io.github.zalroza.openhc.input.MediaKeys
import io.github.zalroza.openhc.platform.log.Log
import io.github.zalroza.openhc.platform.net.VpnConsent
import io.github.zalroza.openhc.platform.usb.PhoneUsbMode
import io.github.zalroza.openhc.platform.usb.UsbDescriber
import io.github.zalroza.openhc.settings.AppSettings
import io.github.zalroza.openhc.settings.AudioPreferences
import io.github.zalroza.openhc.settings.PendingSetting
import io.github.zalroza.openhc.settings.ReconnectReminder
import io.github.zalroza.openhc.startup.BootStart
import io.github.zalroza.openhc.ui.HomeActions
import io.github.zalroza.openhc.ui.HomeScreen
import io.github.zalroza.openhc.ui.OpenHcTheme
import io.github.zalroza.openhc.ui.Palette
import io.github.zalroza.openhc.ui.ProjectionScreen
import io.github.zalroza.openhc.ui.ReconnectReminderDialog
import io.github.zalroza.openhc.ui.SettingsScreen
import io.github.zalroza.openhc.ui.WirelessActions
import io.github.zalroza.openhc.ui.pendingSettingsSnapshot
import io.github.zalroza.openhc.wireless.WirelessController
import io.github.zalroza.openhc.wireless.WirelessPhase
import io.github.zalroza.openhc.wireless.WirelessStartFlow

class MainActivity : ComponentActivity() {

    /**
     * START and BOOT end in controller.start(), while USB_ATTACHED and PLUGGED end in
     * onUsbAttached(). PLUGGED is the only kind checked against phoneOnWireless instead of
     * blocksWired, and the only one that passes true to yieldToWired.
     */
    private enum class StartKind { START, USB_ATTACHED, BOOT, PLUGGED }

    /** VPN 授权是系统确认框，跳走回来以后接着做同意之前中断的事。 */
    private var pendingStart: StartKind? = null

    /** 无线连接的启动流程。 */
    internal val wirelessStart =
        WirelessStartFlow(this) { wireless }

    /**
     * Assigned in onCreate before handleLaunch, which reaches askNextPermission and
     * handleUsbAttach, both of which read it.
     */
    private lateinit var settings: AppSettings

    /**
     * The result is ignored: granted or denied, the chain moves on to the mic step.
     */
    private val notificationPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { askNextPermission() }

    private val micPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (!granted) {
                // A denial only logs and toasts. askNextPermission still runs, and because
                // micPermissionAsked is already set the mic step is skipped, so the start goes
                // ahead.
                Log.i(TAG, "用户没有给录音权限：这次不声明车机麦克风")
                Toast.makeText(
                    this,
                    R.string.mic_permission_denied,
                    Toast.LENGTH_LONG
                ).show()
            }
            askNextPermission()
        }

    private val vpnConsent =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val pending = pendingStart ?: return@registerForActivityResult
            pendingStart = null
            // The dialog result and a fresh isGranted check must both pass. A cancelled dialog
            // drops the request and reports VpnConsentRequired.
            if (result.resultCode == RESULT_OK && VpnConsent.isGranted(this)) {
                dispatch(pending)
            } else {
                Log.i(TAG, "用户没有同意 VPN 授权")
                controller.reportBlocked(Notice.VpnConsentRequired)
            }
        }

    /**
     * 插线有两条入口：系统因插线拉起本应用的 intent；再就是界面开着时监听的插线广播。
     */
    private val usbAttached = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Broadcasts without a device are ignored.
            val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE) ?: return
            // A quick local filter runs before asking the controller.
            if (UsbDescriber.phoneMode(device) == PhoneUsbMode.NOT_A_PHONE) return
            // checkPlug decides whether this is a real plug-in. A device reappearing
            // mid-connection, or too soon after an unplug, is treated as a mode switch and starts
            // nothing.
            controller.checkPlug { isPhone ->
                if (isPhone) {
                    Log.i(TAG, "界面开着时插上了手机（${UsbDescriber.summary(device)}）")
                    requestStart(StartKind.PLUGGED)
                } else {
                    Log.i(
                        TAG,
                        "设备接入（${UsbDescriber.summary(device)}）："
                            + "在连接中或手机没拔够时间，多半是切换模式，不算插线"
                    )
                }
            }
        }
    }

    /**
     * Read through the application on each access, so the controller outlives this activity.
     */
    internal val controller: ConnectionController
        get() = (application as OpenHcApp).connection

    internal val wireless: WirelessController
        get() = (application as OpenHcApp).wireless

    /**
     * 界面回到前台时接上车机桌面，并量出导航条高度交给 DisplayArea。
     */
    override fun onResume() {
        super.onResume()
        CarHome.attach(this)
        // Posting waits until the decor view is laid out. Before that, getRootWindowInsets can be
        // null and the block just returns.
        window.decorView.post {
            // 只记下大于 0 的高度。
            val root = ViewCompat.getRootWindowInsets(window.decorView) ?: return@post
            val nav = root.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.navigationBars())
            // The IgnoringVisibility variant reports the bar height even while the bar is hidden.
            // A zero value is skipped so it cannot overwrite an earlier measurement.
            if (nav.bottom > 0) DisplayArea.measuredNavigationBarHeight = nav.bottom
        }
    }

    override fun onPause() {
        CarHome.detach(this)
        super.onPause()
    }

    /**
     * 窗口收到的按键先交给 MediaKeys，它不处理的再走默认处理。
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Key down and key up go through the same check. A true result consumes the event before
        // default handling.
        if (MediaKeys.onWindowKey(event)) return true
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (MediaKeys.onWindowKey(event)) return true
        return super.onKeyUp(keyCode, event)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        settings = AppSettings(this)
        Palette.dark = settings.darkTheme
        val identity = IdentityLoader.load(this)
        // The first and fourth actions go through requestStart(START), so they get the wireless
        // check, permissions and VPN consent. The others call the controller directly.
        val actions = HomeActions(
            { requestStart(StartKind.START) },
            { controller.stop() },
            { controller.retryNow() },
            { requestStart(StartKind.START) },
            { controller.resetTrustStoreAndStart() },
            { controller.phonePlugged() }
        )
        setContent {
            OpenHcTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = Palette.background
                ) {
                    AppRoot(
                        controller,
                        settings,
                        identity,
                        actions,
                        wireless,
                        wirelessStart
                    )
                }
            }
        }
        // Only runs on a fresh creation. After recreation the same launch intent would otherwise
        // be handled a second time.
        if (savedInstanceState == null) handleLaunch(intent)
    }

    override fun onStart() {
        super.onStart()
        // Registered here and unregistered in onStop, so plug broadcasts are only heard while the
        // activity is started.
        ContextCompat.registerReceiver(
            this,
            usbAttached,
            IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        // 界面重开时，如果手机早就插上了就连上。
        controller.startIfPlugged {
            // Only starts when VPN consent already exists, so reopening the UI never pops the
            // consent dialog by itself.
            if (VpnConsent.isGranted(this)) requestStart(StartKind.PLUGGED)
        }
        // 回到前台时告诉无线控制器。
        wireless.onAppForeground()
    }

    override fun onStop() {
        unregisterReceiver(usbAttached)
        super.onStop()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent() in sync with the newest launch intent.
        setIntent(intent)
        handleLaunch(intent)
    }

    private fun handleLaunch(intent: Intent?) {
        // Boot launches return here either way. When waitForCable is false, no wired start is
        // requested.
        if (BootStart.isBootLaunch(intent)) {
            if (BootStart.waitForCable(this)) {
                Log.i(TAG, "开机自动打开：开始等插线")
                requestStart(StartKind.BOOT)
            } else {
                Log.i(TAG, "开机自动打开：不等插线（插线时由系统拉起本应用再开始有线），无线自动连手机")
            }
            return
        }
        // This action only brings the UI forward and starts nothing.
        if (intent?.action == "io.github.zalroza.openhc.action.SHOW_PROJECTION") {
            // 只把界面带到前台，这里什么都不用做。
            Log.i(TAG, "开机静默连接：手机连上了，界面带到前台")
            return
        }
        handleUsbAttach(intent)
    }

    private fun handleUsbAttach(intent: Intent?) {
        if (intent == null || intent.action != UsbManager.ACTION_USB_DEVICE_ATTACHED) return
        // 从最近任务再启的 Activity 会被重新投递这个 intent，插线事件早处理过了。
        if (intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY != 0) return
        // Set only for a genuine attach launch, after the action and history checks above.
        settings.usbAttachAccepted = true
        Log.i(TAG, "插线拉起")
        // 插的是手机按 PLUGGED 开始，否则按 USB_ATTACHED 开始。
        controller.checkPlug { isPhone ->
            if (isPhone) requestStart(StartKind.PLUGGED) else requestStart(StartKind.USB_ATTACHED)
        }
    }

    /**
     * 无线那边占着时不开始有线；否则记下这次开始，依次问权限。
     * 手动点"开始"被挡住时才提示。
     */
    private fun requestStart(kind: StartKind) {
        // A PLUGGED request is dropped silently if the phone is on wireless. Other kinds check
        // blocksWired instead, and only START shows a notice because it comes from a tap.
        if (kind == StartKind.PLUGGED) {
            if (wireless.phoneOnWireless) {
                Log.i(TAG, "手机已经连着无线，插线不开始有线")
                return   // 静默，不提示
            }
        } else if (wireless.blocksWired) {
            Log.i(TAG, "无线连接正在进行，不开始有线连接（$kind）")
            if (kind == StartKind.START) {
                controller.reportBlocked(
                    Notice.StartFailed(getString(R.string.wireless_notice_wireless_active))
                )
            }
            return
        }
        // Overwrites any earlier pending kind, so the latest request wins.
        pendingStart = kind
        askNextPermission()
    }

    /** 依次问通知、麦克风权限，问完再继续开始。 */
    private fun askNextPermission() {
        // A permission callback that arrives with nothing pending stops here.
        if (pendingStart == null) return
        // POST_NOTIFICATIONS is a runtime permission only from API 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // 通知权限和麦克风权限各只问一次，通知先问。
            if (
                !settings.notificationPermissionAsked &&
                ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // The flag is set before launching so the callback's re-entry skips this step
                // instead of asking again.
                settings.notificationPermissionAsked = true
                notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                return
            }
        }
        val audioPrefs = AudioPreferences(this)
        // The mic is requested only when enabled in audio preferences, never asked before, and not
        // already granted.
        if (audioPrefs.micEnabled &&
            !audioPrefs.micPermissionAsked &&
            !MicPermission.granted(this)
        ) {
            audioPrefs.micPermissionAsked = true
            micPermission.launch(Manifest.permission.RECORD_AUDIO)
            return
        }
        continueStart()
    }

    private fun continueStart() {
        val pending = pendingStart ?: return
        // Granted and Unavailable clear pendingStart. NeedsUserConsent keeps it for the vpnConsent
        // callback to resume.
        when (val status = VpnConsent.check(this)) {
            VpnConsent.Status.Granted -> {
                pendingStart = null
                dispatch(pending)
            }
            is VpnConsent.Status.NeedsUserConsent -> try {
                vpnConsent.launch(status.intent)
            } catch (_: ActivityNotFoundException) {
                pendingStart = null
                controller.reportBlocked(Notice.VpnUnavailable(getString(R.string.vpn_dialog_missing)))
            }
            is VpnConsent.Status.Unavailable -> {
                pendingStart = null
                controller.reportBlocked(Notice.VpnUnavailable(status.reason))
            }
        }
    }

    private fun dispatch(kind: StartKind) {
        // 有线开始前先让无线让出。
        wireless.yieldToWired(kind == StartKind.PLUGGED)
        when (kind) {
            StartKind.START -> controller.start()
            StartKind.BOOT -> controller.start()
            StartKind.USB_ATTACHED -> controller.onUsbAttached()
            StartKind.PLUGGED -> controller.onUsbAttached()
        }
    }

    private companion object {
        /**
         * Tag used for every log line in this activity.
         */
        const val TAG = "OpenHC-App"
    }
}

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
    var settingsSnapshot by remember { mutableStateOf<Map<PendingSetting, String>?>(null) }
    var pendingReminders by remember { mutableStateOf<List<PendingSetting>>(emptyList()) }
    var reminderNeedsRestart by remember { mutableStateOf(false) }

    fun openSettings() {
        // The snapshot is taken before settings opens, so it holds the values from before any
        // edits.
        settingsSnapshot = pendingSettingsSnapshot(context, settings)
        screen = Screen.SETTINGS
    }

    fun closeSettings() {
        // Clearing the snapshot before comparing means a second close finds null and does not
        // recompute or replace the reminders.
        val snapshot = settingsSnapshot
        settingsSnapshot = null
        if (snapshot != null) {
            pendingReminders = ReconnectReminder.changed(
                snapshot,
                pendingSettingsSnapshot(context, settings),
                wiredActive = ReconnectReminder.wiredUsesOldSettings(state.phase),
                wirelessActive = ReconnectReminder.wirelessUsesOldSettings(wState.phase),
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
                    onStart = flow::start,
                    onStop = wirelessController::stop,
                    onShowProjection = {
                        if (wProjecting) {
                            // Does nothing unless wireless is projecting, so projection never
                            // opens on an idle controller.
                            projectionWireless = true
                            screen = Screen.PROJECTION
                        }
                    },
                    onOpenSettings = ::openSettings,
                    onOpenAppSettings = flow::openAppSettings,
                    onEnableBluetooth = flow::requestEnableBluetooth,
                    onResetTrustStore = wirelessController::resetTrustStoreAndStart,
                ),
                onShowProjection = {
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
