package io.github.zalroza.openhc.platform.usb

/** 一个 endpoint 的描述。 */
data class UsbEndpointDescription(
    val index: Int,
    /** bEndpointAddress；bit7=1 表示 IN，0 表示 OUT。 */
    val address: Int,
    /** bmAttributes 低 2 位：2 = bulk，3 = interrupt。 */
    val type: Int,
    val maxPacketSize: Int,
) {
    /**
     * Infix and binds tighter than !=, so only bit 7 is tested: 0x81 is IN, 0x01 OUT.
     */
    val isIn: Boolean get() = address and 0x80 != 0
    val isBulk: Boolean get() = type == TYPE_BULK
    val isInterrupt: Boolean get() = type == TYPE_INTERRUPT

    companion object {
        const val TYPE_BULK = 2
        const val TYPE_INTERRUPT = 3
    }
}
