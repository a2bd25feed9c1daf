package io.github.zalroza.openhc.platform.net

/**
 * NTB-16 出方向的就地布局：NTH16 之后是唯一一张 NDP16（起点按 alignment 对齐），
 * 数据报起点不早于 NDP16 结尾，且对 divisor 取模等于 remainder。
 *
 * ```
 * +----------+------+---------+------+------------+
 * | NTH16    | pad1 | NDP16   | pad2 | datagram1  |
 * +----------+------+---------+------+------------+
 * ^          ^      ^
 * 0          12     ndpIndex
 * ```
 */
class NtbOutLayout private constructor(
    /** NTH16 头之后第一张 NDP16 的偏移. */
    val ndpIndex: Int,
    /** 数据报的起点. */
    val datagramOffset: Int,
) {
    override fun toString(): String =
        "NtbOutLayout(ndp=$ndpIndex, datagram=$datagramOffset)"

    companion object {
        /** NDP16 的默认对齐. */
        const val DEFAULT_ALIGNMENT = 4
        /** 允许的最大对齐. */
        const val MAX_ALIGNMENT = 256
        /** 默认除数. */
        const val DEFAULT_DIVISOR = 4
        /** 默认余数. */
        const val DEFAULT_REMAINDER = 0

        /** 平凡布局：NDP 紧随 NTH16. */
        val DEFAULT: NtbOutLayout = of(DEFAULT_DIVISOR, DEFAULT_REMAINDER, DEFAULT_ALIGNMENT)

        /**
         * @param divisor   数据报起点的模数；不在 1..256 内时用 [DEFAULT_DIVISOR].
         * @param remainder 数据报起点对 [divisor] 的余数.
         * @param alignment NDP16 起点的对齐，须是 4..256 的 2 的幂，否则用 [DEFAULT_ALIGNMENT].
         */
        fun of(
            divisor: Int,
            remainder: Int,
            alignment: Int,
        ): NtbOutLayout {
            // Out-of-range values fall back to defaults instead of failing. isValid tells callers
            // whether that happened.
            val d = divisor.takeIf { it in 1..256 } ?: DEFAULT_DIVISOR
            val a = alignment.takeIf(::isValidAlignment) ?: DEFAULT_ALIGNMENT
            // 余数规整到 [0, d)，负值也接受
            val r = remainder.mod(d)
            // For example, alignment 8 puts the NDP at 16, while the default 4 keeps it at 12.
            val ndpIndex = alignUp(Ntb16.NTH16_LENGTH, a)
            // Example: divisor 4, remainder 2, alignment 8. The NDP ends at 32, and the offset is
            // 32 + (2 - 32).mod(4) = 34. DEFAULT gives 28.
            val ndpEnd = ndpIndex + Ntb16.SINGLE_NDP16_LENGTH   // NDP16 的结尾
            // 从 NDP16 结尾起，第一个对 d 取模等于 r 的位置
            val datagramOffset = ndpEnd + (r - ndpEnd).mod(d)
            return NtbOutLayout(ndpIndex, datagramOffset)
        }

        /** [divisor] 与 [alignment] 是否有效（无效时 [of] 改用默认值）. */
        fun isValid(divisor: Int, alignment: Int): Boolean =
            divisor in 1..256 && isValidAlignment(alignment)

        private fun alignUp(value: Int, alignment: Int): Int =
            (value + alignment - 1) / alignment * alignment

        /**
         * Power-of-two test: x and (x - 1) clears the lowest set bit, leaving zero only for a
         * single bit.
         */
        private fun isValidAlignment(alignment: Int): Boolean =
            alignment in DEFAULT_ALIGNMENT..MAX_ALIGNMENT && (alignment and (alignment - 1)) == 0
    }
}
