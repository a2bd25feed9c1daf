/*
 * Runs the app's own wireless controller under Robolectric with a shadow adapter that records each
 * RFCOMM server socket, so a test can play the phone connecting. setUp clears the recorded
 * sockets, installs the sample identity, turns the adapter on and sets a manual Bluetooth address.
 * The tests grant permissions, then start or broadcast and wait for the state. await idles the
 * main looper on each poll so that posted work and broadcasts run. The three tests cover a manual
 * attempt through the foreground service, a blocked start, and a dial triggered by Bluetooth that
 * stays within its cooldown.
 */
package io.github.zalroza.openhc.wireless

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothServerSocket
import android.content.Intent
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import io.github.zalroza.openhc.OpenHcApp
import io.github.zalroza.openhc.SampleIdentity
import io.github.zalroza.openhc.core.auth.LocalIdentity
import io.github.zalroza.openhc.core.auth.ServiceId
import io.github.zalroza.openhc.core.auth.TrustedPeer
import io.github.zalroza.openhc.core.common.identity.AuthServiceIdentity
import io.github.zalroza.openhc.settings.AppSettings
import io.github.zalroza.openhc.settings.WirelessPreferences
import io.github.zalroza.openhc.trust.FileTrustStore
import java.io.File
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowBluetoothServerSocket

