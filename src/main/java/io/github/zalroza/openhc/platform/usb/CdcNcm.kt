package io.github.zalroza.openhc.platform.usb

import io.github.zalroza.openhc.core.common.ByteWriter

/**
 * CDC-NCM 协议常量与收包决策。纯逻辑、无 IO。
 */
object CdcNcm {
  /** GET_NTB_PARAMETERS 返回值长度。 */
  const val NTB_PARAMETERS_LENGTH: Int = 28

  /** NTB16 整帧最大长度。 */
  const val MAX_NTB16_BLOCK: Int = 0x10000

  /** NTB 最小输入缓冲 2 KB。 */
  const val MIN_NTB_SIZE: Int = 2048

  /** 旧系统（SDK < 28）单次 bulk 读上限，字节。 */
  const val LEGACY_MAX_BULK_TRANSFER: Int = 0x4000

  /** GET_NTB_PARAMETERS (0x80)，IN class 请求。 */
  const val GET_NTB_PARAMETERS: Int = 0x80

  /** SET_NTB_INPUT_SIZE (0x86)，OUT class 请求。 */
  const val SET_NTB_INPUT_SIZE: Int = 0x86

  /** GET_NTB_PARAMETERS 的 bmRequestType（IN | class | interface）。 */
  const val REQUEST_TYPE_IN: Int = 0xA1

  /** SET_NTB_INPUT_SIZE 的 bmRequestType（OUT | class | interface）。 */
  const val REQUEST_TYPE_OUT: Int = 0x21

  /**
   * bulk IN [receiveSize] 与可选的 SET_NTB_INPUT_SIZE 大小。
   * 设备 NTB 输入上限限制在 [MIN_NTB_SIZE, MAX_NTB16_BLOCK] 之间；receiveSize 不超过系统单次上限。
   * [setInputSize] 非空时表示需要设置的输入大小。
   */
  data class ReceivePlan(val receiveSize: Int, val setInputSize: Int?)

  /** 编码 SET_NTB_INPUT_SIZE 的 data（uint32 LE）。 */
  fun encodeNtbInputSize(size: Int): ByteArray {
    /**
     * Sizes below the 2 KB minimum throw IllegalArgumentException instead of being encoded.
     */
    require(size >= MIN_NTB_SIZE) { "NTB 输入上限不能小于 $MIN_NTB_SIZE: $size" }
    return ByteWriter(Int.SIZE_BYTES).u32Le(size.toLong()).toByteArray()
  }

  /** [deviceInMax] 设备 bulkInMaxTransferSize，[sdkInt] Build.VERSION.SDK_INT。 */
  fun receivePlan(deviceInMax: Long?, sdkInt: Int): ReceivePlan {
    // Before SDK 28 one bulk read is capped at 0x4000 (16 KB); from 28 on it may reach a full
    // NTB16 block of 0x10000.
    val kernelCap = if (sdkInt < 28) LEGACY_MAX_BULK_TRANSFER else MAX_NTB16_BLOCK
    // The device limit is clamped, e.g. 1000 becomes 2048 and 0x20000 becomes 0x10000. With no
    // device value, reads use kernelCap and no input size is sent.
    val inputSize =
      deviceInMax?.coerceIn(MIN_NTB_SIZE.toLong(), MAX_NTB16_BLOCK.toLong())?.toInt()
        ?: return ReceivePlan(kernelCap, setInputSize = null)

    // A device block larger than one read is shrunk to fit, e.g. SDK 27 with 0x10000 gives
    // ReceivePlan(0x4000, 0x4000).
    if (inputSize > kernelCap) {
      return ReceivePlan(kernelCap, kernelCap)
    }
    return ReceivePlan(inputSize, setInputSize = null)
  }
}
