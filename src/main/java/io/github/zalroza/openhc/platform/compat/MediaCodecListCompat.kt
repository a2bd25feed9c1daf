/*
 * Lists the device's codecs as MediaCodecInfo objects, choosing the listing call by API level.
 */
package io.github.zalroza.openhc.platform.compat

import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.os.Build

/**
 * MediaCodecList 的两套 API：API 21 起用 getCodecInfos()，更低版本逐个 getCodecInfoAt(i)。
 */
object MediaCodecListCompat {
    fun infos(): List<MediaCodecInfo> {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.toList()
        }
        // Indices run from 0 to getCodecCount()-1, and mapNotNull drops any null entry.
        @Suppress("DEPRECATION")
        return (0 until MediaCodecList.getCodecCount()).mapNotNull { MediaCodecList.getCodecInfoAt(it) }
    }
}
