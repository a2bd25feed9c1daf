/*
 * Calls each helper's main in this JVM with System.out captured. A SecurityManager turns
 * System.exit into an exception, so the single printed line can be compared. Under Robolectric the
 * uid is the app's unless ShadowProcess.setUid changes it. After each run, the deadline threads
 * the helpers leave behind are interrupted.
 */
package io.github.zalroza.openhc.wifi

import android.app.Application
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.security.Permission
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowProcess

/** The two helpers that `app_process` runs: one result line, whatever happens. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SwitchMainTest {
    /**
     * Thrown from checkExit, so an exit unwinds back into run instead of stopping the JVM.
     */
    private class Exited : SecurityException()

    /** Runs a helper's main, catching its System.exit, and returns what it printed. */
    @Suppress("DEPRECATION")
    private fun run(main: (Array<String>) -> Unit, vararg args: String): String {
        val out = ByteArrayOutputStream()
        val saved = System.out
        System.setOut(PrintStream(out, true))
        System.setSecurityManager(object : SecurityManager() {
            // Every other permission check passes, so only exit is intercepted.
            override fun checkPermission(perm: Permission) = Unit
            override fun checkExit(status: Int) = throw Exited()
        })
        try {
            main(arrayOf(*args))
        } catch (_: Exited) {
        } finally {
            // Restored in finally, so later tests get the real stdout and no security manager,
            // even if main throws.
            System.setSecurityManager(null)
            System.setOut(saved)
            // The helper's deadline thread would end the test JVM later.
            Thread.getAllStackTraces().keys.filter { it.name.endsWith("switch-deadline") }.forEach { it.interrupt() }
        }
        /**
         * Trimmed so the trailing newline does not affect the comparison.
         */
        return out.toString().trim()
    }

    @Test
    fun appUidIsDenied() {
        // With the app's default uid, both helpers answer DENIED.
        assertEquals("OPENHC_HOTSPOT_SWITCH|DENIED|-", run(HotspotSwitchMain::main, "start"))
        assertEquals("OPENHC_SCAN_SWITCH|DENIED|-", run(ScanSwitchMain::main, "pause"))
    }

    @Test
    fun badArgumentFailsAsShell() {
        // Uid 2000 is the shell's. With the uid check passed, the arguments decide the outcome: an
        // unknown command, no argument or two arguments each give FAILED.
        ShadowProcess.setUid(2000)
        assertEquals("OPENHC_HOTSPOT_SWITCH|FAILED|-", run(HotspotSwitchMain::main, "pause"))
        assertEquals("OPENHC_SCAN_SWITCH|FAILED|-", run(ScanSwitchMain::main))
        assertEquals("OPENHC_SCAN_SWITCH|FAILED|-", run(ScanSwitchMain::main, "check", "pause"))
    }
}
