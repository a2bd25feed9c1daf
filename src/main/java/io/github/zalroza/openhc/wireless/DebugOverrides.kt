package io.github.zalroza.openhc.wireless

/** 构建期诊断覆盖项。 */
object DebugOverrides {
  /** 强制 RFCOMM 走 SDP；平时为 false。 */
  const val forceRfcommSdp: Boolean = false
}
