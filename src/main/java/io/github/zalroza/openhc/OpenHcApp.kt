/*
 * Application that creates the app-wide controllers and wires them together when the process
 * starts. The wired connection and the wireless controller are lazily created singletons. Each one
 * tells the projection surfacer about its state changes, and wired changes are also passed on to
 * the wireless side. onCreate starts log recording, begins counting visible activities and
 * registers the wired listener. It then runs recovery of persisted state, which also forces the
 * scan-pause and car-hotspot helpers to be created.
 */
package io.github.zalroza.openhc

import android.app.Application
import io.github.zalroza.openhc.connection.ConnectionController
import io.github.zalroza.openhc.connection.Phase
import io.github.zalroza.openhc.diagnostics.LogRecorder
import io.github.zalroza.openhc.startup.BootStart
import io.github.zalroza.openhc.startup.ProjectionSurfacer
import io.github.zalroza.openhc.wifi.CarHotspotAuto
import io.github.zalroza.openhc.wifi.ScanPause
import io.github.zalroza.openhc.wifi.createCarHotspotAuto
import io.github.zalroza.openhc.wifi.createScanPause
import io.github.zalroza.openhc.wireless.LePairingNames
import io.github.zalroza.openhc.wireless.WirelessController

class OpenHcApp : Application() {

    /** Single connection controller shared by Home and Projection. */
    val connection: ConnectionController by lazy { ConnectionController(this) }

    /**
     * Kept as a Lazy rather than a delegate, so wirelessIfCreated can ask isInitialized without
     * creating the controller.
     */
    private val wirelessLazy = lazy {
        WirelessController(
            context = this,
            wiredActive = { connection.state.value.active },
            wiredWaitingForPhone = {
                connection.state.value.phase in WIRED_WAITING_PHASES && !BootStart.phonePlugged(this)
            },
            stopWiredWaiting = { connection.stop() },
            resumeWiredWaiting = { connection.start() },
            phoneOnCable = { BootStart.phonePlugged(this) },
        ).also { wireless ->
            // Every wireless transition goes through the same surfacing decision.
            wireless.addHostListener { surfacer.onStateChanged() }
        }
    }

    /** Single wireless controller, created on first use. */
    val wireless: WirelessController get() = wirelessLazy.value

    /** The controller only if someone already created it. */
    internal val wirelessIfCreated: WirelessController?
        get() = if (wirelessLazy.isInitialized()) wireless else null

    internal val scanPause by lazy { createScanPause(this) }

    internal val carHotspotAuto by lazy { createCarHotspotAuto(this) }

    internal val uiVisibility: UiVisibility = UiVisibility()

    /** Shows/hides the projection result on state changes. */
    private val surfacer by lazy { ProjectionSurfacer(this) }

    override fun onCreate() {
        super.onCreate()
        LogRecorder.start(this)
        registerActivityLifecycleCallbacks(uiVisibility)
        // Reading wireless here creates the wireless controller on the first wired state change,
        // if nothing created it earlier.
        connection.addHostListener {
            wireless.onWiredChanged()
            surfacer.onStateChanged()
        }
        // Recover persisted state left behind by a previous process.
        LePairingNames.restoreIfNeeded(this, "应用启动")
        scanPause.recover("应用启动")
        carHotspotAuto.recover("应用启动")
    }

    private companion object {
        private val WIRED_WAITING_PHASES = setOf(Phase.PREPARING, Phase.WAITING_FOR_PHONE)
    }
}
