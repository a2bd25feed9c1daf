package io.github.zalroza.openhc.wireless

/** Coarse wireless session phase for controller state. */
enum class WirelessPhase {
    IDLE,
    PREPARING,

    /** Waiting for the car; not yet connected. */
    WAITING_FOR_SCAN,

    CONNECTING,
    PROJECTING,
    STOPPING,
}
