/*
 * Decodes the 28-byte little-endian reply to GET_NTB_PARAMETERS into a data class. parse rejects
 * input that is too short and otherwise reads every field at a fixed offset, skipping the ones
 * that are not kept.
 */
package io.github.zalroza.openhc.platform.usb

import io.github.zalroza.openhc.core.common.ByteReader
import io.github.zalroza.openhc.core.common.MalformedMessageException

/**
 * GET_NTB_PARAMETERS 返回的 NTB 参数（28 字节，小端）：
 *  - [ntbInMaxSize]：手机能发给本机的 NTB 上限；
 *  - [ntbOutMaxSize]：手机能接收的 NTB 上限；
 *  - [outDivisor]/[outPayloadRemainder]/[outAlignment]：出向数据报的对齐参数。
 */
data class NtbParameters(
    val formatsSupported: Int,
    val ntbInMaxSize: Long,
    val ntbOutMaxSize: Long,
    val outDivisor: Int,
    val outPayloadRemainder: Int,
    val outAlignment: Int,
    val outMaxDatagrams: Int,
) {
    /** 是否支持 NTB16（bit0） */
    val supportsNtb16: Boolean get() = formatsSupported and 1 != 0

    companion object {
        /**
         * 解析 GET_NTB_PARAMETERS 返回的结构。
         *
         * @throws MalformedMessageException 长度不足 28 字节
         */
        @Throws(MalformedMessageException::class)
        fun parse(data: ByteArray, length: Int = data.size): NtbParameters {
            // The check uses the given length rather than data.size, so a full-size buffer that
            // holds a short reply is still rejected.
            if (length < CdcNcm.NTB_PARAMETERS_LENGTH) {
                throw MalformedMessageException("NTB 参数太短: $length 字节")
            }
            // The reader is bounded to 28 bytes, so any extra bytes are ignored.
            val r = ByteReader(data, 0, CdcNcm.NTB_PARAMETERS_LENGTH)
            r.skip(2)  // wLength
            val formatsSupported = r.u16Le()
            val ntbInMaxSize = r.u32Le()
            // The offsets are: formats at 2, input max at 4, bytes 8 to 15 skipped, output max at
            // 16, divisor at 20, remainder at 22, alignment at 24, and max datagrams at 26.
            r.skip(8)  // 入向的对齐参数，用不到
            val ntbOutMaxSize = r.u32Le()
            val outDivisor = r.u16Le()
            val outPayloadRemainder = r.u16Le()
            val outAlignment = r.u16Le()
            val outMaxDatagrams = r.u16Le()
            return NtbParameters(
                formatsSupported, ntbInMaxSize, ntbOutMaxSize,
                outDivisor, outPayloadRemainder, outAlignment, outMaxDatagrams,
            )
        }
    }
}
