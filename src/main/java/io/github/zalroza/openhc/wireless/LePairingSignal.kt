/*
 * Events reported by the BLE pairing steps; being sealed, a `when` over them must cover every
 * case, and Bond carries the previous and current bond state.
 */
package io.github.zalroza.openhc.wireless

/**
 * A signal produced by the BLE pairing legs.
 */
sealed class LePairingSignal {
    object Advertising : LePairingSignal()

    data class Bond(val previous: BondState?, val current: BondState) : LePairingSignal()

    object EncryptedRead : LePairingSignal()

    object Expired : LePairingSignal()

    data class Failed(val failure: LePairingFailure, val detail: String? = null) : LePairingSignal()
}
