/*
 * Builds outbound NTB-16 blocks and parses inbound ones, all on byte arrays and with no state of
 * its own. On the way out, blockLength sizes a block from an NtbOutLayout. frameInPlace then
 * writes the NTH16 header and one NDP16 around a datagram that is already in place. frame is the
 * allocating wrapper that copies the datagram in first. On the way in, parse checks the NTH16
 * through checkedBlockLimit and then runs walk twice over the NDP chain. The first run only
 * validates, and the second hands each datagram to a DatagramSink, so a bad block delivers
 * nothing.
 */
package io.github.zalroza.openhc.platform.net

import io.github.zalroza.openhc.core.common.MalformedMessageException

/**
 * NTB-16 的纯逻辑编解码，不碰任何 I/O。
 *
 * 块的结构：
 *
 *     NTH16 ─ wNdpIndex ─┐
 *                        ▼
 *     NDP16 ─ wDatagramIndex N1 / wDatagramLength L1
 *                    │   └─ 0  0      ← 终止条目；wNextNdpIndex 指向下一张 NDP16，0 = 没有
 *                    ▼
 *     data: [pad] eth1 [pad] eth2 …
 *
 * 所有偏移、长度均为 u16，偏移相对块起点。
 */
object Ntb16 {

    /* ---- 线格式常量（线上字节序是小端）---- */
    const val NTH16_SIGNATURE = 0x484D_434E  // "NCMH"
    const val NDP16_SIGNATURE = 0x304D_434E  // "NCM0"
    const val NTH16_LENGTH = 12
    const val NDP16_HEADER_LENGTH = 8
    const val NDP16_ENTRY_LENGTH = 4
    const val SINGLE_NDP16_LENGTH = NDP16_HEADER_LENGTH + 2 * NDP16_ENTRY_LENGTH
    /** 以太网头长度，数据报不能比它短。 */
    const val MIN_ETHERNET_FRAME = 14

    /** 块长度是 u16，不能超过这个数。 */
    const val MAX_BLOCK_LENGTH = 0xFFFF

    /** 出方向数据报最少占这么长，不足的补零。入方向不强制。 */
    const val MIN_DATAGRAM_LENGTH = 60

    /** 一块里最多接受的 NDP16 个数，防止畸形的 NDP 链让解析一直走下去。 */
    const val MAX_NDP_COUNT = 16

    /**
     * Example with the default layout, where the datagram starts at 28 and zlpPacketSize is 64. A
     * 100-byte datagram ends at 128, which is already aligned and a multiple of 64, so the result
     * is 129. A 20-byte datagram is padded to 60 and ends at 88, which stays 88.
     */
    fun blockLength(layout: NtbOutLayout, datagramLength: Int, zlpPacketSize: Int): Int {
        require(datagramLength >= 0) { "数据报长度不能为负: $datagramLength" }
        require(zlpPacketSize >= 0) { "端点包长不能为负: $zlpPacketSize" }
        // 数据报不足 MIN_DATAGRAM_LENGTH 时补齐，再把块尾对齐到 4。
        val dataEnd = layout.datagramOffset + maxOf(datagramLength, MIN_DATAGRAM_LENGTH)
        // Rounds up to the next multiple of 4, for example 89 becomes 92 and 92 stays 92.
        val length = (dataEnd + 3) and 3.inv()
        // 块长正好是端点包长的整倍数时多塞一个字节；zlpPacketSize 为 0 时不做。
        return if (zlpPacketSize > 0 && length % zlpPacketSize == 0) {
            // The extra byte keeps the block length from ever being an exact multiple of the
            // endpoint packet size. It is zeroed along with the rest of the tail by frameInPlace.
            length + 1
        } else {
            length
        }
    }

