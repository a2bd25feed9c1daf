/*
 * Immutable snapshot of pairing progress, starting at PREPARING with no failure or detail.
 */
package io.github.zalroza.openhc.wireless

data class LePairingStatus(
    val stage: LePairingStage = LePairingStage.PREPARING,
    val failure: LePairingFailure? = null,
    val detail: String? = null,
) {
    /**
     * True for PAIRED, FAILED and EXPIRED only; BOND_FAILED does not count as finished.
     */
    val finished: Boolean
        get() = stage == LePairingStage.PAIRED ||
            stage == LePairingStage.FAILED ||
            stage == LePairingStage.EXPIRED
}
