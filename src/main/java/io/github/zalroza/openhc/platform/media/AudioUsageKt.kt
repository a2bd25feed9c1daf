/*
 * Gives each AudioUsage its standard AudioAttributes. trackAttributes treats navigation specially.
 * It asks for media usage with content type 6, reads back what the builder kept, and writes a
 * detail text saying whether the system accepted that type. If the builder throws
 * IllegalArgumentException, it falls back to the standard navigation attributes. Every usage
 * except navigation gets the standard attributes with an empty detail.
 */
@file:JvmName("AudioUsageKt")

package io.github.zalroza.openhc.platform.media

import android.media.AudioAttributes
import android.os.Build

// 各用途对应的标准音频属性
fun AudioUsage.attributes(): AudioAttributes = AudioAttributes.Builder().apply {
    when (this@attributes) {
        AudioUsage.MEDIA -> {
            setUsage(AudioAttributes.USAGE_MEDIA)
            setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
        }

        AudioUsage.NAVIGATION -> {
            setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
            setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
        }

        AudioUsage.ASSISTANT -> {
            // USAGE_ASSISTANT exists only from API 26, so older systems get the sonification usage
            // instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                setUsage(AudioAttributes.USAGE_ASSISTANT)
            } else {
                setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
            }
            setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
        }

        AudioUsage.CALL -> {
            setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
            setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
        }

        AudioUsage.RINGTONE -> {
            setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        }
    }
}.build()

// 车机扩展的导航内容类型，配合媒体用途使用
const val CAR_NAVIGATION_CONTENT_TYPE = 6

fun AudioUsage.trackAttributes(): TrackAttributes {
    // Only navigation tries the extended content type, and an empty detail marks that no special
    // path was taken.
    if (this != AudioUsage.NAVIGATION) return TrackAttributes(attributes(), "")
    return try {
        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(CAR_NAVIGATION_CONTENT_TYPE)
            .build()

        // The builder may accept the value but store something else, so the usage and content type
        // are checked after build instead of being trusted.
        val detail = if (attrs.usage == AudioAttributes.USAGE_MEDIA && attrs.contentType == CAR_NAVIGATION_CONTENT_TYPE)
            "车机导航声道（用途媒体 + 内容类型 $CAR_NAVIGATION_CONTENT_TYPE）"
        else
            "系统没认下车机扩展的导航内容类型（读回用途 ${attrs.usage}、内容类型 ${attrs.contentType}），多半跟媒体音量走"
        TrackAttributes(attrs, detail)
    } catch (_: IllegalArgumentException) {
        // 系统不认这个内容类型时退回标准导航用途
        TrackAttributes(attributes(), "标准导航用途（系统不认车机扩展的导航内容类型）")
    }
}
