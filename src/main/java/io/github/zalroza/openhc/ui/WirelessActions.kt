/*
 * Bundles seven no-argument callbacks into one value, so they can be passed around together.
 */
package io.github.zalroza.openhc.ui

/**
 * As a plain class rather than a data class, two instances are equal only when identical.
 */
class WirelessActions(
    val onStart: () -> Unit,
    val onStop: () -> Unit,
    val onShowProjection: () -> Unit,
    val onOpenSettings: () -> Unit,
    val onOpenAppSettings: () -> Unit,
    val onEnableBluetooth: () -> Unit,
    val onResetTrustStore: () -> Unit,
)
