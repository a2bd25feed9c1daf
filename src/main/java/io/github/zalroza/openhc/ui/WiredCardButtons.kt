/*
 * Chooses the wired card's pill buttons from the connection phase, the pending notice and whether
 * an identity has loaded. An idle phase shows one button: either a notice's recovery action or
 * Start. Every other phase shows Stop, after Show projection or Retry now in the matching phase.
 * Each click goes straight to a HomeActions callback or to onShowProjection.
 */
package io.github.zalroza.openhc.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import io.github.zalroza.openhc.R
import io.github.zalroza.openhc.connection.ConnectionUiState
import io.github.zalroza.openhc.connection.Notice
import io.github.zalroza.openhc.connection.Phase

/** Composes action buttons for the wired card. */
class WiredCardButtons(
    private val state: ConnectionUiState,
    private val actions: HomeActions,
    private val identityLoaded: Boolean,
    private val onShowProjection: () -> Unit,
) {
    /**
     * Takes the FlowRowScope as a parameter, so it must run inside a FlowRow content lambda, where
     * each button becomes a child of the row.
     */
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    fun invoke(flowRow: FlowRowScope) {
        with(flowRow) {
            if (state.phase == Phase.IDLE) {
                // While idle, a pending notice replaces the start button with its recovery action.
                when (state.notice) {
                    // Any other notice, or none, falls through to Start, which stays disabled
                    // until identityLoaded is true.
                    Notice.VpnConsentRequired ->
                        PillButton(stringResource(R.string.action_grant_vpn), actions.onGrantVpn)
                    is Notice.TrustStoreCorrupt ->
                        PillButton(stringResource(R.string.action_reset_trust), actions.onResetTrustStore)
                    else -> PillButton(stringResource(R.string.action_start), actions.onStart, enabled = identityLoaded)
                }
            } else {
                if (state.phase == Phase.PROJECTING) {
                    PillButton(stringResource(R.string.action_show_projection), onShowProjection)
                }
                if (state.phase == Phase.REPLUG_REQUIRED) {
                    PillButton(stringResource(R.string.action_retry_now), actions.onRetryNow, primary = false)
                }
                // Disabled during STOPPING, so it cannot be pressed again while a stop is
                // underway.
                PillButton(
                    stringResource(R.string.action_stop),
                    actions.onStop,
                    primary = false,
                    enabled = state.phase != Phase.STOPPING,
                )
            }
        }
    }
}
