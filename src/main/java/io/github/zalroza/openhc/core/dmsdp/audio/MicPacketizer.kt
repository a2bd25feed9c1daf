/*
 * Wraps microphone audio into encrypted frames. PCM is split into fragments of up to 1024 bytes,
 * and each fragment gets an RTP header plus a 12-byte PCM header. An AAC frame is sent whole. Both
 * paths call writeRtpHeader, which takes the next 16-bit sequence number, and then seal, which
 * draws a fresh random IV, encrypts the RTP bytes behind a 3-byte frame header and the IV, and
 * adds to the packets and bytes counters. Calls share the plain and iv buffers and the sequence
 * counter, so they must not overlap.
 */
package io.github.zalroza.openhc.core.dmsdp.audio

import io.github.zalroza.openhc.core.dmsdp.AesCtr
import java.security.SecureRandom

/**
 * 麦克风 RTP 打包器：把一块 PCM 或一个 AAC 帧封成 RTP 包，再用 AES-CTR 加密并加上帧头。
 */
class MicPacketizer(private val cipher: AesCtr, private val random: SecureRandom) {
    /**
     * Each packet takes one sequence number, whether it is a PCM fragment or an AAC frame, and the
     * value wraps from 0xFFFF back to 0.
     */
    private var sequence = 0
    var packets = 0L
        private set

    var bytes = 0L
        private set

    // 缓冲一次分配复用：RTP 头 + PCM 头 + 一片 PCM
    private val plain = ByteArray(RTP_HEADER + PCM_HEADER + PCM_FRAGMENT)
    /**
     * Refilled for every packet in seal and copied into that packet before the next call, so
     * reusing it across packets is harmless.
     */
    private val iv = ByteArray(16)

    /** 把一块 PCM 按 [PCM_FRAGMENT] 切片，每片打成一个包。 */
    fun pcm(data: ByteArray, offset: Int, length: Int, timestamp: Long): List<ByteArray> {
        require(offset >= 0 && length >= 0 && offset <= data.size - length) { "范围非法" }
        require(length in 1..MAX_PCM_BUFFER) { "一块 PCM 应为 1～$MAX_PCM_BUFFER 字节: $length" }
        // This is a ceiling division, used only to size the list: 4096 bytes gives 4 fragments,
        // and 1500 gives 2 (1024 + 476).
        val fragments = (length + PCM_FRAGMENT - 1) / PCM_FRAGMENT
        val out = ArrayList<ByteArray>(fragments)
        var off = 0
        var index = 0
        while (off < length) {
            val fragmentBytes = minOf(PCM_FRAGMENT, length - off)
            val last = (off + fragmentBytes >= length)
            // index is checked before last, so a chunk that fits in one fragment (for example 1000
            // bytes) is marked FIRST, yet its RTP marker is still set because last is true.
            val position = when {
                index == 0 -> POSITION_FIRST
                last -> POSITION_LAST
                else -> POSITION_MIDDLE
            }
            // Every fragment of one chunk carries the same timestamp, and only the final fragment
            // sets the marker bit.
            writeRtpHeader(PT_PCM, marker = last, timestamp = timestamp)
            // 12 字节 PCM 头先清零
            plain.fill(0, RTP_HEADER, RTP_HEADER + PCM_HEADER)
            // Byte 1 of the PCM header holds the position, bytes 4–5 the fragment index, and bytes
            // 10–11 this fragment's length. The other bytes stay zero.
            plain[RTP_HEADER + 1] = position.toByte()
            putU16(plain, RTP_HEADER + 4, index)                           // 片序号
            putU16(plain, RTP_HEADER + 10, fragmentBytes)                  // 本片字节数
            System.arraycopy(data, offset + off, plain, RTP_HEADER + PCM_HEADER, fragmentBytes)
            // seal copies the bytes into a new packet, so the next loop pass can overwrite plain.
            out.add(seal(RTP_HEADER + PCM_HEADER + fragmentBytes))
            off += fragmentBytes
            index++
        }
        return out
    }

