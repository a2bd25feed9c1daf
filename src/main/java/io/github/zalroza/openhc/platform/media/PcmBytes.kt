/*
 * Copies a range of 16-bit PCM into a new little-endian array, cut down to whole frames.
 */
package io.github.zalroza.openhc.platform.media

/**
 * 把一段 16 位 PCM 音频摆成小端字节序。
 */
object PcmBytes {

    /**
     * 把 data[offset .. offset+length] 搬进一个新数组，结尾丢掉不足一帧的零头。
     *
     * frameBytes = 声道数 × 每声道采样字节数（16 位就是 2）。
     * bigEndian 为真时，每个 16 位采样的两个字节对调成小端。
     */
    fun copyLittleEndian(
        data: ByteArray,
        offset: Int,
        length: Int,
        frameBytes: Int,
        bigEndian: Boolean,
    ): ByteArray {
        require(offset >= 0 && length >= 0 && offset <= data.size - length) { "范围非法" }
        require(frameBytes > 0 && frameBytes % 2 == 0) { "帧长必须是正的偶数" }
        // Example: length 10 with frameBytes 4 keeps 8 bytes and drops the 2 leftover bytes.
        val whole = length - length % frameBytes
        val out = ByteArray(whole)
        if (!bigEndian) {
            data.copyInto(out, destinationOffset = 0, startIndex = offset, endIndex = offset + whole)
            return out
        }
        var i = 0
        while (i < whole) {
            // whole is a multiple of an even frameBytes, so i + 1 never goes past the copied
            // range.
            out[i] = data[offset + i + 1]
            out[i + 1] = data[offset + i]
            i += 2
        }
        return out
    }
}
