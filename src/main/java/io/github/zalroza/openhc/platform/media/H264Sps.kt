/*
 * Parses an H.264 sequence parameter set NAL unit into an immutable H264Sps value and derives the
 * coded and cropped picture size. parse walks the bits strictly in syntax order through one
 * RbspReader, and skipScalingList, parseVuiRestriction and skipHrd advance that same reader, so
 * any field read or skipped out of order shifts every later value. Errors in the mandatory fields
 * abort parsing. A damaged VUI only leaves the two reorder fields null, and reorderFree is
 * computed from them.
 */
package io.github.zalroza.openhc.platform.media

import io.github.zalroza.openhc.core.common.MalformedMessageException

/**
 * H.264 SPS 参数。
 *
 * 只解析校验所需字段；越界或取值异常时抛出 [MalformedMessageException]。
 */
data class H264Sps(
    val profileIdc: Int,
    val constraintFlags: Int,
    val levelIdc: Int,
    val spsId: Int,
    val chromaFormatIdc: Int,
    val bitDepthLuma: Int,
    val bitDepthChroma: Int,
    val picOrderCntType: Int,
    val maxNumRefFrames: Int,
    val frameMbsOnly: Boolean,
    val codedWidth: Int,
    val codedHeight: Int,
    val width: Int,
    val height: Int,
    /** VUI bitstream_restriction 中的 max_num_reorder_frames；缺失时为 null。 */
    val maxNumReorderFrames: Int?,
    /** VUI bitstream_restriction 中的 max_dec_frame_buffering；缺失时为 null。 */
    val maxDecFrameBuffering: Int?,
) {
    /**
     * 是否没有重排帧：Baseline 档（profile_idc=66）本来就没有 B 帧；
     * 其他档以 max_num_reorder_frames == 0 判定。
     */
    val reorderFree: Boolean
        get() = profileIdc == PROFILE_BASELINE || maxNumReorderFrames == 0

    /**
     * parse is the only entry point, and the remaining members are private helpers that it calls.
     */
    companion object {
        /** Baseline 档的 profile_idc。 */
        const val PROFILE_BASELINE = 66

        /**
         * 解析 RBSP 形态的 SPS NAL（容器内一个 nal_unit，slice range）。
         * 任何越界都抛异常中断——半截 SPS 不能暴露字段。
         */
        @Throws(MalformedMessageException::class)
        fun parse(nal: ByteArray, offset: Int = 0, length: Int = nal.size - offset): H264Sps {
            // A bad range is the caller's error and raises IllegalArgumentException, not
            // MalformedMessageException.
            require(offset >= 0 && length >= 0 && offset + length <= nal.size) { "范围非法" }
            // Four bytes is the minimum: the NAL header byte plus profile_idc, the constraint
            // flags and level_idc.
            if (length < 4) throw MalformedMessageException("SPS 太短")
            if (AnnexB.nalType(nal[offset]) != AnnexB.NAL_SPS) throw MalformedMessageException("不是 SPS")
            // The reader starts after the one-byte NAL header and stops at offset + length, not at
            // the end of the array.
            val r = RbspReader(nal, offset + 1, offset + length)

            val profileIdc = r.u(8)
            val constraintFlags = r.u(8)
            val levelIdc = r.u(8)
            val spsId = r.ue(31)

            // These defaults (4:2:0, 8-bit) apply to profiles whose SPS omits the extended header.
            var chromaFormatIdc = 1
            var separateColourPlane = false
            var bitDepthLuma = 8
            var bitDepthChroma = 8
            if (profileIdc in EXTENDED_HEADER_PROFILES) {
                chromaFormatIdc = r.ue(3)
                // separate_colour_plane_flag is only coded for 4:4:4 (chroma_format_idc 3).
                if (chromaFormatIdc == 3) separateColourPlane = r.flag() // separate_colour_plane
                bitDepthLuma = r.ue(6) + 8
                bitDepthChroma = r.ue(6) + 8
                r.flag() // qpprime_y_zero_transform_bypass
                if (r.flag()) { // seq_scaling_matrix_present
                    // Per the standard, 4:4:4 streams carry 12 scaling-list flags and other
                    // formats carry 8.
                    val matrices = if (chromaFormatIdc != 3) 8 else 12
                    repeat(matrices) { i ->
                        if (r.flag()) {
                            // The first six lists are 4x4 (16 entries) and the rest are 8x8 (64
                            // entries).
                            skipScalingList(r, if (i < 6) 16 else 64)
                        }
                    }
                }
            }

            r.ue(12) // log2_max_frame_num_minus4
            val picOrderCntType = r.ue(2)
            when (picOrderCntType) {
                // Type 0 carries log2_max_pic_order_cnt_lsb_minus4, and type 2 has no extra
                // fields.
                0 -> r.ue(12)
                1 -> {
                    r.flag()  // delta_pic_order_always_zero
                    r.se()    // offset_for_non_ref_pic
                    r.se()    // offset_for_top_to_bottom_field
                    val n = r.ue(255)
                    // Each of the n values is an offset_for_ref_frame.
                    repeat(n) { r.se() }
                }
                else -> {}
            }
            val maxNumRefFrames = r.ue(16)
            r.flag() // gaps_in_frame_num_value_allowed

            // Both values are stored minus one.
            val picWidthMbs = r.ue(1023) + 1
            val picHeightUnits = r.ue(1023) + 1
            val frameMbsOnly = r.flag()
            if (!frameMbsOnly) r.flag() // mb_adaptive_frame_field
            r.flag() // direct_8x8_inference

            val codedWidth = picWidthMbs * 16
            // With field coding (frameMbsOnly false), each height unit is a macroblock pair, hence
            // the factor 2. Example: 68 units, frame only, gives 1088.
            val codedHeight = picHeightUnits * (if (frameMbsOnly) 1 else 2) * 16

            // Longs keep the crop sums from overflowing Int before the positivity check.
            var cropLeft = 0L
            var cropRight = 0L
            var cropTop = 0L
            var cropBottom = 0L
            if (r.flag()) { // frame_cropping
                cropLeft = r.ueLong(); cropRight = r.ueLong()
                cropTop = r.ueLong(); cropBottom = r.ueLong()
            }
            // The limit is 1024 * 16 = 16384 pixels. It is checked after the crop fields are read,
            // so bit alignment is unaffected.
            if (codedHeight > MAX_MBS * 16) throw MalformedMessageException("SPS 的高度超出范围")
            // ChromaArrayType：独立色彩平面时按单色处理
            val chromaArrayType = if (separateColourPlane) 0 else chromaFormatIdc
            // Horizontal crop is in chroma samples: 2 luma pixels for 4:2:0 and 4:2:2, 1 for
            // monochrome or 4:4:4.
            val cropUnitX = if (chromaArrayType == 0 || chromaFormatIdc == 3) 1 else 2
            val cropUnitY = (if (chromaFormatIdc == 1) 2 else 1) * (if (frameMbsOnly) 1 else 2)
            // Worked example: 4:2:0 frames, codedHeight 1088, crop bottom 4, cropUnitY 2, so
            // height = 1088 - 8 = 1080.
            val width = codedWidth - cropUnitX * (cropLeft + cropRight)
            val height = codedHeight - cropUnitY * (cropTop + cropBottom)
            // Both results are positive and no larger than the coded size here, so the later toInt
            // cannot lose value.
            if (width <= 0 || height <= 0) throw MalformedMessageException("SPS 的裁剪超出画面")

            var maxNumReorderFrames: Int? = null
            var maxDecFrameBuffering: Int? = null
            if (r.flag()) { // vui_parameters
                // VUI 损坏时不影响 SPS 本身，只是不提供这两个字段
                val vui = try {
                    parseVuiRestriction(r)
                } catch (e: MalformedMessageException) {
                    // The error is swallowed, so both fields stay null. reorderFree is then false
                    // for any profile except Baseline, because null never equals 0.
                    null
                }
                maxNumReorderFrames = vui?.first
                maxDecFrameBuffering = vui?.second
            }

            return H264Sps(
                profileIdc = profileIdc,
                constraintFlags = constraintFlags,
                levelIdc = levelIdc,
                spsId = spsId,
                chromaFormatIdc = chromaFormatIdc,
                bitDepthLuma = bitDepthLuma,
                bitDepthChroma = bitDepthChroma,
                picOrderCntType = picOrderCntType,
                maxNumRefFrames = maxNumRefFrames,
                frameMbsOnly = frameMbsOnly,
                codedWidth = codedWidth,
                codedHeight = codedHeight,
                width = width.toInt(),
                height = height.toInt(),
                maxNumReorderFrames = maxNumReorderFrames,
                maxDecFrameBuffering = maxDecFrameBuffering,
            )
        }

        /**
         * Per the standard, these profile_idc values carry chroma_format_idc, bit depths and
         * scaling matrices in the SPS.
         */
        private val EXTENDED_HEADER_PROFILES = setOf(
            100, 110, 122, 244, 44, 83, 86, 118, 128, 138, 139, 134, 135,
        )

        /** 帧高度上限（以宏块为单位）。 */
        private const val MAX_MBS = 1024 // 16384 高度

        /** aspect_ratio_idc 取此值时随后跟有显式的 sar_width / sar_height。 */
        private const val EXTENDED_SAR = 255

        /** 跳过一个缩放列表，只消费比特以保持同步。 */
        @Throws(MalformedMessageException::class)
        private fun skipScalingList(r: RbspReader, size: Int) {
            // Each entry is last + delta_scale mod 256. Once next reaches 0, the remaining entries
            // read no bits and repeat the last value.
            var last = 8
            var next = 8
            repeat(size) {
                // The extra 256 keeps the sum non-negative before the modulo, e.g. last 8, delta
                // -10 gives (8 - 10 + 256) % 256 = 254.
                if (next != 0) next = (last + r.se().also { v ->
                    if (v !in -128..127) throw MalformedMessageException("缩放矩阵取值超出范围")
                } + 256) % 256
                last = if (next == 0) last else next
            }
        }

        /**
         * 解析 VUI，只取 bitstream_restriction 中的 max_num_reorder_frames /
         * max_dec_frame_buffering，其余字段只消费；没有 bitstream_restriction 时返回 null。
         */
        @Throws(MalformedMessageException::class)
        private fun parseVuiRestriction(r: RbspReader): Pair<Int?, Int?>? {
            if (r.flag()) { // aspect_ratio_info_present_flag
                // Extended_SAR is followed by 16-bit sar_width and 16-bit sar_height, read here as
                // one 32-bit skip.
                if (r.u(8) == EXTENDED_SAR) r.bits(32) // Extended_SAR
            }
            if (r.flag()) r.flag() // overscan_appropriate_flag
            if (r.flag()) { // video_signal_type_present_flag
                r.u(3); r.flag() // video_format / full_range
                // These are colour_primaries, transfer_characteristics and matrix_coefficients, 8
                // bits each.
                if (r.flag()) r.bits(24) // colour_primaries/transfer/matrix
            }
            if (r.flag()) { // chroma_loc_info_present_flag
                r.ue(5); r.ue(5)
            }
            if (r.flag()) { // timing_info_present_flag
                r.bits(32); r.bits(32) // num_units_in_tick / time_scale
                r.flag() // fixed_frame_rate_flag
            }
            val nalHrd = r.flag() // nal_hrd_parameters_present_flag
            if (nalHrd) skipHrd(r)
            val vclHrd = r.flag() // vcl_hrd_parameters_present_flag
            if (vclHrd) skipHrd(r)
            // low_delay_hrd_flag is present only when at least one HRD block was coded.
            if (nalHrd || vclHrd) r.flag() // low_delay_hrd_flag
            r.flag() // pic_struct_present_flag

            // VUI without bitstream_restriction yields null, so both SPS fields stay null.
            if (!r.flag()) return null // bitstream_restriction_flag
            r.flag() // motion_vectors_over_pic_boundaries_flag
            // max_bytes_per_pic_denom / max_bits_per_mb_denom / log2_max_mv_length_horizontal / vertical
            r.ueLong(); r.ueLong(); r.ueLong(); r.ueLong()
            // Every earlier VUI field must have been consumed exactly, or these two values are
            // read from the wrong bits.
            val numReorder = r.ue(16)
            val maxDecBuffering = r.ue(16)
            return numReorder to maxDecBuffering
        }

        /**
         * Consumes one hrd_parameters structure without keeping any value. It is called once for
         * NAL HRD and once for VCL HRD as their flags require.
         */
        @Throws(MalformedMessageException::class)
        private fun skipHrd(r: RbspReader) {
            // With the minus-one added back, the loop below runs between 1 and 32 times if ue
            // honours its bound.
            val cpb = r.ue(31) + 1   // cpb_cnt_minus1
            r.u(4)                   // bit_rate_scale
            r.u(4)                   // cpb_size_scale
            // Each CPB specification contributes two Exp-Golomb values and one flag.
            repeat(cpb) {
                r.ueLong(); r.ueLong() // bit_rate_value_minus1 / cpb_size_value_minus1
                r.flag()               // cbr_flag
            }
            r.u(5); r.u(5); r.u(5); r.u(5)
                // initial_cpb_removal_delay_length_minus1 / cpb_removal_delay_length_minus1 /
                // dpb_output_delay_length_minus1 / time_offset_length
        }
    }
}
