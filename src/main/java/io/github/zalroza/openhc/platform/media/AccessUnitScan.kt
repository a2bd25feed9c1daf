package io.github.zalroza.openhc.platform.media

import io.github.zalroza.openhc.core.common.MalformedMessageException

/**
 * 一帧编码单元（access unit）的结构扫描 —— 纯字节解析，不碰任何 Android 类：
 * 该 AU 是不是同步点、有无 SPS/PPS 参数集、是否含 B 切片。
 *
 * 扫描用 [AnnexB]：单字节 NAL 头判类型，NAL 负载就地读；唯一要深入负载的是
 * 切片类型判定 —— 复用 [RbspReader] 读切片头。
 */
class AccessUnitScan {

    /** 本 AU 里的 NAL 总数。 */
    var nalCount = 0
        private set

    /** 含 NAL 5（IDR）。 */
    var hasIdr = false
        private set

    /** 切片 NAL（1 + 5）条数。 */
    var sliceCount = 0
        private set

    /** I/SI 切片条数 —— 与 [sliceCount] 相等即整帧帧内编码。 */
    var intraSliceCount = 0
        private set

    /** 含 B 切片（slice_type%5==1）。 */
    var hasBSlice = false
        private set

    /** 首个 SPS NAL 的 [start, end)（含 1 字节 NAL 头）；-1 = 本 AU 不带 SPS。 */
    var spsStart = -1
        private set
    var spsEnd = -1
        private set

    /** 本 AU 里记下的 PPS NAL 条数（最多 [MAX_PPS] 条）。 */
    var ppsCount = 0
        private set
    private val ppsStarts = IntArray(MAX_PPS)
    private val ppsEnds = IntArray(MAX_PPS)

    /** 第 [i] 条 PPS 的 [start, end)。 */
    fun ppsStart(i: Int): Int = ppsStarts[i]
    fun ppsEnd(i: Int): Int = ppsEnds[i]

    /**
     * 能作随机接入点 —— 本 AU 出现 IDR（NAL 5），或整帧切片全为 I/SI（"帧内编码帧"）。
     */
    val isSyncPoint: Boolean
        get() = hasIdr || (sliceCount > 0 && intraSliceCount == sliceCount)

    /** 只含参数集、没有切片。 */
    val isParameterSetsOnly: Boolean
        get() = sliceCount == 0 && (spsStart >= 0 || ppsCount > 0)

    /** 读切片头用的读取器，跨扫描复用免分配。 */
    private val reader = RbspReader()

    /** 对 [data] 的 [offset, offset+length) 扫一遍 NAL 并填好各 count；可复用本实例。 */
    fun scan(data: ByteArray, offset: Int, length: Int): AccessUnitScan {
        nalCount = 0
        hasIdr = false
        sliceCount = 0
        intraSliceCount = 0
        hasBSlice = false
        spsStart = -1
        spsEnd = -1
        ppsCount = 0
        // All fields are reset first, so reusing the instance never carries results over from a
        // previous AU.
        nalCount = AnnexB.forEachNal(data, offset, length, visitor)
        return this
    }

    /** 每条 NAL 交给 [onNal]。 */
    private val visitor = AnnexB.NalVisitor { data, start, end -> onNal(data, start, end) }

    private fun onNal(data: ByteArray, start: Int, end: Int) {
        // forEachNal never reports an empty NAL, so data[start] is always the NAL header byte.
        when (AnnexB.nalType(data[start])) {
            AnnexB.NAL_IDR -> {
                hasIdr = true
                // IDR slices count as intra without reading their slice header.
                sliceCount++
                intraSliceCount++
            }
            AnnexB.NAL_SLICE -> {
                sliceCount++
                val st = sliceType(data, start, end)
                when {
                    st == SLICE_B -> hasBSlice = true
                    st == SLICE_I || st == SLICE_SI -> intraSliceCount++   // I、SI → 帧内切片
                }
            }
            // Only the first SPS in the AU is recorded.
            AnnexB.NAL_SPS -> if (spsStart < 0) {
                spsStart = start; spsEnd = end
            }
            // 只记前 MAX_PPS 条，多出的忽略。
            AnnexB.NAL_PPS -> if (ppsCount < MAX_PPS) {
                ppsStarts[ppsCount] = start
                ppsEnds[ppsCount] = end
                ppsCount++
            }
        }
    }

    /**
     * 取这条 slice NAL 的 slice_type%5（0 P、1 B、2 I、3 SP、4 SI）。
     *
     * 切片头头两项是 `first_mb_in_slice`、`slice_type`（都是 ue(v)）。读不动（截断/畸形）归 -1。
     */
    private fun sliceType(data: ByteArray, start: Int, end: Int): Int {
        return try {
            // Skips the 1-byte NAL header.
            reader.reset(data, start + 1, end)
            reader.ueLong()           // first_mb_in_slice
            // slice_type 5..9 carry the same types as 0..4, so %5 folds them together.
            reader.ue(9) % 5          // slice_type
        } catch (e: MalformedMessageException) {
            -1
        }
    }

    companion object {
        const val SLICE_P = 0
        const val SLICE_B = 1
        const val SLICE_I = 2
        const val SLICE_SP = 3
        const val SLICE_SI = 4

        /** 记得下的 PPS 条数。 */
        private const val MAX_PPS = 8
    }
}
