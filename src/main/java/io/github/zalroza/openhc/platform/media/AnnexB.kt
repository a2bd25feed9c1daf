package io.github.zalroza.openhc.platform.media

/**
 * Annex B（ITU-T H.264 附录 B）字节流的扫描与防模拟字节的加/去。
 *
 * 扫描不拷贝 NAL：各 NAL 的 [start, end) 交给 [NalVisitor]，在原数组上就地读。
 */
object AnnexB {

    const val NAL_SLICE = 1      // 非 IDR 切片（slice_layer_without_partitioning）
    const val NAL_IDR = 5        // IDR 切片（帧刷新）
    const val NAL_SEI = 6        // 补充增强信息
    const val NAL_SPS = 7        // 序列参数集
    const val NAL_PPS = 8        // 图像参数集
    const val NAL_AUD = 9        // 访问单元界定符

    /**
     * 接收扫描出的每条 NAL 在原 [data] 里的 [start, end)，可就地操作。
     */
    fun interface NalVisitor {
        /** NAL 的 [start, end)（不含起始码前缀）。 */
        fun onNal(data: ByteArray, start: Int, end: Int)
    }

    /**
     * 遍历所有 NAL，把各条的 [start, end)（不含起始码）交给 [visitor]。返回 NAL 条数。
     */
    fun forEachNal(data: ByteArray, offset: Int, length: Int, visitor: NalVisitor): Int {
        require(offset >= 0 && length >= 0 && offset + length <= data.size) { "范围非法" }
        val end = offset + length
        var count = 0
        // For a four-byte 00 00 00 01, the match lands on the second zero. The extra leading zero
        // then sits at the tail of the previous NAL.
        var prefix = findStartCode(data, offset, end)   // 起始码前缀的首字节
        while (prefix >= 0) {
            val nalStart = prefix + 3
            // Trailing zeros are stripped before reporting, which also drops that leading zero of
            // a four-byte start code.
            val next = findStartCode(data, nalStart, end)
            var nalEnd = if (next < 0) end else next
            // 去掉尾随的零字节（trailing_zero_8bits 及四字节起始码的前导零），不算 NAL 内容。
            while (nalEnd > nalStart && data[nalEnd - 1].toInt() == 0) nalEnd--
            if (nalEnd > nalStart) {          // 空 NAL 不报
                visitor.onNal(data, nalStart, nalEnd)
                count++
            }
            prefix = next
        }
        return count
    }

    /** 把 Annex B 流切成 [NalUnit] 列表（剥掉起始码）。 */
    fun split(data: ByteArray, offset: Int = 0, length: Int = data.size - offset): List<NalUnit> {
        // start and end index the original data. No NAL bytes are copied.
        val out = ArrayList<NalUnit>()
        forEachNal(data, offset, length, object : NalVisitor {
            override fun onNal(d: ByteArray, start: Int, end: Int) {
                out.add(NalUnit(start, end, nalType(d[start])))
            }
        })
        return out
    }

    /** 在 [from, end) 里找下一个 `00 00 01` 起始码的前缀首字节下标；找不到返回 -1。 */
    internal fun findStartCode(data: ByteArray, from: Int, end: Int): Int {
        var i = from
        // i+2 < end stops a start code that straddles end from matching.
        while (i + 2 < end) {
            if (data[i].toInt() == 0) {
                if (data[i + 1].toInt() == 0 && data[i + 2].toInt() == 1) return i
            }
            i++
        }
        return -1
    }

    /** 加防模拟字节：连续两个 0x00 之后遇到 ≤ 0x03 的字节时，先插入一个 0x03。 */
    fun escape(rbsp: ByteArray, offset: Int = 0, length: Int = rbsp.size - offset): ByteArray {
        require(offset >= 0 && length >= 0 && offset + length <= rbsp.size) { "范围非法" }
        // Worst case: four zero bytes become 00 00 03 00 00 03, which is 6 bytes, within the bound
        // of 7.
        val out = ByteArray(length + length / 2 + 1)   // 最坏：每两个字节补一个 03，外加末尾一个
        var t = 0
        var zeros = 0
        var i = offset
        val end = offset + length
        while (i < end) {
            val b = rbsp[i].toInt() and 0xFF
            // Resetting the count after an inserted 0x03 makes the next run of zeros start fresh.
            if (zeros >= 2 && b <= 3) {
                out[t++] = 0x03
                zeros = 0
            }
            out[t++] = b.toByte()
            zeros = if (b == 0) zeros + 1 else 0
            i++
        }
        // 末字节为 0x00 时在结尾补一个 0x03。
        if (length > 0 && rbsp[end - 1].toInt() == 0) out[t++] = 0x03
        // Without the 0x03 appended after a final 0x00, forEachNal's trailing-zero strip would
        // remove that real byte.
        return out.copyOf(t)
    }

    /** 去防模拟字节 `00 00 03` → `00 00`。 */
    fun unescape(data: ByteArray, offset: Int = 0, length: Int = data.size - offset): ByteArray {
        require(offset >= 0 && length >= 0 && offset + length <= data.size) { "范围非法" }
        val out = ByteArray(length)            // 去掉防模拟字节只缩不长
        var t = 0
        var zeros = 0
        var i = offset
        val end = offset + length
        while (i < end) {
            val b = data[i].toInt() and 0xFF
            // A 0x03 is dropped only after two zeros. Resetting the count means 00 00 03 00 00 03
            // loses both 03s, while a lone 03 is kept.
            if (zeros >= 2 && b == 0x03) {
                zeros = 0                       // 防模拟字节：丢掉，重新开始数零
            } else {
                out[t++] = b.toByte()
                zeros = if (b == 0) zeros + 1 else 0
            }
            i++
        }
        return out.copyOf(t)
    }

    /** nal_unit_type = 首字节低 5 位（H.264 头 1 字节：forbidden_zero(1)+nal_ref_idc(2)+nal_unit_type(5)）。 */
    fun nalType(header: Byte): Int = header.toInt() and 0x1F

    /** 一条 NAL 在原数据里的 [start, end) + 类型。 */
    data class NalUnit(val start: Int, val end: Int, val type: Int)
}