    /** 把一个 AAC 帧整帧打包，不分片。返回加密后的完整包。 */
    fun aac(data: ByteArray, offset: Int, length: Int, timestamp: Long): ByteArray {
        require(offset >= 0 && length >= 0 && offset <= data.size - length) { "范围非法" }
        require(length in 1..MAX_AAC_FRAME) { "一个 AAC 帧应为 1～${MAX_AAC_FRAME} 字节: $length" }
        // AAC uses its own buffer because 12 + 1472 bytes would not fit in plain's 12 + 12 + 1024
        // = 1048 bytes.
        val total = RTP_HEADER + length
        val out = ByteArray(total)
        writeRtpHeader(PT_AAC, marker = true, timestamp = timestamp, target = out)
        System.arraycopy(data, offset, out, RTP_HEADER, length)
        return seal(out, total)
    }

    /** 写 12 字节 RTP 头。target 默认复用 plain，AAC 打包时传入新分配的包缓冲。 */
    private fun writeRtpHeader(payloadType: Int, marker: Boolean, timestamp: Long, target: ByteArray = plain) {
        target[0] = RTP_VERSION_BYTE.toByte()
        // For example, PT 96 with the marker set gives 0xE0, and PT 0 with the marker set gives
        // 0x80.
        target[1] = (payloadType or (if (marker) MARKER else 0)).toByte()
        putU16(target, 2, sequence)
        // putU32 keeps only the low 32 bits of the timestamp.
        putU32(target, 4, timestamp)
        putU32(target, 8, SSRC.toLong())
        sequence = (sequence + 1) and 0xFFFF
    }

    /** 加密 plain[0, rtpBytes)。 */
    private fun seal(rtpBytes: Int): ByteArray = seal(plain, rtpBytes)

    /** 用随机 IV 加密任意 RTP 区，写帧头，累计包数与字节数：供 PCM（复用 plain）和 AAC（新缓冲）共用。 */
    private fun seal(from: ByteArray, rtpBytes: Int): ByteArray {
        random.nextBytes(iv)
        // The packet size is 3 + 16 + rtpBytes. A full PCM fragment gives 3 + 16 + 1048 = 1067
        // bytes.
        val packet = ByteArray(FRAME_HEADER + iv.size + rtpBytes)
        packet[0] = FRAME_ENCRYPTED.toByte()
        // body_size counts the IV plus the ciphertext, but not the 3-byte frame header.
        putU16(packet, 1, rtpBytes + iv.size)
        System.arraycopy(iv, 0, packet, FRAME_HEADER, iv.size)
        // Encrypts from[0, rtpBytes) directly into the packet, right after the IV.
        cipher.transform(iv, from, 0, rtpBytes, packet, FRAME_HEADER + iv.size)
        packets++
        bytes += packet.size
        return packet
    }

    companion object {
        const val SSRC = 0x44C

        const val PT_PCM = 0

        const val PT_AAC = 96
        const val POSITION_FIRST = 1

        const val POSITION_MIDDLE = 2

        const val POSITION_LAST = 3

        // 1 版本 + 1 marker/PT + 2 seq + 4 timestamp + 4 ssrc
        const val RTP_HEADER = 12

        const val PCM_HEADER = 12

        const val FRAME_ENCRYPTED = 0xAB

        const val FRAME_HEADER = 3    // 1 frame_type + 2 body_size

        const val PCM_FRAGMENT = 1024

        const val MAX_PCM_BUFFER = 4096

        const val MAX_AAC_FRAME = 1472

        const val MAX_SEALED = 1500

        private const val RTP_VERSION_BYTE = 0x80    // V=2, P=0, X=0, CC=0

        private const val MARKER = 0x80                // 第二字节高位：marker
        private fun putU16(out: ByteArray, at: Int, value: Int) {
            // Writes the low 16 bits of value big-endian. Higher bits are dropped.
            out[at] = (value ushr 8).toByte(); out[at + 1] = value.toByte()
        }

        private fun putU32(out: ByteArray, at: Int, value: Long) {
            out[at] = (value ushr 24).toByte(); out[at + 1] = (value ushr 16).toByte()
            out[at + 2] = (value ushr 8).toByte(); out[at + 3] = value.toByte()
        }
    }
}
