/*
 * BLE beacon states: Advertising carries a publish count, Retrying a reason plus a delay in
 * milliseconds, and Failed a reason.
 */
package io.github.zalroza.openhc.wireless

/**
 * BLE beacon state.
 */
sealed class BeaconStatus {
  data object Stopped : BeaconStatus()
  data object Starting : BeaconStatus()
  data class Advertising(val publishes: Int) : BeaconStatus()
  data class Retrying(val reason: String, val retryInMillis: Long) : BeaconStatus()
  data class Failed(val reason: String) : BeaconStatus()
}
