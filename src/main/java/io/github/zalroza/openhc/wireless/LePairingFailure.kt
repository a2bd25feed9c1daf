package io.github.zalroza.openhc.wireless

/**
 * What went wrong with LE pairing.
 */
enum class LePairingFailure {
  /** This system has no Bluetooth adapter. */
  NO_BLUETOOTH,

  /** Bluetooth is off. */
  BLUETOOTH_OFF,

  /** A Bluetooth permission is missing. */
  PERMISSIONS,

  /** The device name could not be read, so the original cannot be put back afterwards. */
  NAME_UNKNOWN,

  /** The original name could not be written down. */
  NAME_NOT_SAVED,

  /** The adapter refused the temporary name. */
  RENAME_REFUSED,

  /** Could not open the GATT server. */
  GATT,

  /** This device cannot advertise. */
  ADVERTISING_UNSUPPORTED,

  /** Every advertising slot is taken. */
  ADVERTISING_BUSY,

  /** Advertising failed for another reason. */
  ADVERTISING,
}
