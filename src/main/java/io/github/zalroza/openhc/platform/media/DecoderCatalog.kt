/*
 * Builds a lazily cached list of the device's H.264 decoders and ranks them for a requested frame
 * size. The list is made once, on first access. It skips encoders, codecs not declaring the MIME
 * type, aliases on API 29 and later, names ending in ".secure", and codecs whose capabilities
 * cannot be read. candidates turns each kept entry into a Candidate and sorts the result.
 * Size-supported decoders come first, and hardware decoders lead within each group.
 */
package io.github.zalroza.openhc.platform.media

import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.os.Build

/**
 * 枚举设备上声明支持 H.264（video/avc）的解码器（MediaCodecList）。这里只是静态编目。
 */
object DecoderCatalog {
    /**
     * The same MIME string is used both to filter codecs and to look up their capabilities.
     */
    const val MIME = "video/avc"

    /** 一个解码器及它对画面尺寸的支持判断。 */
    class Candidate(
        val name: String,
        val hardware: Boolean,
        val sizeSupported: Boolean,
        /** API30 起支持 FEATURE_LowLatency；旧系统无此特性（恒 false）。 */
        val lowLatency: Boolean,
    )

    /** 一个 AVC 解码器及其能力。 */
    private class Entry(
        val info: MediaCodecInfo,
        val capabilities: MediaCodecInfo.CodecCapabilities,
    )

    /** 静态编目：首次访问时创建一次并缓存。 */
    private val decoders: List<Entry> by lazy {
        val infos =
            try {
                // REGULAR_CODECS leaves out codecs meant only for special uses, so only decoders
                // that fit ordinary buffer decoding are listed.
                MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.toList()
            } catch (_: RuntimeException) {
                // A lazy value is computed once, so a failure here caches an empty catalog.
                // candidates then returns an empty list for the rest of the process.
                emptyList()
            }
        infos
            .mapNotNull { info ->
                if (info.isEncoder) return@mapNotNull null
                // The type is matched case-insensitively, so a codec declaring "VIDEO/AVC" is
                // still kept.
                if (info.supportedTypes.none { it.equals(MIME, ignoreCase = true) }) return@mapNotNull null
                // 去除 alias / .secure 等非常规解码器，只留普通可用的 AVC 解码器。
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && info.isAlias) return@mapNotNull null
                // The name is lowercased first, so ".SECURE" and ".Secure" suffixes are dropped as
                // well.
                if (info.name.lowercase().endsWith(".secure")) return@mapNotNull null
                val caps =
                    try {
                        info.getCapabilitiesForType(MIME)
                    } catch (_: IllegalArgumentException) {
                        // Only this codec is skipped; one bad codec does not empty the whole
                        // catalog.
                        return@mapNotNull null
                    }
                Entry(info, caps)
            }
    }

    /**
     * [width]x[height] 是画面尺寸；sizeSupported 由解码器声明的 isSizeSupported 判断。
     * 结果按 sizeSupported、hardware 降序排列。
     */
    fun candidates(
        width: Int,
        height: Int,
    ): List<Candidate> =
        decoders
            .map { e ->
                Candidate(
                    name = e.info.name,
                    hardware = isHardware(e.info),
                    sizeSupported =
                        try {
                            // A decoder that reports no video capabilities counts as not
                            // supporting the size.
                            e.capabilities.videoCapabilities?.isSizeSupported(width, height) ?: false
                        } catch (_: RuntimeException) {
                            // A decoder whose size query throws stays in the list but sorts after
                            // size-supported ones.
                            false
                        },
                    lowLatency =
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                            e.capabilities.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_LowLatency),
                )
            }.sortedWith(compareByDescending<Candidate> { it.sizeSupported }.thenByDescending { it.hardware })

    /**
     * 该解码器是否为硬件解码器。API29+ 用框架声明的 isSoftwareOnly；旧系统
     * 没有该属性，按常见软解解码器名字前缀判断。
     */
    private fun isHardware(info: MediaCodecInfo): Boolean {
        // From API 29 the framework flag decides, and name prefixes are ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return !info.isSoftwareOnly
        val n = info.name.lowercase()
        // For example, "c2.android.avc.decoder" counts as software, and any name without these
        // prefixes or ".sw." counts as hardware.
        return !(n.startsWith("omx.google.") || n.startsWith("c2.android.") || ".sw." in n)
    }
}
