/*
 * Drives the settings screen through Compose under Robolectric, with the activity started by
 * AppLaunch. Each change is checked by reading the setting back from the class that acts on it,
 * not from the screen. The first test goes through each section in a single activity: frame rate,
 * wired-only, the boot switch, audio, media keys and the diagnostics export. The second test
 * starts a wireless attempt first, so that leaving settings after a frame-rate change shows the
 * reconnect reminder.
 */
package io.github.zalroza.openhc.ui

import android.content.ComponentName
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import io.github.zalroza.openhc.R
import io.github.zalroza.openhc.connection.DisplayArea
import io.github.zalroza.openhc.connection.DisplayPlan
import io.github.zalroza.openhc.connection.ResolutionChoice
import io.github.zalroza.openhc.settings.AppSettings
import io.github.zalroza.openhc.settings.AudioPreferences
import io.github.zalroza.openhc.settings.MediaKeyPreferences
import io.github.zalroza.openhc.startup.BootStartReceiver
import io.github.zalroza.openhc.ui.AppLaunch.Companion.app
import io.github.zalroza.openhc.ui.AppLaunch.Companion.text
import io.github.zalroza.openhc.wireless.WirelessNotice
import io.github.zalroza.openhc.wireless.WirelessPhase
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    /**
     * The empty compose rule brings no activity of its own, so both tests call launch.start()
     * before they query any node.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @get:Rule
    val launch = AppLaunch()

    @Test
    fun eachSectionChangesTheSettingThatItsCodeReads() {
        launch.start()
        compose.onNodeWithText(text(R.string.action_settings)).performClick()

        // Picture: the frame rate goes into the display plan of the next connection.
        click(text(R.string.settings_fps_fixed, 30))
        // A fresh AppSettings reads what the screen stored. The frame rate is checked through
        // DisplayPlan.resolve with automatic resolution, the same path that builds the next
        // connection's plan.
        val settings = AppSettings(app)
        assertEquals(30, DisplayPlan.resolve(DisplayArea.screenFor(app, settings.fullScreen), ResolutionChoice.Auto, settings.fps).fps)

        // Connection: wired only, which the wireless controller then keeps to.
        click(text(R.string.settings_wireless_wired_only))
        // The controller starts only after the switch is set, so the WiredOnly notice shows that
        // the preference is read at start. waitUntil polls for up to 5 seconds because the notice
        // comes later.
        app.wireless.start()
        compose.waitUntil(5_000) { app.wireless.state.value.notice == WirelessNotice.WiredOnly }

        // Startup: the boot switch enables the boot receiver.
        click(text(R.string.settings_boot))
        assertEquals(
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            app.packageManager.getComponentEnabledSetting(ComponentName(app, BootStartReceiver::class.java)),
        )

        // Audio and keys.
        click(text(R.string.settings_audio_enabled))
        // One click is expected to turn each switch off, so both switches start out enabled.
        assertFalse(AudioPreferences(app).enabled)
        click(text(R.string.settings_media_keys_enabled))
        assertFalse(MediaKeyPreferences(app).enabled)

        // Diagnostics: the export is written and where shows under its button. Without a media
        // provider the resolver hands out <uri>/1 for the first insert.
        val report = ByteArrayOutputStream()
        // The stream is registered for the exact URI the first insert receives, so the exported
        // bytes collect in report.
        shadowOf(app.contentResolver).registerOutputStream(Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/1"), report)
        click(text(R.string.settings_diag_export_button))
        compose.waitUntil(5_000) {
            // The saved label is formatted with an empty argument and matched as a substring, so
            // it matches whatever location follows it on screen.
            compose.onAllNodesWithText(text(R.string.settings_diag_saved, ""), substring = true).fetchSemanticsNodes().isNotEmpty()
        }
        // Only the fixed heading at the start of the report is compared.
        assertTrue(report.toString("UTF-8").startsWith("OpenHC 诊断日志"))
    }

    @Test
    fun backClosesSettingsAndAChangeThatNeedsAReconnectShowsTheReminder() {
        // A wireless connection under way keeps the settings it started with.
        AppLaunch.readyForWireless()
        // The scenario is kept so that the back press can go through the activity.
        val scenario = launch.start()
        app.wireless.start()
        // The wait ensures the attempt has left IDLE before the frame rate changes, so the change
        // counts as one that needs a reconnect.
        compose.waitUntil(5_000) { app.wireless.state.value.phase != WirelessPhase.IDLE }

        compose.onNodeWithText(text(R.string.action_settings)).performClick()
        click(text(R.string.settings_fps_fixed, 30))
        // Back goes through the activity's dispatcher, the way a system back would, rather than
        // through a button on the screen.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

        compose.onNodeWithText(text(R.string.reconnect_reminder_title)).assertExists()
        compose.onNodeWithText(text(R.string.reconnect_reminder_ok)).performClick()
        // After OK the reminder is gone, and settings is closed as well: the back action no longer
        // shows, but the settings action does.
        compose.onNodeWithText(text(R.string.reconnect_reminder_title)).assertDoesNotExist()
        compose.onNodeWithText(text(R.string.action_back)).assertDoesNotExist()
        compose.onNodeWithText(text(R.string.action_settings)).assertExists()
    }

    /**
     * Scrolls first, so items below the visible part of the list can still be tapped.
     */
    private fun click(label: String) {
        compose.onNodeWithText(label).performScrollTo().performClick()
    }
}
