/*
 * Defines the closed set of events the DMSDP layer reports as output. There is one subclass for
 * each thing observed on the connection: peer device and service info, encryption and keep-alive
 * changes, audio and mic session lifecycle, file-share offers and transfer progress, time-sync
 * requests, and control or device data that went unhandled. Each event only carries fields.
 * Because the class is sealed, consumers can branch on the subtype with an exhaustive when. Every
 * subclass overrides toString with a short log summary, and many of these summaries omit JSON
 * bodies, ids, names and raw bytes.
 */
package io.github.zalroza.openhc.core.dmsdp

import io.github.zalroza.openhc.core.common.toHex
import kotlinx.serialization.json.JsonObject

sealed class DmsdpEvent : DmsdpOutput {
    /**
     * The summary shows only deviceType, so deviceId and the device JSON stay out of logs.
     */
    class PeerDeviceInfo(val deviceId: String, val deviceType: Long, val device: JsonObject) : DmsdpEvent() {
        override fun toString(): String = "PeerDeviceInfo(deviceType=$deviceType)"
    }

    class DisplayPortAnnounced(val port: Int) : DmsdpEvent() {
        override fun toString(): String = "DisplayPortAnnounced($port)"
    }

    /**
     * As with PeerDeviceInfo, the summary keeps serviceId and the service JSON out of logs.
     */
    class PeerServiceInfo(val serviceType: Long, val serviceId: String, val service: JsonObject) : DmsdpEvent() {
        override fun toString(): String = "PeerServiceInfo(serviceType=$serviceType)"
    }

    class DisconnectTypeNotified(val disconnectType: Int) : DmsdpEvent() {
        override fun toString(): String = "DisconnectTypeNotified($disconnectType)"
    }

    class EncryptionEnabled(val keepAliveMode: KeepAliveMode) : DmsdpEvent() {
        override fun toString(): String = "EncryptionEnabled($keepAliveMode)"
    }

    class KeepAliveTimeout(val mode: KeepAliveMode) : DmsdpEvent() {
        override fun toString(): String = "KeepAliveTimeout($mode)"
    }

    class AudioNote(val message: String) : DmsdpEvent() {
        override fun toString(): String = "AudioNote($message)"
    }

    class ServiceStatusChanged(
        val action: Int,
        val serviceType: Long,
        val serviceId: String,
        val service: JsonObject,
    ) : DmsdpEvent() {
        override fun toString(): String = "ServiceStatusChanged(action=$action, serviceType=$serviceType)"
    }

    class AudioSessionEstablished(val dataSessionId: String) : DmsdpEvent() {
        override fun toString(): String = "AudioSessionEstablished($dataSessionId)"
    }

    class AudioSessionTornDown(val dataSessionId: String, val reason: String) : DmsdpEvent() {
        override fun toString(): String = "AudioSessionTornDown($dataSessionId, $reason)"
    }

    class KeepAlivePeriodChanged(val extended: Boolean) : DmsdpEvent() {
        override fun toString(): String = "KeepAlivePeriodChanged(extended=$extended)"
    }

    object FileShareSupported : DmsdpEvent() {
        override fun toString(): String = "FileShareSupported"
    }

    class FileOffered(
        val offerId: Long,
        val files: List<Entry>,
        val totalBytes: Long,
    ) : DmsdpEvent() {
        /**
         * Entry's summary prints only the size and never the file name.
         */
        class Entry(val name: String, val size: Long) {
            override fun toString(): String = "Entry(${size} 字节)"
        }

        override fun toString(): String =
            "FileOffered($offerId, ${files.size} 个文件, $totalBytes 字节)"
    }

    class FileOfferReceived(val offerId: Long) : DmsdpEvent() {
        override fun toString(): String = "FileOfferReceived($offerId)"
    }

    class FileOfferEnded(val offerId: Long, val reason: Reason) : DmsdpEvent() {
        /**
         * The reasons distinguish endings decided locally (rejected, cancelled, local timeout)
         * from endings reported by the peer.
         */
        enum class Reason { REJECTED, CANCELLED, LOCAL_TIMEOUT, PEER_TIMEOUT, PEER_CANCELLED, PEER_FAILED }

        override fun toString(): String = "FileOfferEnded($offerId, $reason)"
    }

    class FileStarted(val offerId: Long, val name: String, val size: Long) : DmsdpEvent() {
        override fun toString(): String = "FileStarted($offerId, $size 字节)"
    }

    /**
     * The summary logs the chunk's byte count rather than its contents or file name.
     */
    class FileChunk(val offerId: Long, val name: String, val data: ByteArray) : DmsdpEvent() {
        override fun toString(): String = "FileChunk($offerId, ${data.size} 字节)"
    }