/** The wireless job from the app's own controller, with Robolectric's Bluetooth in place of the car's. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WirelessControllerTest.ListeningAdapter::class])
class WirelessControllerTest {
    /** Keeps the RFCOMM server sockets the app opens, so a test can play the phone connecting. */
    @Implements(BluetoothAdapter::class)
    class ListeningAdapter : ShadowBluetoothAdapter() {
        /**
         * Returns the socket from Robolectric's shadow and also records it.
         */
        @Implementation
        public override fun listenUsingInsecureRfcommWithServiceRecord(name: String, uuid: UUID): BluetoothServerSocket =
            super.listenUsingInsecureRfcommWithServiceRecord(name, uuid).also { servers += it }

        companion object {
            /**
             * A companion value lives across tests, which is why setUp clears it.
             */
            val servers = CopyOnWriteArrayList<BluetoothServerSocket>()
        }
    }

    private val app = ApplicationProvider.getApplicationContext<OpenHcApp>()
    private val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
    private val phone = adapter.getRemoteDevice("AA:BB:CC:DD:EE:01")

    @Before
    fun setUp() {
        // Cleared here because the list outlives each test.
        ListeningAdapter.servers.clear()
        SampleIdentity.install(app)
        shadowOf(adapter).setEnabled(true)
        AppSettings(app).manualBluetoothAddress = "00:1A:7D:DA:71:13"
    }

    /**
     * Grants the Bluetooth, nearby-Wi-Fi, advertise and notification permissions; the
     * blocked-start test starts once before calling this.
     */
    private fun grant() = shadowOf(app).grantPermissions(
        WirelessPermissions.BLUETOOTH_CONNECT,
        WirelessPermissions.NEARBY_WIFI_DEVICES,
        WirelessPermissions.BLUETOOTH_ADVERTISE,
        WirelessPermissions.POST_NOTIFICATIONS,
    )

    private fun await(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!what()) {
            // The message includes the controller's state, so a timeout shows where the attempt
            // stopped.
            check(System.currentTimeMillis() < end) { "timed out: ${app.wireless.state.value}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Whatever was posted to the controller before this has run once the notice shows. */
    private fun settle() {
        // A random text guarantees the marker cannot equal an earlier notice. Once it shows,
        // everything posted to the controller before it has run.
        val marker = WirelessNotice.StartFailed(UUID.randomUUID().toString())
        app.wireless.reportBlocked(marker)
        await { app.wireless.state.value.notice == marker }
    }

    @Test
    fun startShowsTheCodesAndAPhoneMovesItOnUntilStop() {
        grant()
        val wireless = app.wireless
        wireless.start()
        await { wireless.state.value.phase == WirelessPhase.WAITING_FOR_SCAN }
        assertTrue(wireless.state.value.pinCode!!.matches(Regex("\\d{6}")))
        assertFalse(wireless.state.value.qrCode.isNullOrEmpty())
        // A manual attempt that is waiting for a scan blocks wired connections.
        assertTrue(wireless.blocksWired)

        // Robolectric only records started services, so the test builds the service from that
        // intent and delivers a start command to it.
        val started = shadowOf(app).nextStartedService
        assertEquals(WirelessService::class.java.name, started.component!!.className)
        val service = Robolectric.buildService(WirelessService::class.java, started).create().startCommand(0, 1).get()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        assertTrue(wireless.serviceInForeground)

        // Start opened exactly one listening socket; deviceConnected plays the phone connecting to
        // it.
        shadowOf(ListeningAdapter.servers.single()).deviceConnected(phone)
        await { wireless.state.value.step == WirelessStep.BLUETOOTH_HANDSHAKE }
        assertTrue(wireless.phoneOnWireless)

        wireless.stop()
        // Stop leaves the phase IDLE with no notice and the service out of the foreground, and the
        // service stopped itself.
        await { wireless.state.value.phase == WirelessPhase.IDLE && !wireless.serviceInForeground }
        assertNull(wireless.state.value.notice)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun wiredOnlyOrAMissingPermissionBlocksTheStart() {
        val wireless = app.wireless
        wireless.start()
        // Without the permissions, the start ends in PermissionsDenied, and BLUETOOTH_CONNECT is
        // among the missing ones.
        await { wireless.state.value.notice is WirelessNotice.PermissionsDenied }
        assertTrue(WirelessPermissions.BLUETOOTH_CONNECT in (wireless.state.value.notice as WirelessNotice.PermissionsDenied).missing)

        grant()
        WirelessPreferences(app).wiredOnly = true
        // With every permission granted, wired-only alone blocks the start: no service is started
        // and no socket is opened.
        wireless.start()
        await { wireless.state.value.notice == WirelessNotice.WiredOnly }
        assertNull(shadowOf(app).nextStartedService)
        assertTrue(ListeningAdapter.servers.isEmpty())
    }

    @Test
    fun aKnownPhonesBluetoothConnectDialsItOnceWithinTheCooldown() {
        grant()
        // The phone must be remembered and connecting on Bluetooth must be enabled for an ACL
        // connection to dial.
        WirelessPreferences(app).apply {
            connectOnBluetooth = true
            rememberPhone(phone.address)
        }
        // The phone paired with the car earlier.
        val service = ServiceId.of(AuthServiceIdentity("com.example.carservice", "sample.auth"))
        // A pairing is committed to the trust store under noBackupFilesDir/trust, so the phone
        // counts as paired.
        FileTrustStore.open(File(app.noBackupFilesDir, "trust"))
            .commitPairing(LocalIdentity(service, "car".toByteArray(), ByteArray(32)), TrustedPeer(service, "phone".toByteArray(), ByteArray(32)))
        shadowOf(phone).setName("Phone")
        shadowOf(phone).setBluetoothClass(
            BluetoothClass::class.java.getDeclaredConstructor(Int::class.java).apply { isAccessible = true }.newInstance(0x020C),
        )
        // The UI is shown, so the dial does not wait for it.
        Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val wireless = app.wireless
        val connected = Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, phone)

        // The ACL broadcast alone starts attempt 1, with no call to start.
        app.sendBroadcast(connected)
        await { wireless.state.value.step == WirelessStep.BLUETOOTH_HANDSHAKE }
        assertEquals(1, wireless.state.value.attempt)
        // The car dialled: nothing listens for a scan.
        assertTrue(ListeningAdapter.servers.isEmpty())

        wireless.stop()
        await { wireless.state.value.phase == WirelessPhase.IDLE }
        // Disconnect and connect again within the cooldown. settle makes sure the broadcast has
        // been handled before the count is checked, and the count must still be 1.
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, phone))
        app.sendBroadcast(connected)
        shadowOf(Looper.getMainLooper()).idle()
        settle()
        assertEquals(1, wireless.state.value.attempt)
    }
}
