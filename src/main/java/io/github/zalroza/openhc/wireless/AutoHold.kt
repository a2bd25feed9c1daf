package io.github.zalroza.openhc.wireless

/**
 * What holds back the automatic wireless connection; [READY] means nothing does.
 */
enum class AutoHold {
  /**
   * The only value that lets the automatic connection start; every other value names one blocker.
   */
  READY,
  WIRED_ONLY,
  DISABLED,
  PAUSED_BY_USER,
  WIRED_ACTIVE,
  HOTSPOT_UNSUPPORTED,
  IDENTITY_MISSING,
  NO_PAIRED_PHONE,
  NO_KNOWN_PHONE,
  BLUETOOTH_OFF,
  PERMISSIONS_MISSING,
  ADVERTISING_UNSUPPORTED,
  BLUETOOTH_ADDRESS_MISSING,
  OVERLAY_MISSING,
  UI_NOT_SHOWN,
  FOREGROUND_UNAVAILABLE,
  START_FAILED,
}
