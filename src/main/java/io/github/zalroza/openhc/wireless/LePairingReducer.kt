package io.github.zalroza.openhc.wireless

/**
 * Applies one event to the pairing status.
 */
object LePairingReducer {

  fun reduce(status: LePairingStatus, signal: LePairingSignal): LePairingStatus {
    // Terminal states are final: a finished status ignores every later signal.
    if (status.finished) return status
    return when (signal) {
      is LePairingSignal.Advertising ->
        if (status.stage == LePairingStage.PREPARING) status.copy(stage = LePairingStage.ADVERTISING)
        else status
      is LePairingSignal.Bond -> onBond(status, signal)
      // An encrypted read counts as paired from any unfinished stage, even without a BONDED event.
      LePairingSignal.EncryptedRead -> status.copy(stage = LePairingStage.PAIRED)
      is LePairingSignal.Failed -> status.copy(stage = LePairingStage.FAILED, failure = signal.failure, detail = signal.detail)
      LePairingSignal.Expired -> status.copy(stage = LePairingStage.EXPIRED)
    }
  }

  private fun onBond(status: LePairingStatus, signal: LePairingSignal.Bond): LePairingStatus =
    when (signal.current) {
      // BONDING and BONDED apply from any unfinished stage, even before advertising was reported.
      BondState.BONDING -> status.copy(stage = LePairingStage.BONDING)
      BondState.BONDED -> status.copy(stage = LePairingStage.PAIRED)
      // In every other case NONE leaves the status unchanged, including a NONE that arrives before
      // bonding began.
      BondState.NONE ->
        when {
          // We dropped out of a bond we had started on: the bond failed.
          status.stage == LePairingStage.BONDING && signal.previous == BondState.BONDING ->
            status.copy(stage = LePairingStage.BOND_FAILED)
          else -> status
        }
    }
}
