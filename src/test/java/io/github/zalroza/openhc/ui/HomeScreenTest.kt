/*
 * Compose UI tests of the home screen launched as from the launcher: Start is off without the
 * identity; a wired start asks for notifications, then the microphone, then VPN consent; a
 * wireless start reaches the wireless controller. A missing Bluetooth address can be filled in
 * through settings. AppLaunch closes the activities afterwards, and tests that start a controller
 * stop it and wait for it to go idle before ending.
 */
package io.github.zalroza.openhc.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Looper
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import io.github.zalroza.openhc.MainActivity
import io.github.zalroza.openhc.OpenHcApp
import io.github.zalroza.openhc.R
import io.github.zalroza.openhc.SampleIdentity
import io.github.zalroza.openhc.connection.Phase
import io.github.zalroza.openhc.platform.usb.HuaweiPhone
import io.github.zalroza.openhc.settings.AppSettings
import io.github.zalroza.openhc.ui.AppLaunch.Companion.app
import io.github.zalroza.openhc.ui.AppLaunch.Companion.text
import io.github.zalroza.openhc.wireless.WirelessPhase
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @get:Rule
    val launch = AppLaunch()

    @Test
    fun withoutTheIdentityTheNoticeShowsAndStartIsOff() {
        launch.start()
        compose.onNodeWithText(text(R.string.home_identity_title)).assertExists()
        compose.onNodeWithText(text(R.string.home_connect_start)).assertIsNotEnabled()
    }

    @Test
    fun launcherStartShowsHomeWithStartEnabledWhenTheIdentityIsThere() {
        SampleIdentity.install(app)
        val scenario = launch.start()
        assertEquals(Lifecycle.State.RESUMED, scenario.state)
        scenario.onActivity { assertTrue(it.application is OpenHcApp) }
        // The version text is formatted with "0.3.0", so this fails when the version changes.
        compose.onNodeWithText(text(R.string.home_version, "0.3.0")).assertExists()
        compose.onNodeWithText(text(R.string.home_identity_title)).assertDoesNotExist()
        compose.onNodeWithText(text(R.string.home_connect_start)).assertIsEnabled()
    }

    @Test
    fun wiredStartAsksNotificationsThenMicThenVpnAndStartsTheController() {
        // Without VPN consent a phone that is plugged in at launch waits for the button.
        SampleIdentity.install(app)
        val consent = Intent("vpn-consent")
        // A non-null prepare result means VPN consent still has to be asked for, using this
        // intent.
        ShadowVpnService.setPrepareResult(consent)
        // The phone is present with permission before launch, so the plugged label shows on the
        // button.
        plugPhone()
        val scenario = launch.start()
        compose.onNodeWithText(text(R.string.home_connect_plugged)).performScrollTo().performClick()
        scenario.onActivity { activity ->
            answer(activity, Manifest.permission.POST_NOTIFICATIONS)
            answer(activity, Manifest.permission.RECORD_AUDIO)
            // Still idle: the controller does not start before VPN consent.
            assertEquals(Phase.IDLE, app.connection.state.value.phase)
            val asked = shadowOf(activity).nextStartedActivityForResult
            assertEquals(consent, asked.intent)
            // Cleared before the result comes back, so the next prepare call finds consent given.
            ShadowVpnService.setPrepareResult(null)
            shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null)
        }
        // The first attempt starting shows the consent result reached the controller.
        compose.waitUntil(5_000) { app.connection.state.value.attempt == 1 }
        // Only one wired session may run in the process: this one ends before the next test starts.
        app.connection.stop()
        // Up to 200 rounds, each running the controller's handler and moving the main clock 100
        // ms, so at most 20 simulated seconds; return ends the test as soon as the controller is
        // idle.
        repeat(200) {
            if (app.connection.state.value.phase == Phase.IDLE) return
            shadowOf(app.connection.handler.looper).idle()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        // Reached only if idle never came within the rounds.
        assertEquals(Phase.IDLE, app.connection.state.value.phase)
    }

    @Test
    fun wirelessStartReachesTheWirelessController() {
        AppLaunch.readyForWireless()
        launch.start()
        compose.onNodeWithText(text(R.string.home_connect_start)).performScrollTo().performClick()
        compose.waitUntil(5_000) { app.wireless.state.value.attempt == 1 }
    }

    @Test
    @OptIn(ExperimentalTestApi::class)
    @Config(qualifiers = "w1280dp-h720dp-land-mdpi") // a car's screen, wide enough for the QR code and PIN
    fun aMissingBluetoothAddressIsFilledInSettingsAndStartIsOfferedAgain() {
        AppLaunch.readyForWireless()
        // With the address removed, Start shows the Bluetooth address notice instead of starting.
        AppSettings(app).manualBluetoothAddress = null
        launch.start()
        compose.onNodeWithText(text(R.string.home_connect_start)).performScrollTo().performClick()
        compose.waitUntilAtLeastOneExists(hasText(text(R.string.wireless_notice_bt_address)), 5_000)

        compose.onNodeWithText(text(R.string.wireless_action_fill_bt)).performScrollTo().performClick()
        compose.onNodeWithText(text(R.string.settings_group_connection)).performClick() // the rail's category
        compose.onNodeWithText(text(R.string.settings_bt_manual_label)).performScrollTo().performTextInput("00:1a:7d:da:71:13")
        compose.onNodeWithText(text(R.string.action_save)).performScrollTo().performClick()
        // Typed in lower case, saved in upper case.
        assertEquals("00:1A:7D:DA:71:13", AppSettings(app).manualBluetoothAddress)
        compose.onNodeWithText(text(R.string.action_back)).performClick()

        compose.onNodeWithText(text(R.string.home_connect_start)).performScrollTo().performClick()
        compose.waitUntil(5_000) { app.wireless.state.value.phase == WirelessPhase.WAITING_FOR_SCAN }
        // The PIN shown is the one in the wireless state, found by its content description.
        compose.waitUntilAtLeastOneExists(hasContentDescription(text(R.string.home_pin_description, app.wireless.state.value.pinCode!!)), 5_000)
        app.wireless.stop()
        // Waiting for idle stops the wireless session before the next test.
        compose.waitUntil(5_000) { app.wireless.state.value.phase == WirelessPhase.IDLE }
    }

    /** The last permission asked is [permission]; it is granted and the answer handed back. */
    private fun answer(activity: MainActivity, permission: String) {
        val request = shadowOf(activity).lastRequestedPermission
        // Exactly one permission was asked for, and it is this one.
        assertEquals(listOf(permission), request.requestedPermissions.toList())
        shadowOf(app).grantPermissions(permission)
        // As the system hands the answer back, which also ends the activity's pending request.
        val answer = Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, arrayOf(permission))
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // Calls the activity's own result dispatch by reflection with the request code and the
        // granted answer.
        ReflectionHelpers.callInstanceMethod<Unit>(
            activity, "dispatchRequestPermissionsResult",
            ClassParameter.from(Int::class.java, request.requestCode), ClassParameter.from(Intent::class.java, answer),
        )
    }

    private fun plugPhone() {
        // The first normal product id, no configurations, and a serial reader that returns
        // "serial".
        val phone = UsbDevice.Builder(
            "/dev/bus/usb/001/002", HuaweiPhone.VENDOR_HUAWEI, HuaweiPhone.NORMAL_PRODUCT_IDS.first(), 0, 0, 0,
            "HUAWEI", "phone", "1.0", arrayOf<UsbConfiguration>(), "serial", false, false, false, false, false,
        ).build(object : IUsbSerialReader.Stub() {
            override fun getSerial(packageName: String) = "serial"
        })
        val manager = app.getSystemService(Context.USB_SERVICE) as UsbManager
        // Added with permission already granted.
        shadowOf(manager).addOrUpdateUsbDevice(phone, true)
    }
}