    /**
     * 在 [buffer] 里就地拼装一块：数据报须已放在 [layout] 的 datagramOffset 处。零分配。
     *
     * @return 拼装后的块长度；[buffer] 必须至少有这么长。
     */
    fun frameInPlace(
        buffer: ByteArray,
        layout: NtbOutLayout,
        datagramLength: Int,
        sequence: Int,
        zlpPacketSize: Int,
    ): Int {
        // Only outbound blocks enforce this minimum here; walk checks the same bound on inbound
        // entries.
        require(datagramLength >= MIN_ETHERNET_FRAME) {
            "数据报短于以太网头: $datagramLength"
        }
        // The size is recomputed here, so it matches what frame allocated when called through
        // frame.
        val block = blockLength(layout, datagramLength, zlpPacketSize)
        require(block <= MAX_BLOCK_LENGTH) {
            "NTB16 放不下: $block 字节"
        }
        require(block <= buffer.size) {
            "缓冲不够: 需要 $block 字节，只有 ${buffer.size}"
        }
        // This is the padded length recorded in the NDP entry, not the caller's length. The bytes
        // between the two lengths are the zeroed padding from the fill below.
        val framedDatagramLength = maxOf(datagramLength, MIN_DATAGRAM_LENGTH)

        // 头与数据报之间、数据报区尾的填充清零——缓冲可能被复用.
        buffer.fill(0, NTH16_LENGTH, layout.datagramOffset)
        // Zeroes everything from the real end of the datagram to the block end: padding up to 60
        // bytes, 4-byte alignment, and the optional extra byte.
        buffer.fill(0, layout.datagramOffset + datagramLength, block)

        // NTH16 头
        buffer.putU32le(0, NTH16_SIGNATURE)
        buffer.putU16le(4, NTH16_LENGTH)
        // Only the low 16 bits are sent, so a sequence of 65537 goes out as 1.
        buffer.putU16le(6, sequence and 0xFFFF)
        buffer.putU16le(8, block)
        buffer.putU16le(10, layout.ndpIndex)

        // NDP16：只放一张（每块只放一个数据报）
        val ndp = layout.ndpIndex
        buffer.putU32le(ndp, NDP16_SIGNATURE)
        // 16 bytes: the 8-byte header, one datagram entry and one zero terminator entry.
        buffer.putU16le(ndp + 4, SINGLE_NDP16_LENGTH)
        buffer.putU16le(ndp + 6, 0)                              // wNextNdpIndex：终点
        buffer.putU16le(ndp + 8, layout.datagramOffset)
        buffer.putU16le(ndp + 10, framedDatagramLength)          // wDatagramLength：pad 之后是多少
        // 第二个条目由 fill 清零 = 终止条目（wDatagramIndex = 0, wDatagramLength = 0）

        return block
    }

    /** 把一个数据报拼成一块，放进新分配的缓冲。 */
    fun frame(
        datagram: ByteArray,
        offset: Int,
        length: Int,
        layout: NtbOutLayout,
        sequence: Int,
        zlpPacketSize: Int,
    ): ByteArray {
        // Checks the source range before anything is allocated or copied.
        require(offset >= 0 && length >= 0 && offset + length <= datagram.size) { "范围非法" }
        // Allocated at exactly blockLength, so frameInPlace's buffer-size check always passes. Its
        // length and size-limit checks can still throw after the copy.
        val block = ByteArray(blockLength(layout, length, zlpPacketSize))
        // The copy must come first because frameInPlace expects the datagram to be at
        // datagramOffset already. Its fills skip that range.
        System.arraycopy(datagram, offset, block, layout.datagramOffset, length)
        frameInPlace(block, layout, length, sequence, zlpPacketSize)
        return block
    }

    /**
     * Receives slices of the parsed block itself, with an offset that is absolute in that array,
     * not relative to the block start.
     */
    fun interface DatagramSink {
        /** [buffer] 是整块的缓冲，数据报位于 [offset, offset + length)。 */
        fun onDatagram(buffer: ByteArray, offset: Int, length: Int)
    }

    /**
     * 解析一块并把每个数据报吐给 [sink]；返回数据报个数。
     *
     * 遍历整条 NDP 链。一切对不上的都抛 [MalformedMessageException]。整块先验完再吐第一包——
     * 块要么全过，要么一包不吐。
     */
    @Throws(MalformedMessageException::class)
    fun parse(block: ByteArray, offset: Int, length: Int, sink: DatagramSink): Int {
        // All offsets after this point are relative to offset, and limit is a length measured from
        // it.
        require(offset >= 0 && length >= 0 && offset + length <= block.size) { "范围非法" }
        val limit = checkedBlockLimit(block, offset, length)

        // The count comes from the validating pass; the delivering pass walks the same bytes and
        // reaches the same count.
        val total = walk(block, offset, limit, null)   // 第一遍验完才出包
        walk(block, offset, limit, sink)
        return total
    }

