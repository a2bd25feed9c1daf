/*
 * A JUnit rule that launches MainActivity with the launcher's intent and closes every scenario a
 * test started, through start or track, once the test is over. Its companion holds helpers the UI
 * tests share: the application, a setup that makes a wireless start possible, and string lookup.
 */
package io.github.zalroza.openhc.ui

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import io.github.zalroza.openhc.MainActivity
import io.github.zalroza.openhc.OpenHcApp
import io.github.zalroza.openhc.SampleIdentity
import io.github.zalroza.openhc.settings.AppSettings
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/** Test side: starts the app as the launcher does, and closes what a test started when it ends. */
class AppLaunch : ExternalResource() {
    /**
     * Scenarios are kept in the order they were started and closed in that order.
     */
    private val started = ArrayList<ActivityScenario<*>>()

    /**
     * ACTION_MAIN with CATEGORY_LAUNCHER, aimed at MainActivity, so the activity sees the same
     * intent as a start from the launcher.
     */
    fun start(): ActivityScenario<MainActivity> = track(
        ActivityScenario.launch(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java),
        ),
    )

    /**
     * Any scenario a test launches itself should pass through here so it is closed after the test.
     */
    fun <A : Activity> track(scenario: ActivityScenario<A>): ActivityScenario<A> = scenario.also { started += it }

    override fun after() = started.forEach { it.close() }

    companion object {
        /**
         * Looked up on each use, so it is the application of the test that is running.
         */
        val app: OpenHcApp get() = ApplicationProvider.getApplicationContext()

        /** What a wireless start needs on this machine: the identity, the grants, an address, Bluetooth on. */
        fun readyForWireless() {
            // The sample identity, the Bluetooth, location, nearby-wifi, notification and
            // microphone grants, a manual Bluetooth address and an enabled adapter.
            SampleIdentity.install(app)
            shadowOf(app).grantPermissions(
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.NEARBY_WIFI_DEVICES,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO,
            )
            AppSettings(app).manualBluetoothAddress = "02:11:22:33:44:55"
            shadowOf((app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter).setEnabled(true)
        }

        /**
         * Formats the resource with args, the same way the UI does, so finding a node by text
         * matches what is on screen.
         */
        fun text(id: Int, vararg args: Any): String = app.getString(id, *args)
    }
}
