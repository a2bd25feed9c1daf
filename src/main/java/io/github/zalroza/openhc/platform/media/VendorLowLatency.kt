/*
 * Maps a decoder name to vendor format keys and the integer values to set for low-latency
 * decoding. The name is matched by prefix after lowercasing, covering both the OMX and the Codec2
 * naming forms. Names from unknown vendors get an empty list.
 */
package io.github.zalroza.openhc.platform.media

import java.util.Locale

/**
 * 按 codec 名前缀返回厂商私有的低延迟解码参数。
 */
object VendorLowLatency {

    fun keys(codecName: String, decodeOrderAllowed: Boolean): List<Pair<String, Int>> {
        val name = codecName.lowercase(Locale.ROOT)
        return when {
            name.startsWith("omx.qcom.") || name.startsWith("c2.qti.") -> buildList {
                add("vendor.qti-ext-dec-low-latency.enable" to 1)
                // The picture-order key is added only when decodeOrderAllowed is true; the other
                // vendors ignore that flag.
                if (decodeOrderAllowed) add("vendor.qti-ext-dec-picture-order.enable" to 1)
            }
            name.startsWith("omx.hisi.") || name.startsWith("c2.hisi.") -> listOf(
                "vendor.hisi-ext-low-latency-video-dec.video-scene-for-low-latency-req" to 1,
                "vendor.hisi-ext-low-latency-video-dec.video-scene-for-low-latency-rdy" to -1,
            )
            name.startsWith("omx.exynos.") || name.startsWith("c2.exynos.") ->
                listOf("vendor.rtc-ext-dec-low-latency.enable" to 1)
            name.startsWith("omx.amlogic.") || name.startsWith("c2.amlogic.") ->
                listOf("vendor.low-latency.enable" to 1)
            else -> emptyList()
        }
    }
}
