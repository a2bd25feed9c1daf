package io.github.zalroza.openhc.settings

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import io.github.zalroza.openhc.core.dmsdp.audio.AudioCodec
import io.github.zalroza.openhc.core.dmsdp.audio.AudioTransport
import io.github.zalroza.openhc.core.dmsdp.audio.MicProfile
import io.github.zalroza.openhc.core.dmsdp.audio.PcmVerdict
import io.github.zalroza.openhc.core.dmsdp.audio.PhoneRef
import io.github.zalroza.openhc.core.session.AudioSettings
import io.github.zalroza.openhc.core.session.MicSettings
import io.github.zalroza.openhc.platform.media.AudioStreamChoice
import io.github.zalroza.openhc.platform.media.AudioTuning

/**
 * Audio settings, persisted like the other preferences: the phone-audio master switch plus
 * the debug transport / codec / bus / delay / stream and microphone options.
 */
class AudioPreferences(context: Context) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /** Master switch for phone audio. Default ON. */
    var enabled: Boolean
        get() = prefs.getBoolean(KEY_ENABLED, true)
        set(value) = prefs.edit { putBoolean(KEY_ENABLED, value) }

    /** Debug: the declaration's codec. Default PCM. */
    var codec: AudioCodec
        get() = if (prefs.getString(KEY_CODEC, null) == VALUE_AAC) AudioCodec.AAC else AudioCodec.PCM
        set(value) = prefs.edit { putString(KEY_CODEC, if (value == AudioCodec.AAC) VALUE_AAC else VALUE_PCM) }

    /** Debug: the audio path's transport. Default TCP. */
    var transport: AudioTransport
        get() = if (prefs.getString(KEY_TRANSPORT, null) == VALUE_UDP) AudioTransport.UDP else AudioTransport.TCP
        set(value) = prefs.edit { putString(KEY_TRANSPORT, if (value == AudioTransport.UDP) VALUE_UDP else VALUE_TCP) }

    /** Debug: multi-bus audio. Default ON. */
    var multiBus: Boolean
        get() = prefs.getBoolean(KEY_MULTI_BUS, true)
        set(value) = prefs.edit { putBoolean(KEY_MULTI_BUS, value) }

    /**
     * Manual audio delay in milliseconds, one of [DELAY_CHOICES]; anything else is stored and
     * read as 0.
     */
    var delayMillis: Int
        get() = prefs.getInt(KEY_DELAY, 0).takeIf { it in DELAY_CHOICES } ?: 0
        set(value) = prefs.edit { putInt(KEY_DELAY, if (value in DELAY_CHOICES) value else 0) }

    /** Debug: prefer the low-latency playback path. Default ON. */
    var lowLatency: Boolean
        get() = prefs.getBoolean(KEY_LOW_LATENCY, true)
        set(value) = prefs.edit { putBoolean(KEY_LOW_LATENCY, value) }

    /** Output stream for media audio, normalized by [AudioStreamChoice]. */
    var mediaStream: Int
        get() = AudioStreamChoice.normalize(prefs.getInt(KEY_MEDIA_STREAM, 0))
        set(value) = prefs.edit { putInt(KEY_MEDIA_STREAM, AudioStreamChoice.normalize(value)) }

    /** Output stream for navigation / guidance audio, normalized by [AudioStreamChoice]. */
    var navigationStream: Int
        get() = AudioStreamChoice.normalize(prefs.getInt(KEY_NAVIGATION_STREAM, 0))
        set(value) = prefs.edit { putInt(KEY_NAVIGATION_STREAM, AudioStreamChoice.normalize(value)) }

    /** Car microphone. Default ON. */
    var micEnabled: Boolean
        get() = prefs.getBoolean(KEY_MIC_ENABLED, true)
        set(value) = prefs.edit { putBoolean(KEY_MIC_ENABLED, value) }

    /** Debug: declare [MicProfile.PCM_16K_MONO] on the uplink. Default ON. */
    var micDeclareProfile: Boolean
        get() = prefs.getBoolean(KEY_MIC_PROFILE, true)
        set(value) = prefs.edit { putBoolean(KEY_MIC_PROFILE, value) }

    /** One-shot: the RECORD_AUDIO prompt was shown. */
    var micPermissionAsked: Boolean
        get() = prefs.getBoolean(KEY_MIC_ASKED, false)
        set(value) = prefs.edit { putBoolean(KEY_MIC_ASKED, value) }

    /**
     * The outgoing uplink configuration, or null when the mic is off or the permission is not
     * granted right now.
     */
    fun micSettings(permissionGranted: Boolean): MicSettings? {
        // Permission is passed per call and never stored, so a revoked grant turns the mic off on
        // the next call.
        if (!micEnabled || !permissionGranted) return null
        // With the profile option off the mic still runs, just with no declared profile.
        return MicSettings(if (micDeclareProfile) MicProfile.PCM_16K_MONO else null)
    }

    /** The stored PCM fallback book. */
    fun pcmFallbacks(): PcmFallbackBook = synchronized(LOCK) {
        PcmFallbackBook.decode(prefs.getString(KEY_PCM_BOOK, null))
    }

    /** Record a PCM verdict for the phone, persist the book and return the phone's current record. */
    fun recordPcmVerdict(key: String, name: String?, verdict: PcmVerdict, nowMillis: Long): PcmPhoneRecord =
        synchronized(LOCK) {
            // Decode, change and encode all run under LOCK, so two concurrent updates can't start
            // from the same old book and lose one. LOCK sits in the companion object, so it is
            // shared by every instance over this file.
            val book = PcmFallbackBook.decode(prefs.getString(KEY_PCM_BOOK, null))
            val entry = book.record(key, name, verdict, nowMillis)
            prefs.edit { putString(KEY_PCM_BOOK, book.encode()) }
            entry
        }

    /** Drop the phone's PCM fallback entry. */
    fun forgetPcmFallback(key: String) = synchronized(LOCK) {
        val book = PcmFallbackBook.decode(prefs.getString(KEY_PCM_BOOK, null))
        book.forget(key)
        prefs.edit { putString(KEY_PCM_BOOK, book.encode()) }
    }

    /** Stored UDP phone entries. */
    fun udpPhones(): Set<String> = synchronized(LOCK) {
        // Copied: the set SharedPreferences returns must not be modified or relied on.
        prefs.getStringSet(KEY_UDP_PHONES, null)?.toSet() ?: emptySet()
    }

    /**
     * Stores the phone's list entry, at most one per phone key and at most MAX_UDP_PHONES entries.
     */
    fun addUdpPhone(phone: PhoneRef) = synchronized(LOCK) {
        // A fresh mutable copy; editing the returned set in place and writing it back may not
        // persist.
        val set = prefs.getStringSet(KEY_UDP_PHONES, null)?.toMutableSet() ?: HashSet<String>()
        // One entry per phone: drop any older entry for the same key.
        set.removeAll { PhoneRef.entryOf(it, phone.key) }
        // Bounded: once full, the list starts over.
        if (set.size >= MAX_UDP_PHONES) set.clear()
        // The old entry is removed before the size check, so re-adding a known phone never clears
        // the list. Example: 32 other phones stored, new phone → list cleared, 1 entry left.
        set.add(phone.listEntry)
        prefs.edit { putStringSet(KEY_UDP_PHONES, set) }
    }

    /**
     * The per-session bundle the engine consumes (null = audio disabled). The PCM fallback
     * phones apply only while the codec is PCM.
     */
    fun toSettings(): AudioSettings? {
        // Disabled audio yields null without reading any other setting.
        if (!enabled) return null
        // With AAC selected no phone is refused, even if the book lists some.
        val pcmRefused = if (codec == AudioCodec.PCM) pcmFallbacks().aacPhones() else emptySet()
        return AudioSettings(
            transport = transport,
            codec = codec,
            multiBus = multiBus,
            aacPhones = pcmRefused,
            udpPhones = udpPhones(),
        )
    }

    /** The playback slice of these settings. */
    fun playbackTuning(): AudioTuning = AudioTuning(
        extraDelayMillis = delayMillis,
        lowLatency = lowLatency,
        mediaStream = mediaStream,
        navigationStream = navigationStream,
    )

    /**
     * These strings are the stored format; renaming one orphans saved values, which then read as
     * defaults.
     */
    companion object {
        private const val FILE = "openhc-audio"
        private const val KEY_ENABLED = "enabled"
        private const val KEY_CODEC = "debug_codec"
        private const val KEY_TRANSPORT = "debug_transport"
        private const val KEY_MULTI_BUS = "debug_multi_bus"
        // Values outside DELAY_CHOICES are written as 0, e.g. 75 is stored as 0.
        private const val KEY_DELAY = "delay_millis"
        private const val KEY_LOW_LATENCY = "debug_low_latency"
        private const val KEY_MEDIA_STREAM = "media_stream"
        private const val KEY_NAVIGATION_STREAM = "navigation_stream"
        // Codec and transport are stored as strings; a missing or unknown string reads as PCM or
        // TCP.
        private const val VALUE_AAC = "aac"
        private const val VALUE_PCM = "pcm"
        private const val VALUE_TCP = "tcp"
        private const val VALUE_UDP = "udp"

        /** Guards the read-modify-write of the PCM book and the UDP phone set. */
        private val LOCK = Any()

        private const val KEY_UDP_PHONES = "udp_phones"
        // Cap on stored UDP phones; reaching it empties the set before the next add.
        private const val MAX_UDP_PHONES = 32

        private const val KEY_PCM_BOOK = "pcm_fallback_v1"
        private const val KEY_MIC_ENABLED = "mic_enabled"
        private const val KEY_MIC_PROFILE = "debug_mic_profile"
        private const val KEY_MIC_ASKED = "mic_permission_asked"

        /** The manual-delay choices (ms). 0 = off. */
        val DELAY_CHOICES = listOf(0, 50, 100, 150, 200, 300)
    }
}
