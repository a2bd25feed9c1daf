package io.github.zalroza.openhc.ui

/**
 * Every action the home screen can fire, bundled as one callback object.
 */
class HomeActions(
    val onStart: () -> Unit,
    val onStop: () -> Unit,
    val onRetryNow: () -> Unit,
    val onGrantVpn: () -> Unit,
    val onResetTrustStore: () -> Unit,
    val phonePlugged: () -> Boolean,
)
