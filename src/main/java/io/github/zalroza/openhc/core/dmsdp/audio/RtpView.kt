/*
 * Parses one RTP or RTCP packet in place inside a larger buffer, recording payload bounds instead
 * of copying bytes, so one instance can serve many packets. Fields reflect the most recent parse,
 * and a failed parse may leave them partly overwritten.
 */
package io.github.zalroza.openhc.core.dmsdp.audio

class RtpView {
    var payloadType = 0; private set
    var sequence = 0; private set
    var timestamp = 0L; private set
    var ssrc = 0L; private set
    var marker = false; private set
    /**
     * For RTCP only isRtcp, payloadType and data are set; sequence, timestamp, ssrc and the
     * payload range keep values from an earlier packet.
     */
    var isRtcp = false; private set

    private var csrcCount = 0
    private var extension = false
    private var padding = false
    private var extensionLength = 0

    /** 载荷在 [data] 里的区间。 */
    var payloadStart = 0; private set
    var payloadEnd = 0; private set

    var data: ByteArray = ByteArray(0)
        private set

    /** 头部字段的人话描述。 */
    fun describeHeader(): String = buildString {
        append("CC=").append(csrcCount)
        append("，X=").append(if (extension) 1 else 0)
        if (extension) append("（扩展长度字段=").append(extensionLength).append("，按 32 位字计）")
        append("，P=").append(if (padding) 1 else 0)
    }

    /**
     * 解析 data[start, end) 里的一个 RTP 或 RTCP 包；第二字节在 200..204 的按 RTCP 处理。
     * @return false 表示形状不对（太短 / 版本号不是 2 / 长度越界 / 没有载荷）。
     */
    fun parse(data: ByteArray, start: Int, end: Int): Boolean {
        val len = end - start
        // RTCP needs only 8 bytes, so that lower bound is checked first; RTP is held to 12 bytes
        // further down.
        if (len < MIN_RTCP) return false
        val first = data[start].toInt() and 0xFF
        if (first ushr 6 != 2) return false
        val second = data[start + 1].toInt() and 0xFF
        this.data = data

        // RTCP（报文类型 200..204）
        if (second in RTCP_FIRST..RTCP_LAST) {
            val lengthWords = be16(data, start + 2)
            // The RTCP length field counts 32-bit words minus one, so lengthWords 1 means 8 bytes,
            // which must fit within len.
            if ((lengthWords + 1) * 4 > len) return false
            isRtcp = true
            payloadType = second
            return true
        }

        if (len < FIXED_HEADER) return false
        isRtcp = false
        marker = second and 0x80 != 0
        payloadType = second and 0x7F
        sequence = be16(data, start + 2)
        timestamp = be32(data, start + 4)
        ssrc = be32(data, start + 8)

        var pos = FIXED_HEADER
        csrcCount = first and 0x0F
        extension = first and 0x10 != 0
        padding = first and 0x20 != 0
        extensionLength = 0

        pos += csrcCount * 4
        if (pos > len) return false
        if (extension) {
            if (pos + 4 > len) return false
            extensionLength = be16(data, start + pos + 2)
            pos += 4 + extensionLength * 4
            if (pos > len) return false
        }
        // Example: a 172-byte packet with CC=1 and no extension gives pos 16 and payload 156. With
        // P set and a last byte of 4, payload becomes 152.
        var payload = len - pos
        if (padding) {
            val pad = data[end - 1].toInt() and 0xFF
            if (pad == 0 || pad > payload) return false
            payload -= pad
        }
        if (payload <= 0) return false
        payloadStart = start + pos
        payloadEnd = payloadStart + payload
        return true
    }

    companion object {
        const val FIXED_HEADER = 12
        const val MIN_RTCP = 8
        private const val RTCP_FIRST = 200
        private const val RTCP_LAST = 204
    }
}
