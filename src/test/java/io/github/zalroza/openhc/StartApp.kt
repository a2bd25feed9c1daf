package io.github.zalroza.openhc

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Looper
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import io.github.zalroza.openhc.connection.ConnectionSignal
import io.github.zalroza.openhc.core.session.SessionEvent
import io.github.zalroza.openhc.core.session.VideoParameters
import io.github.zalroza.openhc.platform.usb.HuaweiPhone
import io.github.zalroza.openhc.startup.BootStartPolicy
import io.github.zalroza.openhc.ui.SettingsCategory
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command, not a test (the normal test run skips it): starts the app under Robolectric as
 * Android does (the manifest's OpenHcApp, then MainActivity with the launcher intent), runs the main
 * looper, prints the texts the screen shows and saves a picture of the window under target/screens/.
 *
 *     mvn -B test -Dtest=StartApp [-Dscreen=home|settings|projection|all] [-Didentity=sample] [-Dlaunch=usb|boot]
 *
 * `identity=sample` starts with the made-up identity from stubs/, else the app has none.
 * `launch=usb` starts it as the system does when a phone is plugged in (a phone on USB, the attach
 * intent), `launch=boot` as the boot receiver does; for these the runtime permissions and VPN consent
 * are given, as a user would in the system dialogs.
 * Settings are shown on the car's wide screen (with the rail, one picture per category) and on a narrow
 * one (no rail, every category stacked, one picture per category); Projection is shown once the wired
 * controller reaches PROJECTING, which without a phone is brought about by the session events a phone's
 * session would give.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val screen = System.getProperty("screen", "home")
    private val app get() = ApplicationProvider.getApplicationContext<OpenHcApp>()
    private val out = File("target/screens").apply { mkdirs() }

    @Test
    @Config(qualifiers = "w1280dp-h720dp-land-mdpi")
    fun carScreen() {
        val activity = launch()
        show("home", activity)
        if (screen == "settings" || screen == "all") {
            compose.onNodeWithText(app.getString(R.string.action_settings)).performClick()
            for (category in SettingsCategory.entries) {
                val railItem = hasText(app.getString(category.label)) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)
                compose.onNode(railItem).performClick()
                show("settings-" + category.name.lowercase(), activity)
            }
            activity.onBackPressedDispatcher.onBackPressed()
            compose.waitForIdle()
        }
        if (screen == "projection" || screen == "all") {
            // The phone's session has negotiated the stream; no frame comes without a phone.
            val video = VideoParameters(1280, 720, 30, true, false, false)
            app.connection.apply(ConnectionSignal.AttemptStarted(1))
            app.connection.apply(ConnectionSignal.Session(SessionEvent.VideoNegotiated(video)))
            show("projection", activity)
        }
    }

    @Test
    @Config(qualifiers = "w480dp-h800dp-port-mdpi")
    fun narrowScreen() {
        if (screen != "settings" && screen != "all") return
        val activity = launch()
        compose.onNodeWithText(app.getString(R.string.action_settings)).performClick()
        for (category in SettingsCategory.entries) {
            // The category's heading scrolled to the top, under the top bar.
            val heading = compose.onNodeWithText(app.getString(category.label)).performScrollTo()
            val top = heading.fetchSemanticsNode().boundsInRoot.top
            compose.onAllNodes(hasScrollAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
                .onFirst().performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, top - 90f) }
            show("settings-" + category.name.lowercase() + "-narrow", activity)
        }
    }

    private fun launch(): MainActivity {
        if (System.getProperty("identity") == "sample") SampleIdentity.install(app)
        val intent = when (System.getProperty("launch")) {
            "usb" -> Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, plugPhone())
            "boot" -> Intent(BootStartPolicy.ACTION_BOOT_LAUNCH)
            else -> Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        }.setClassName(app, MainActivity::class.java.name)
        if (intent.action != Intent.ACTION_MAIN) {
            shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO)
            org.robolectric.shadows.ShadowVpnService.setPrepareResult(null)
        }
        println("start: " + intent)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        settle()
        return activity
    }

    /** A phone on the USB bus, as the attach intent names it. */
    private fun plugPhone(): UsbDevice {
        val configuration = UsbConfiguration(1, "", 0x80, 250)
            .apply { setInterfaces(arrayOf(UsbInterface(0, 0, "", 0xFF, 0xFF, 0).apply { setEndpoints(arrayOf()) })) }
        val phone = UsbDevice.Builder(
            "/dev/bus/usb/001/002", HuaweiPhone.VENDOR_HUAWEI, 0x107E, 0, 0, 0, "HUAWEI", "phone", "1.0",
            arrayOf(configuration), "", false, false, false, false, false,
        ).build(object : IUsbSerialReader.Stub() {
            override fun getSerial(packageName: String?) = "0123"
        })
        shadowOf(app.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(phone, false)
        return phone
    }

    /** Lets the controllers' threads post back, then runs the main looper and Compose until idle. */
    private fun settle() {
        repeat(5) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
            compose.waitForIdle()
        }
    }

    private fun show(name: String, activity: Activity) {
        settle()
        println("== $name ==")
        printTexts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode(), "")
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File(out, "$name.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("-> ${file.path} (${view.width}x${view.height})")
    }

    private fun printTexts(node: SemanticsNode, indent: String) {
        val config = node.config
        val texts = config.getOrNull(SemanticsProperties.Text)?.map { it.text }.orEmpty() +
            config.getOrNull(SemanticsProperties.EditableText)?.let { listOf(it.text) }.orEmpty() +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
        val marks = listOfNotNull(
            config.getOrNull(SemanticsProperties.Role)?.takeIf { it != Role.Image }?.toString(),
            config.getOrNull(SemanticsProperties.ToggleableState)?.toString(),
            "disabled".takeIf { config.contains(SemanticsProperties.Disabled) },
        )
        // Only what lies on the screen: a node scrolled out of view has empty bounds.
        val line = if (node.boundsInRoot.isEmpty) "" else texts.joinToString(" / ") + marks.joinToString("") { " [$it]" }
        val next = if (line.isNotBlank()) indent + "  " else indent
        if (line.isNotBlank()) println(indent + line.trim())
        node.children.forEach { printTexts(it, next) }
    }
}
