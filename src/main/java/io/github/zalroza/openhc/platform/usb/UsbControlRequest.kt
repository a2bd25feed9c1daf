/*
 * Holds the SETUP fields and timeout of one USB control transfer, and checks at construction that
 * each field fits its wire width.
 */
package io.github.zalroza.openhc.platform.usb

/**
 * 一条 USB 控制传输的 SETUP 参数和超时。
 */
data class UsbControlRequest(
    /** bmRequestType：bit7 = 方向（1=IN），bit5-6 = 类型，bit0-4 = 接收者 */
    val requestType: Int,
    /** bRequest */
    val request: Int,
    /** wValue */
    val value: Int,
    /** wIndex */
    val index: Int,
    /** 超时：毫秒 */
    val timeoutMs: Int = DEFAULT_TIMEOUT_MS,
) {
    init {
        // For example, a requestType of 0x140 or of -1 throws IllegalArgumentException.
        require(requestType in 0..0xFF && request in 0..0xFF) { "bmRequestType / bRequest 是 8 位" }
        require(value in 0..0xFFFF && index in 0..0xFFFF) { "wValue / wIndex 是 16 位" }
        require(timeoutMs > 0) { "超时必须为正: $timeoutMs" }
    }

    /** 是否是 host→device */
    val isHostToDevice: Boolean get() = requestType and 0x80 == 0

    /**
     * In CAR_INFO, 0x40 has bit 7 clear, so isHostToDevice is true; bits 5 and 6 give type 2, and
     * the request uses the 1000 ms default timeout.
     */
    companion object {
        /** 默认超时（毫秒） */
        const val DEFAULT_TIMEOUT_MS = 1000

        /** 厂商请求：CarInfo */
        val CAR_INFO = UsbControlRequest(
            requestType = 0x40, request = 0x34, value = 0x0000, index = 0x00A0,
        )
    }
}