    /** 校验 NTH16，返回块的有效长度。[length] 是实际收到的字节数。 */
    @Throws(MalformedMessageException::class)
    private fun checkedBlockLimit(block: ByteArray, offset: Int, length: Int): Int {
        // The header is 12 bytes, so anything shorter cannot even be read.
        if (length < NTH16_LENGTH) throw MalformedMessageException("NTB 太短: $length 字节")
        if (block.u32le(offset) != NTH16_SIGNATURE.toLong()) throw MalformedMessageException("NTH16 签名不对")
        val headerLength = block.u16le(offset + 4)
        // NTH16 头长度固定是 12。
        if (headerLength != NTH16_LENGTH) throw MalformedMessageException("NTH16 头长度不是 $NTH16_LENGTH: $headerLength")
        val declared = block.u16le(offset + 8)
        // 0 = 块长取实际收到的长度。
        if (declared == 0) return length
        if (declared < NTH16_LENGTH) throw MalformedMessageException("NTB 块长度太小: $declared")
        if (declared > length) {
            throw MalformedMessageException("NTB 不完整: 声明 $declared 字节，只收到 $length 字节")
        }
        return declared
    }

    /**
     * 走 NDP 链. [sink] 为空 = 仅校验（第一遍）。任何越界即抛。
     */
    @Throws(MalformedMessageException::class)
    private fun walk(block: ByteArray, base: Int, limit: Int, sink: DatagramSink?): Int {
        var total = 0
        // The first NDP offset is read from the NTH16 wNdpIndex field at byte 10.
        var ndpOffset = block.u16le(base + 10)
        var ndps = 0
        while (true) {
            // NDP 头必须整个落在块内，才能读它的字段。
            if (ndpOffset < NTH16_LENGTH || ndpOffset + NDP16_HEADER_LENGTH > limit) {
                throw MalformedMessageException("NDP16 偏移越界: $ndpOffset（块长 $limit）")
            }
            // 数 NDP 个数，防止 NDP 链成环。
            if (++ndps > MAX_NDP_COUNT) {
                throw MalformedMessageException("NDP16 超过 $MAX_NDP_COUNT 个")
            }
            if (block.u32le(base + ndpOffset) != NDP16_SIGNATURE.toLong()) {
                throw MalformedMessageException("NDP16 签名不对（偏移 $ndpOffset）")
            }
            val ndpLength = block.u16le(base + ndpOffset + 4)
            // An NDP must hold at least one entry and a terminator, so it is at least 16 bytes
            // long and must end inside the block.
            if (ndpLength < SINGLE_NDP16_LENGTH || ndpOffset + ndpLength > limit) {
                throw MalformedMessageException("NDP16 长度非法: $ndpLength（偏移 $ndpOffset，块长 $limit）")
            }
            var entry = ndpOffset + NDP16_HEADER_LENGTH
            val entriesEnd = ndpOffset + ndpLength
            val nextNdpIndex = block.u16le(base + ndpOffset + 6)
            // Reads only entries whose 4 bytes fit inside the declared NDP length. With a length
            // of 16, those are the entries at +8 and +12.
            while (entry + NDP16_ENTRY_LENGTH <= entriesEnd) {
                val datagramIndex = block.u16le(base + entry)
                val datagramLength = block.u16le(base + entry + 2)
                // A zero index or a zero length ends this NDP, and any entries after it are not
                // read.
                if (datagramIndex == 0 || datagramLength == 0) break   // 这张 NDP 收尾
                if (datagramLength < MIN_ETHERNET_FRAME) {
                    throw MalformedMessageException(
                        "数据报短于以太网头: $datagramLength 字节（偏移 $datagramIndex）",
                    )
                }
                // 数据报必须在 NTH16 之后且不超出块。
                if (datagramIndex < NTH16_LENGTH || datagramIndex + datagramLength > limit) {
                    throw MalformedMessageException(
                        "数据报越界: 偏移 $datagramIndex 长度 $datagramLength（块长 $limit）",
                    )
                }
                // During the validating pass sink is null, so the entry is only counted.
                sink?.onDatagram(block, base + datagramIndex, datagramLength)
                total++
                entry += NDP16_ENTRY_LENGTH
            }
            // 0 = 链结束；指向自己即成环。
            when {
                nextNdpIndex == 0 -> break
                // Only a direct self-pointer is caught here; every other loop is caught by the NDP
                // count.
                nextNdpIndex == ndpOffset ->
                    throw MalformedMessageException("NDP16 链指向自己（偏移 $ndpOffset）")
                else -> ndpOffset = nextNdpIndex   // 范围在下一轮开头查
            }
        }
        // The count covers datagrams across the whole chain, not just the first NDP.
        return total
    }
}
