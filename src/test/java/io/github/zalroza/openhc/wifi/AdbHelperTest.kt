/*
 * Checks the text protocol of the app_process helpers. parse picks the helper's own tagged line
 * out of noisy shell output and maps its state to an AdbSwitchResult. line builds the shell
 * command with the APK path quoted.
 */
package io.github.zalroza.openhc.wifi

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class AdbHelperTest {
    @Test
    fun parseReadsEachStateLine() {
        // The output is wrapped in linker noise and surrounding spaces, so parse has to find the
        // tagged line and trim it. An unknown state such as SOMETHING maps to FAILED.
        val helper = ScanSwitchCommand.helper
        mapOf(
            "DONE" to AdbSwitchResult.DONE,
            "READY" to AdbSwitchResult.READY,
            "ALREADY_ON" to AdbSwitchResult.ALREADY_ON,
            "DENIED" to AdbSwitchResult.DENIED,
            "UNSUPPORTED" to AdbSwitchResult.UNSUPPORTED,
            "FAILED" to AdbSwitchResult.FAILED,
            "SOMETHING" to AdbSwitchResult.FAILED,
        ).forEach { (state, result) ->
            assertEquals(state, result, helper.parse("WARNING: linker noise\n  OPENHC_SCAN_SWITCH|$state|-  \n"))
        }
        // Another helper's line, or none at all, is a failure.
        assertEquals(AdbSwitchResult.FAILED, helper.parse("OPENHC_HOTSPOT_SWITCH|DONE|-"))
        assertEquals(AdbSwitchResult.FAILED, helper.parse(""))
    }

    @Test
    fun lineQuotesTheApkAndRefusesUnknownCommands() {
        // The single quote in the path becomes '\'' (close, escaped quote, reopen), so the shell
        // still sees one argument.
        assertEquals(
            "CLASSPATH='/data/app/it'\\''s/base.apk' app_process /system/bin " +
                "io.github.zalroza.openhc.wifi.HotspotSwitchMain stop",
            HotspotSwitchCommand.helper.line("/data/app/it's/base.apk", "stop"),
        )
        // Only the helper's known commands are accepted; for the hotspot helper, "pause" is not
        // one of them.
        assertThrows(IllegalArgumentException::class.java) { HotspotSwitchCommand.helper.line("/a.apk", "pause") }
    }
}
