/*
 * Maps the platform's integer bond constants onto a three-value enum, so bond changes can be
 * matched exhaustively.
 */
package io.github.zalroza.openhc.wireless

import android.bluetooth.BluetoothDevice

/**
 * A peer's bond state ([android.bluetooth.BluetoothDevice.BOND_*]).
 */
enum class BondState {
  NONE, BONDING, BONDED;

  companion object {
    /**
     * Any value that is not recognised gives null.
     */
    fun of(value: Int): BondState? = when (value) {
      BluetoothDevice.BOND_NONE -> NONE
      BluetoothDevice.BOND_BONDING -> BONDING
      BluetoothDevice.BOND_BONDED -> BONDED
      else -> null
    }
  }
}