    class FileFinished(val offerId: Long, val name: String) : DmsdpEvent() {
        override fun toString(): String = "FileFinished($offerId)"
    }

    /**
     * offerId is nullable, so a consumer must handle a failure that is not attached to any offer.
     */
    class FileShareFailed(val offerId: Long?, val reason: String) : DmsdpEvent() {
        override fun toString(): String = "FileShareFailed($offerId, $reason)"
    }

    class MicSessionEstablished(val dataSessionId: String) : DmsdpEvent() {
        override fun toString(): String = "MicSessionEstablished($dataSessionId)"
    }

    class MicSessionTornDown(val dataSessionId: String, val reason: String) : DmsdpEvent() {
        override fun toString(): String = "MicSessionTornDown($dataSessionId, $reason)"
    }

    /**
     * The mask is printed in hex, and only the number of answered service ids is logged, not the
     * ids themselves.
     */
    class ServicesRequested(val mask: Long, val answeredServiceIds: List<String>) : DmsdpEvent() {
        override fun toString(): String =
            "ServicesRequested(mask=0x${java.lang.Long.toHexString(mask)}, 回应 ${answeredServiceIds.size} 个)"
    }

    /**
     * Only the message's startLine is logged, never its body.
     */
    class UnhandledControlMessage(val message: DmsdpMessage) : DmsdpEvent() {
        override fun toString(): String = "UnhandledControlMessage(${message.startLine})"
    }

    /**
     * 无法识别的控制载荷。[head] 每次返回载荷开头字节的副本。
     */
    class UnrecognizedControlPayload(
        val count: Int,
        val size: Int,
        head: ByteArray,
    ) : DmsdpEvent() {
        /**
         * The bytes are copied on construction and again on every read of head. A caller that
         * changes either the array it passed in or the one it got back cannot alter the stored
         * bytes that toString prints.
         */
        private val headBytes: ByteArray = head.copyOf()

        val head: ByteArray
            get() = headBytes.copyOf()

        override fun toString(): String =
            "UnrecognizedControlPayload(第 $count 个，$size 字节，开头 ${toHex(headBytes)})"

        companion object {
            const val HEAD_BYTES = 48
        }
    }

    /**
     * 设备通道上未处理的业务数据。
     */
    class UnhandledDeviceData(
        val module: Long,
        val type: Int,
        val data: ByteArray,
    ) : DmsdpEvent() {
        override fun toString(): String =
            "UnhandledDeviceData(module=$module, type=$type, ${data.size} 字节：${preview(data)})"

        private companion object {
            /** 预览最多显示的字节数。 */
            const val PREVIEW_BYTES = 160
            /**
             * Matches runs of 24 or more base64 or URL-safe characters.
             */
            val LONG_TOKEN = Regex("[0-9A-Za-z+/=_-]{24,}")

            /** 把可打印字符原样显示，其余显示为 '.'，并隐去长串。 */
            fun preview(data: ByteArray): String {
                // The first at most 160 bytes are mapped one by one, so byte 0x41 shows as 'A' and
                // 0x0A shows as '.'. The LONG_TOKEN replacement then runs on the mapped text. A
                // 30-character alphanumeric run becomes "<隐去 30 字符>". Because '.' is not in the
                // token class, non-printable bytes split runs apart. A run that crosses the
                // 160-byte cut is measured only by its visible part.
                val text = buildString {
                    for (i in 0 until minOf(data.size, PREVIEW_BYTES)) {
                        val b = data[i].toInt() and 0xFF
                        append(if (b in 0x20..0x7E) b.toChar() else '.')
                    }
                }.replace(LONG_TOKEN) { "<隐去 ${it.value.length} 字符>" }
                // For 200 bytes of input, the ellipsis marks that 40 bytes were not shown; at 160
                // bytes or fewer, nothing is appended.
                return if (data.size > PREVIEW_BYTES) "$text…" else text
            }
        }
    }

    class UnsupportedDeviceCommand(
        val module: Long,
        val command: Int,
        val body: ByteArray,
    ) : DmsdpEvent() {
        /**
         * Only the body's length is logged.
         */
        override fun toString(): String =
            "UnsupportedDeviceCommand(module=$module, command=$command, ${body.size} 字节)"
    }

    /**
     * The three time values are kept as strings, and the summary prints none of them.
     */
    class TimeSyncRequested(val timeServerPort: String, val timeUsHigh: String, val timeUsLow: String) : DmsdpEvent() {
        override fun toString(): String = "TimeSyncRequested"
    }
}
