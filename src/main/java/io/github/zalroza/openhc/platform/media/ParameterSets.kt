/*
 * Keeps the latest H.264 SPS and one PPS per id, each as its own copy, and turns them into
 * start-code-prefixed blocks for decoder setup. updateSps and updatePps register NAL units taken
 * from data[start, end). Unchanged input is detected by byte comparison, so it is neither parsed
 * nor copied again. csd0 emits the SPS alone, and csd1 emits every PPS in ascending id order.
 * After clear, isComplete stays false until an SPS and a PPS are registered again.
 */
package io.github.zalroza.openhc.platform.media

import io.github.zalroza.openhc.core.common.MalformedMessageException
import java.util.TreeMap

/**
 * 视频参数集：从码流里记下 SPS、PPS，并拼成解码器要的配置块。
 *
 * 去重：SPS 没变时不重新解析，直接返回上次解析好的；PPS 按 id 各自记着，内容没变就不重新复制。
 */
class ParameterSets {

    var sps: H264Sps? = null
        private set

    private var spsNal: ByteArray? = null

    /* 留着并交出去的 NAL 都是复制出来的新数组，不是指向传进来的缓冲区的引用。 */
    private val ppsById = TreeMap<Int, ByteArray>()

    /**
     * One reader is reset on every updatePps call, so concurrent calls would share its position.
     */
    private val reader = RbspReader()

    fun isComplete(): Boolean = sps != null && ppsById.isNotEmpty()

    /**
     * 登记 data[start, end) 里的 SPS 并返回解析结果。
     *
     * 参数集没变就直接返回上次解析好的，见类注释。
     */
    fun updateSps(data: ByteArray, start: Int, end: Int): H264Sps {
        val previous = sps
        val previousNal = spsNal
        if (previous != null && previousNal != null &&
            regionEquals(data, start, end, previousNal)
        ) {
            return previous
        }
        // parse 出错会抛出来，下面两行就不执行，原来的登记原样留着，不会留下半新半旧的状态。
        val parsed = H264Sps.parse(data, start, end - start)
        spsNal = data.copyOfRange(start, end)
        sps = parsed
        return parsed
    }

    fun updatePps(data: ByteArray, start: Int, end: Int) {
        // NAL 类型 8 是 PPS。
        if (end - start < 2 || AnnexB.nalType(data[start]) != AnnexB.NAL_PPS) {
            throw MalformedMessageException("不是 PPS")
        }
        // The PPS id is the first ue(v) field after the one-byte NAL header, and an id above 255
        // makes the reader throw MalformedMessageException.
        val id = reader.reset(data, start + 1, end).ue(255)
        val previous = ppsById[id]
        // Identical bytes under an existing id change nothing, while a different body under the
        // same id replaces the stored copy.
        if (previous != null && regionEquals(data, start, end, previous)) return
        ppsById[id] = data.copyOfRange(start, end)
    }

    /** 配置块 0（csd-0）：带起始码的 SPS。没有 SPS 时返回空数组。 */
    fun csd0(): ByteArray = withStartCodes(listOfNotNull(spsNal))

    /** 配置块 1（csd-1）：带起始码的全部 PPS。 */
    fun csd1(): ByteArray = withStartCodes(ppsById.values)

    fun clear() {
        sps = null
        spsNal = null
        ppsById.clear()
    }

    private fun withStartCodes(nals: Collection<ByteArray>): ByteArray {
        // Example: one 10-byte SPS yields 14 bytes, 0 0 0 1 and then the NAL, and an empty
        // collection yields an empty array.
        val size = nals.sumOf { it.size + START_CODE.size }
        val out = ByteArray(size)
        var pos = 0
        for (nal in nals) {
            START_CODE.copyInto(out, pos)
            pos += START_CODE.size
            nal.copyInto(out, pos)
            pos += nal.size
        }
        return out
    }

    private fun regionEquals(data: ByteArray, start: Int, end: Int, other: ByteArray): Boolean {
        if (end - start != other.size) return false
        for (i in other.indices) {
            if (data[start + i] != other[i]) return false
        }
        return true
    }

    private companion object {
        private val START_CODE = byteArrayOf(0, 0, 0, 1)
    }
}
