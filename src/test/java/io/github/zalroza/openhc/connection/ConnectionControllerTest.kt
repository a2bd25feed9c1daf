package io.github.zalroza.openhc.connection

import android.content.Context
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import io.github.zalroza.openhc.OpenHcApp
import io.github.zalroza.openhc.SampleIdentity
import io.github.zalroza.openhc.platform.usb.HuaweiPhone
import io.github.zalroza.openhc.platform.usb.WiredSessionTest
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WiredSessionTest.RecordingConnection::class])
class ConnectionControllerTest {
    private val app: OpenHcApp = ApplicationProvider.getApplicationContext()
    private val controller = app.connection
    private val usb = shadowOf(app.getSystemService(Context.USB_SERVICE) as UsbManager)

    private val phone = UsbDevice.Builder(
        "/dev/bus/usb/001/002", HuaweiPhone.VENDOR_HUAWEI, 0x107E, 0, 0, 0, "HUAWEI", "phone", "1.0",
        arrayOf(UsbConfiguration(1, "", 0x80, 250).apply { setInterfaces(arrayOf(UsbInterface(0, 0, "", 0xFF, 0xFF, 0).apply { setEndpoints(arrayOf()) })) }),
        "", false, false, false, false, false,
    ).build(object : IUsbSerialReader.Stub() {
        override fun getSerial(packageName: String?) = "0123"
    })

    /** Runs the loopers (fake time included) until [done] holds. */
    private fun until(done: () -> Boolean) {
        repeat(500) {
            shadowOf(controller.handler.looper).idle()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out in ${controller.state.value}")
    }

    @Test
    fun wiredStartReachesThePhoneAndStopReleasesTheService() {
        SampleIdentity.install(app)
        ShadowVpnService.setPrepareResult(null)
        usb.addOrUpdateUsbDevice(phone, true)
        controller.start()
        until { controller.state.value.phase == Phase.CONFIRM_ON_PHONE }
        assertTrue(controller.wantsForeground)
        val started = shadowOf(app).nextStartedService
        assertEquals(ConnectionService::class.java.name, started.component!!.className)
        // The receiver session listened first; its port went out in the car info.
        assertTrue(WiredSessionTest.RecordingConnection.transfers.isNotEmpty())
        assertEquals(Step.PHONE_SWITCH, controller.state.value.step)

        val service = Robolectric.buildService(ConnectionService::class.java, started).create().startCommand(0, 1).get()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        assertTrue(controller.serviceInForeground)

        controller.stop()
        until { controller.state.value.phase == Phase.IDLE && shadowOf(service).isStoppedBySelf }
        assertFalse(controller.wantsForeground)
        assertFalse(controller.serviceInForeground)

        // Car info was sent on this plug: a new start waits for the phone to be unplugged first.
        controller.start()
        until { controller.state.value.phase == Phase.REPLUG_REQUIRED }
        assertEquals(Step.REPLUG_UNPLUG, controller.state.value.step)
        usb.removeUsbDevice(phone)
        until { controller.state.value.step == Step.REPLUG_WAIT }
        // Away for five seconds: the gate opens and the wanted connection starts again.
        until { controller.state.value.phase == Phase.WAITING_FOR_PHONE }
        assertEquals(2, controller.state.value.attempt)
        controller.stop()
        until { controller.state.value.phase == Phase.IDLE }
        WiredSessionTest.RecordingConnection.transfers.clear()
    }

    @Test
    fun startIsBlockedWithoutIdentityOrVpnConsent() {
        controller.start()
        until { controller.state.value.notice != null }
        assertEquals(Notice.IdentityMissing, controller.state.value.notice)

        SampleIdentity.install(app)
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        controller.start()
        until { controller.state.value.notice == Notice.VpnConsentRequired }
        assertEquals(Phase.IDLE, controller.state.value.phase)
        assertNull(shadowOf(app).nextStartedService)
        ShadowVpnService.setPrepareResult(null)
    }
}
