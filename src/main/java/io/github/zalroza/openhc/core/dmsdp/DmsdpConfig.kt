/*
 * Holds the settings a host uses to describe itself and the services it offers to a phone, and
 * rejects bad input at construction through require, which throws IllegalArgumentException. The
 * outer init checks identity, addresses and limits, then makes sure no two services share an ID.
 * Each nested class checks its own fields. The companion supplies the fixed service IDs and types,
 * and builds the speaker audio-capability JSON that Speaker.audioProfile returns.
 */
package io.github.zalroza.openhc.core.dmsdp

import io.github.zalroza.openhc.core.common.codec.Ipv4Text
import io.github.zalroza.openhc.core.common.identity.HostIdentity
import io.github.zalroza.openhc.core.dmsdp.audio.AudioCodec
import io.github.zalroza.openhc.core.dmsdp.audio.AudioTransport
import io.github.zalroza.openhc.core.dmsdp.audio.MicProfile

import kotlinx.serialization.json.JsonObject

class DmsdpConfig(
    /** 本应用身份。 */
    val host: HostIdentity,
    val deviceId: String,
    bluetoothMac: String,
    val localIp: String,
    val phoneIp: String,
    val display: Display? = null,
    val speaker: Speaker? = null,
    val mic: Mic? = null,
    /** 在显示/扬声器/麦克风之外额外声明的服务；服务 ID 不得重复。 */
    val additionalServices: List<Service> = emptyList(),
    val fileShare: FileShare? = null,
    val advertiseUdpKeepAlive: Boolean = true,
    val keepAliveRetry: Int = 160,
    /** 平台编号（0～9）。 */
    val platform: Int = 0,
    /** 手机版本，可为 null。 */
    val phoneVersion: String? = null
) {
    /**
     * Stored uppercase, so "aa:bb:cc:dd:ee:ff" is kept as "AA:BB:CC:DD:EE:FF". The constructor
     * parameter of the same name is not a property.
     */
    val bluetoothMac: String

    /**
     * @param bluetoothMac 手机蓝牙 MAC，格式 `XX:XX:XX:XX:XX:XX`，保存为大写。
     */
    init {
        this.bluetoothMac = bluetoothMac.uppercase()
        require(deviceId.length in 1..64) { "deviceId 必须是 1～64 个字符" }
        // Checks the raw parameter, not the uppercased copy. The pattern accepts either case, so
        // the result is the same, and the whole string must match.
        require(MAC.matches(bluetoothMac)) { "bluetoothMac 格式必须是 XX:XX:XX:XX:XX:XX" }
        // localIp/phoneIp 只接受规范 IPv4 文本。
        require(Ipv4Text.isCanonical(localIp)) { "localIp 必须是 IPv4 地址" }
        require(Ipv4Text.isCanonical(phoneIp)) { "phoneIp 必须是 IPv4 地址" }
        require(keepAliveRetry in 1..10000) { "keepAliveRetry 超出范围" }
        require(platform in 0..9) { "platform 超出范围" }
        // 内置服务与额外服务的 ID 不得重复。
        val taken = HashSet<String>()
        if (display != null) taken.add(DISPLAY_SERVICE_ID)
        if (speaker != null) taken.add(SPEAKER_SERVICE_ID)
        if (mic != null) taken.add(MIC_SERVICE_ID)
        for (service in additionalServices) {
            // HashSet.add returns false for an ID already present, which also catches two extra
            // services that share one ID.
            require(taken.add(service.serviceId)) { "服务 ID 重复: ${service.serviceId}" }
        }
    }

    /**
     * Identity and address fields are left out. Display and file share appear only as present or
     * absent, while speaker and mic print through their own toString.
     */
    override fun toString(): String =
        "DmsdpConfig(display=${display != null}, speaker=$speaker, mic=$mic, 其他服务 ${additionalServices.size} 个, " +
            "文件分享=${fileShare != null})"

    /** 投屏显示服务。 */
    class Display(
        val width: Int, val height: Int, val density: Double, val dpi: Int, val fps: Int,
        /** 向对端声明的视频编码宽高。 */
        val videoWidth: Int = width, val videoHeight: Int = height,
        /** 视频编码：[CODEC_H264]/[CODEC_H265]。 */
        val codec: Int = CODEC_H264,
        /** GOP（关键帧间隔）；null 表示不指定。 */
        val gop: Int? = null,
        /** 视频码率；null 表示不指定。 */
        val bitrate: Int? = null
    ) {
        init {
            // Each listed value must be above zero. videoWidth and videoHeight default to width
            // and height, so they pass whenever those do.
            listOf("width" to width, "height" to height, "dpi" to dpi, "fps" to fps,
                "videoWidth" to videoWidth, "videoHeight" to videoHeight).forEach { (n, v) -> require(v > 0) { "$n 必须是正整数" } }
            // isFinite is needed because positive infinity would pass the > 0.0 test on its own.
            require(density.isFinite() && density > 0.0) { "density 必须是有限正数" }
            // 编码只支持 H.264 与 H.265。
            require(codec == CODEC_H264 || codec == CODEC_H265) { "codec 只能是 1（H.264）或 2（H.265）" }
            gop?.let { require(it > 0) { "gop 必须是正整数" } }
            bitrate?.let { require(it > 0) { "bitrate 必须是正整数" } }
        }

        companion object {
            /** H.264（默认）。 */
            const val CODEC_H264 = 1
            /** H.265。 */
            const val CODEC_H265 = 2
        }
    }

    /** 扬声器音频管道。 */
    class Speaker(
        val transport: AudioTransport = AudioTransport.TCP,
        val codec: AudioCodec = AudioCodec.AAC,
        /** 发 `MultiAudioBusCap=true`（多声道分流），默认开。 */
        val multiBus: Boolean = true,
        /** 对这些手机退回 AAC。 */
        aacPhones: Set<String> = emptySet(),
        /** 对这些手机用 UDP。 */
        udpPhones: Set<String> = emptySet()
    ) {
        /**
         * Both sets are taken through toSet, so the speaker keeps its own set rather than the
         * caller's instance.
         */
        val aacPhones: Set<String> = aacPhones.toSet()
        val udpPhones: Set<String> = udpPhones.toSet()

        /** 扬声器服务的音频能力 JSON。 */
        val audioProfile: String
            get() = DmsdpConfig.audioProfile(codec, multiBus)

        override fun toString() = "Speaker(${transport.label}, ${codec.label}, 多声道分流${if (multiBus) "开" else "关"}" +
            (if (aacPhones.isEmpty()) "" else "，${aacPhones.size} 台手机退回 AAC") +
            (if (udpPhones.isEmpty()) "" else "，${udpPhones.size} 台手机用 UDP") + ")"
    }

    /** 麦克风上行管道。 */
    class Mic(
        /** 上行音频格式；null 表示不声明能力。 */
        val profile: MicProfile? = MicProfile.PCM_16K_MONO
    ) {
        override fun toString(): String = "Mic(${profile ?: "不声明能力"})"
    }

    /** 文件分享的时限（毫秒）。 */
    class FileShare(
        val offerTimeoutMillis: Long = 30_000L,
        val idleTimeoutMillis: Long = 60_000L
    ) {
        init {
            require(offerTimeoutMillis > 0L && idleTimeoutMillis > 0L) { "文件分享时限必须为正" }
        }
    }

    /**
     * 额外声明的服务。[serviceType] 为服务类型，[serviceId] 为服务 ID，[properties] 为服务属性，
     * [status] 为服务状态，默认空对象。
     */
    class Service(val serviceType: Int, val serviceId: String, val properties: JsonObject, val status: JsonObject = JsonObject(emptyMap())) {
        init {
            require(serviceType > 0) { "serviceType 必须是正整数" }
            require(serviceId.isNotEmpty()) { "serviceId 不能为空" }
        }
    }

    companion object {
        const val DISPLAY_SERVICE_ID = "display1"
        const val MIC_SERVICE_ID = "mic1"
        const val MULTI_BUS_EXTEND_INFO = "{\"MultiAudioBusCap\":\"true\",\"MultiAudioBusPolicy\":\"8:4096:1\"}"
        const val SERVICE_TYPE_DISPLAY = 8
        const val SERVICE_TYPE_MIC = 2
        const val SERVICE_TYPE_SPEAKER = 4
        const val SPEAKER_SERVICE_ID = "speaker1"

        /**
         * Six hex pairs of either case joined by colons. It is used with matches, so no extra
         * characters are allowed before or after.
         */
        private val MAC = Regex("([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}")

        /** 按编码与是否多声道分流生成扬声器音频能力 JSON；仅 PCM 声明具体编码与采样档。 */
        fun audioProfile(codec: AudioCodec, multiBus: Boolean): String {
            // Without multi-bus the extendInfo field is an empty object. For example,
            // audioProfile(AAC, false) yields extendInfo {} with empty codecs and profiles.
            val extendInfo = if (multiBus) MULTI_BUS_EXTEND_INFO else "{}"
            // Only PCM fills in codecs and profiles; every other codec falls through to the
            // empty-array form below.
            if (codec == AudioCodec.PCM) {
                return "{\"codecs\":[1],\"currentVolume\":{\"a\":false},\"extendInfo\":$extendInfo" +
                    ",\"profiles\":[{\"sampleRate\":48000,\"channel\":12,\"format\":1}],\"soundEffect\":0}"
            }
            return "{\"codecs\":[],\"currentVolume\":{\"a\":false},\"extendInfo\":$extendInfo" +
                ",\"profiles\":[],\"soundEffect\":0}"
        }
    }
}
