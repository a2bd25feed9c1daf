/*
 * Drives WiredSession through Robolectric with fake USB devices and records what it does: each
 * state change the session reports goes into a thread-safe queue that await drains, and control
 * transfers land in a shared list. The four shadows stand in for the kernel parts Robolectric
 * lacks: control transfers are recorded, the TUN opens onto a temp file, descriptor closes do
 * nothing and the wake-up pipe is inert. A test plugs devices in or out by changing the shadow
 * UsbManager and then broadcasting attach or detach. The main looper must be idled so receivers
 * and service binding run. Every test must end with the session stopped and Ended taken, which
 * stopSession enforces.
 */
package io.github.zalroza.openhc.platform.usb

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.system.Os
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import io.github.zalroza.openhc.platform.net.WiredVpnService
import java.io.File
import java.io.FileDescriptor
import java.net.Inet4Address
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowParcelFileDescriptor
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.shadows.ShadowVpnService

/**
 * These shadows replace UsbDeviceConnection, VpnService.Builder, Os and ParcelFileDescriptor for
 * every test in the class.
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    application = Application::class,
    shadows = [WiredSessionTest.RecordingConnection::class, WiredSessionTest.TunBuilder::class, WiredSessionTest.PipeOs::class, WiredSessionTest.TunFile::class],
)
class WiredSessionTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val usb = shadowOf(app.getSystemService(Context.USB_SERVICE) as UsbManager)
    private val states = LinkedBlockingQueue<WiredState>()
    /**
     * Byte i is i*7 cut to a byte; for example byte 40 is 280, stored as 24, so a payload copied
     * with the wrong length or offset fails assertArrayEquals.
     */
    private val carInfo = ByteArray(64) { (it * 7).toByte() }

    // As ConnectionController builds it: carInfo, the car's address, the permission grace, the VPN name.
    private val session = WiredSession(
        app,
        WiredSessionConfig(
            carInfo = carInfo,
            carAddress = InetAddress.getByAddress(byteArrayOf(192.toByte(), 168.toByte(), 66, 150.toByte())) as Inet4Address,
            timeouts = WiredTimeouts(permissionGraceMs = 0L),
            vpnSessionName = "OpenHC",
        ),
        object : WiredSession.Callback {
            // The queue is safe to fill from whatever thread the session reports on, while await
            // takes from it on the test thread.
            override fun onStateChanged(state: WiredState) {
                states.add(state)
            }
        },
    )

    /**
     * Set once await has taken an Ended from the queue, so stopSession doesn't wait for an Ended
     * already consumed.
     */
    private var ended = false

    @Before
    fun vpnConsentGranted() = ShadowVpnService.setPrepareResult(null)

    @After
    fun stopSession() {
        session.stop()
        // Waiting for Ended after stop keeps a session's work from running into the next test.
        if (!ended) await<WiredState.Ended>()
        // The list lives in a companion object, so it outlives the test and must be emptied here.
        RecordingConnection.transfers.clear()
    }

    /** The next state of type [T]; earlier ones are skipped. The main looper runs meanwhile (service binding). */
    private inline fun <reified T : WiredState> await(): T {
        // 10_000_000_000 ns is a 10-second limit.
        val deadline = System.nanoTime() + 10_000_000_000L
        while (System.nanoTime() < deadline) {
            // Idling the main looper each round delivers broadcasts and bindService callbacks that
            // the session waits on.
            shadowOf(Looper.getMainLooper()).idle()
            // poll returns null after 20 ms with nothing queued; null matches neither check below,
            // so the loop simply goes round again.
            val s = states.poll(20, TimeUnit.MILLISECONDS)
            // Marked before the type check so that awaiting Ended itself also sets the flag.
            if (s is WiredState.Ended) ended = true
            if (s is T) return s
            // An Ended that arrives while another state type is awaited fails the test at once
            // instead of running out the deadline.
            if (s is WiredState.Ended) fail("ended early: $s")
        }
        throw AssertionError("no ${T::class.simpleName}")
    }

    /**
     * One configuration (id 1) holds the given interfaces; the device has the Huawei vendor id and
     * the given product id, and its serial reader always answers with a fixed serial.
     */
    private fun device(name: String, productId: Int, vararg interfaces: UsbInterface): UsbDevice {
        val configuration = UsbConfiguration(1, "", 0x80, 250).apply { setInterfaces(interfaces) }
        return UsbDevice.Builder(
            name, HuaweiPhone.VENDOR_HUAWEI, productId, 0, 0, 0, "HUAWEI", "phone", "1.0",
            arrayOf(configuration), "", false, false, false, false, false,
        ).build(object : IUsbSerialReader.Stub() {
            override fun getSerial(packageName: String?) = "0123"
        })
    }

    private fun iface(id: Int, alt: Int, cls: Int, sub: Int, vararg endpoints: UsbEndpoint) =
        UsbInterface(id, alt, "", cls, sub, 0).apply { setEndpoints(endpoints) }

    /**
     * The first device, with one interface and no endpoints.
     */
    private val phone = device("/dev/bus/usb/001/002", 0x107E, iface(0, 0, 0xFF, 0xFF))
    /**
     * The device seen after the switch: a communication interface with one endpoint, and the data
     * interface whose alternate 0 has no endpoints while alternate 1 has one endpoint in each
     * direction.
     */
    private val ncm = device(
        "/dev/bus/usb/001/003", 0x1084,
        iface(0, 0, HuaweiPhone.CLASS_COMM, HuaweiPhone.SUBCLASS_NCM, UsbEndpoint(0x83, 3, 16, 9)),
        iface(1, 0, HuaweiPhone.CLASS_CDC_DATA, 0),
        iface(1, 1, HuaweiPhone.CLASS_CDC_DATA, 0, UsbEndpoint(0x81, 2, 512, 0), UsbEndpoint(0x01, 2, 512, 0)),
    )

    private fun broadcast(action: String, device: UsbDevice) {
        // Receivers registered by the session run when the main looper is idled below, before this
        // helper returns.
        app.sendBroadcast(Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun phoneGoesThroughCarInfoNcmAndTunUntilUnplugged() {
        // A real WiredVpnService is created and its binder registered, so a bindService to that
        // component connects to it.
        val vpn = Robolectric.buildService(WiredVpnService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, WiredVpnService::class.java),
            vpn.onBind(Intent(WiredVpnService.ACTION_LOCAL_BIND)),
        )
        // Already present with permission granted, so the session can send to it without asking.
        usb.addOrUpdateUsbDevice(phone, true)
        session.start()

        assertEquals(WiredState.WaitingForPhoneSwitch(slow = false), await<WiredState.WaitingForPhoneSwitch>())
        // Exactly one control transfer must have happened; its first part is the four header
        // values, its second part the payload.
        val sent = RecordingConnection.transfers.single()
        assertEquals(listOf(0x40, 0x34, 0x0000, 0x00A0), sent.first)
        assertArrayEquals(carInfo, sent.second)

        // The phone comes back as a CDC-NCM device; the TUN is opened through WiredVpnService while
        // the NCM permission is asked for.
        usb.removeUsbDevice(phone)
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, phone)
        // Granted is false here, so the session has to ask for permission for the second device.
        usb.addOrUpdateUsbDevice(ncm, false)
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, ncm)
        await<WiredState.OpeningNetwork>()
        assertEquals(UsbStage.USB_NETWORK, await<WiredState.WaitingForUsbPermission>().stage)
        // The TUN was established once while the session waited for that permission.
        assertEquals(1, TunBuilder.established)

        usb.removeUsbDevice(ncm)
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, ncm)
        val ended = await<WiredState.Ended>()
        assertEquals(WiredEndReason.PHONE_UNPLUGGED, ended.reason)
        assertEquals(true, ended.replugRequired)
    }

    @Test
    fun noPhoneWaitsAndUnplugBeforePermissionWaitsAgain() {
        session.start()
        await<WiredState.WaitingForPhone>()
        usb.addOrUpdateUsbDevice(phone, false)
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, phone)
        assertEquals(UsbStage.PHONE, await<WiredState.WaitingForUsbPermission>().stage)
        usb.removeUsbDevice(phone)
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, phone)
        await<WiredState.WaitingForPhone>()
    }

    @Implements(UsbDeviceConnection::class)
    class RecordingConnection : ShadowUsbDeviceConnection() {
        @Implementation
        override fun controlTransfer(
            requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int, timeout: Int,
        ): Int {
            // Only the first length bytes are kept; copyOf pads with zeros if length is larger
            // than the buffer, and a null buffer throws here.
            transfers += listOf(requestType, request, value, index) to buffer!!.copyOf(length)
            // Returning length reports the whole transfer as sent.
            return length
        }

        companion object {
            /**
             * Shared by every connection and every test; the copy-on-write list lets the session's
             * thread add while the test thread reads.
             */
            val transfers = CopyOnWriteArrayList<Pair<List<Int>, ByteArray>>()
        }
    }

    /** The kernel side of the TUN, which Robolectric lacks: establish gives a plain file. */
    @Implements(VpnService.Builder::class)
    class TunBuilder {
        /**
         * Robolectric injects the builder being shadowed, so this method can return it for
         * chaining.
         */
        @RealObject lateinit var real: VpnService.Builder

        @Implementation
        fun addAllowedApplication(packageName: String): VpnService.Builder = real

        @Implementation
        fun establish(): ParcelFileDescriptor {
            // Counts calls so a test can check how many times the TUN was opened; the count is
            // never reset.
            established++
            val file = File.createTempFile("tun", null).apply { deleteOnExit() }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE)
        }

        companion object {
            /**
             * Volatile because the session may establish on another thread while the test thread
             * reads.
             */
            @Volatile var established = 0
        }
    }

    /** Closing a descriptor would need java.io opened to Robolectric. */
    @Implements(ParcelFileDescriptor::class)
    class TunFile : ShadowParcelFileDescriptor() {
        @Implementation
        override fun close() = Unit
    }

    /** TunInterface's wake-up pipe. */
    @Implements(Os::class)
    class PipeOs {
        companion object {
            @Implementation @JvmStatic
            fun pipe(): Array<FileDescriptor> = arrayOf(FileDescriptor(), FileDescriptor())

            @Implementation @JvmStatic
            fun write(fd: FileDescriptor, bytes: ByteArray, offset: Int, count: Int): Int = count

            @Implementation @JvmStatic
            fun close(fd: FileDescriptor) = Unit
        }
    }
}
