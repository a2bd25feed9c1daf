/*
 * Checks the switch for starting at boot: it enables or disables the manifest's boot receiver, so
 * the receiver resolves for BOOT_COMPLETED only while the switch is on. The test checks that a
 * boot broadcast then launches MainActivity marked as a boot launch, and that the boot is recorded
 * as PENDING. It also checks that, after time passes with the UI never coming to the front, one
 * more launch comes and the outcome becomes BLOCKED_NO_OVERLAY.
 */
package io.github.zalroza.openhc.startup

import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import io.github.zalroza.openhc.MainActivity
import io.github.zalroza.openhc.OpenHcApp
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BootStartTest {
    private val app: OpenHcApp = ApplicationProvider.getApplicationContext()

    /**
     * Asks the package manager which of the app's own receivers would get BOOT_COMPLETED; a
     * disabled component does not appear.
     */
    private fun bootReceivers() =
        app.packageManager.queryBroadcastReceivers(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName), 0)
            .map { it.activityInfo.name }

    private fun boot() {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // The receiver runs only once the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun bootBroadcastOpensTheUiOnlyWhenSwitchedOnAndRecordsTheBoot() {
        // The system delivers BOOT_COMPLETED only to receivers that resolve; the manifest's is off.
        assertFalse(BootStart.isEnabled(app))
        assertEquals(emptyList<String>(), bootReceivers())

        BootStart.setEnabled(app, true)
        assertTrue(BootStart.isEnabled(app))
        assertEquals(listOf(BootStartReceiver::class.java.name), bootReceivers())
        boot()
        // nextStartedActivity takes the launch off the list, so the later call sees only the
        // repeat launch.
        val launch = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        assertTrue(BootStart.isBootLaunch(launch))
        assertEquals(BootOutcome.PENDING, BootStart.lastRecord(app)!!.outcome)

        // The UI never comes to the front: one more launch, then the outcome is recorded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))
        assertTrue(BootStart.isBootLaunch(shadowOf(app).nextStartedActivity))
        assertEquals(BootOutcome.BLOCKED_NO_OVERLAY, BootStart.lastRecord(app)!!.outcome)

        BootStart.setEnabled(app, false)
        assertFalse(BootStart.isEnabled(app))
        assertEquals(emptyList<String>(), bootReceivers())
    }
}
