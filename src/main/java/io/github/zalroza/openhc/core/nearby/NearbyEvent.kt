/*
 * Models every structured event the Nearby link can report as a closed set of NearbyEvent
 * subtypes, so a `when` over them can cover each case, and each event also counts as a
 * NearbyAction. Each subtype is a read-only value holding fields already parsed from the wire.
 * Byte arrays passed in are copied on construction, and getters hand out a fresh copy, so neither
 * the caller who built the event nor any reader can change what it holds. The toString overrides
 * print counts, codes and channel numbers, and leave out address text and uuid bytes.
 */
package io.github.zalroza.openhc.core.nearby

/**
 * Nearby 链路上的结构化事件。
 */
sealed class NearbyEvent : NearbyAction {

    /**
     * 未处理的消息：[outerType] 为外层类型，[tag] 为内层标签（可为 null），[value] 为原始字节。
     */
    class Unhandled(
        val outerType: Int,
        val tag: Int?,
        value: ByteArray,
    ) : NearbyEvent() {

        /**
         * The copy is taken at construction, so changing the caller's array afterwards does not
         * change the event; the `value` getter copies again on each read.
         */
        private val bytes: ByteArray = value.copyOf()

        /** 原始字节，返回防御性副本。 */
        val value: ByteArray get() = bytes.copyOf()

        /**
         * Only the byte count is printed, e.g. a 12-byte value prints as "12 字节", never the bytes
         * themselves.
         */
        override fun toString(): String = "Unhandled(外层类型=$outerType, tag=$tag, ${bytes.size} 字节)"
    }

    /**
     * 认证通道就绪：携带通道号 [port] 与可选的 uuid。
     */
    class AuthChannelReady(
        val port: Int,
        uuid: ByteArray?,
    ) : NearbyEvent() {

        /**
         * A null uuid stays null with no copy made; a non-null one is copied here, and the getter
         * copies it again on each read.
         */
        private val uuidBytes: ByteArray? = uuid?.copyOf()

        /** uuid 原始字节；没有时为 null。返回防御性副本。 */
        val uuid: ByteArray? get() = uuidBytes?.copyOf()

        /**
         * The uuid is left out of the printed form even when present.
         */
        override fun toString(): String = "AuthChannelReady(通道号=$port)"
    }

    /**
     * 认证通道被拒绝，[status] 为对方返回的状态码。
     */
    class AuthChannelRejected(
        val status: Int,
    ) : NearbyEvent() {

        override fun toString(): String = "AuthChannelRejected(状态=$status)"
    }

    /**
     * 对方请求建立数据通道：[dataChannel] 为数据通道号，[capability] 为对方的 WiFi 能力。
     */
    class DataChannelRequested(
        val dataChannel: Int,
        val capability: WifiCapability,
    ) : NearbyEvent() {

        override fun toString(): String = "DataChannelRequested(数据通道=$dataChannel, $capability)"
    }

    /**
     * 数据通道请求的结果。[result] 为 `1` 时表示同意（见 [accepted]）；
     * [peerRole] 与 [frequencyMhz] 可为 null。
     */
    class DataChannelResult(
        val dataChannel: Int,
        val result: Int,
        val peerRole: Int?,
        val frequencyMhz: Int?,
    ) : NearbyEvent() {

        /**
         * True only when result equals DataChannelMessages.RESULT_OK; every other code, including
         * ones this code does not know, reads as not accepted.
         */
        val accepted: Boolean get() = result == DataChannelMessages.RESULT_OK

        override fun toString(): String =
            "DataChannelResult(数据通道=$dataChannel, 结果=$result, 角色=$peerRole, 频率=$frequencyMhz)"
    }

    /**
     * 对方请求断开 WiFi。
     */
    data object WifiDisconnectRequested : NearbyEvent()

    /**
     * 对方对断开 WiFi 请求的应答。与 [WifiDisconnectRequested] 成对出现。
     */
    data object WifiDisconnectAnswered : NearbyEvent()

    /**
     * 对端 WiFi 忙。
     */
    data object WifiPeerBusy : NearbyEvent()

    /**
     * 对端 WiFi 地址。toString 不显示内容。
     */
    class WifiPeerAddress(
        val address: String,
    ) : NearbyEvent() {

        /**
         * The address is never printed, not even its length.
         */
        override fun toString(): String = "WifiPeerAddress(内容不显示)"
    }

    /**
     * 对端蓝牙地址。toString 只显示长度，不显示内容。
     */
    class PeerBluetoothAddress(
        val address: String,
    ) : NearbyEvent() {

        /**
         * Prints the character count only, e.g. a 17-character string prints "17 字符".
         */
        override fun toString(): String = "PeerBluetoothAddress(${address.length} 字符，内容不显示)"
    }

    /**
     * 收到 socket 请求：通道号 [channel]、业务标识 [businessId]、协议 [protocol]。
     */
    class SocketRequested(
        internal val outerType: Int,
        val channel: Int,
        val businessId: Int,
        internal val rawTag: ByteArray,
        val protocol: Int,
        uuid: ByteArray?,
    ) : NearbyEvent() {

        /**
         * The uuid is copied here just as in AuthChannelReady, and the getter returns a further
         * copy on each read.
         */
        private val uuidBytes: ByteArray? = uuid?.copyOf()

        /** uuid 原始字节；没有时为 null。返回防御性副本。 */
        val uuid: ByteArray? get() = uuidBytes?.copyOf()

        /** 标签按 UTF-8 解出的字符串。 */
        val tag: String = String(rawTag, Charsets.UTF_8)

        /**
         * The UTF-8 decoded tag is printed, but the uuid and the raw tag bytes are not.
         */
        override fun toString(): String =
            "SocketRequested(外层类型=$outerType, 通道=$channel, 业务=$businessId, 标签=$tag, 协议=$protocol)"
    }

    /**
     * socket 请求被拒绝，[reason] 说明原因。
     */
    class SocketRequestRejected(
        val channel: Int,
        val businessId: Int,
        val tag: String,
        val reason: String,
    ) : NearbyEvent() {

        override fun toString(): String = "SocketRequestRejected(通道=$channel, 业务=$businessId, 标签=$tag：$reason)"
    }

    /**
     * 输入被丢弃：[reason] 说明原因，[byteCount] 为丢弃的字节数。
     */
    class InputDiscarded(val reason: String, val byteCount: Int) : NearbyEvent() {
        override fun toString(): String = "InputDiscarded($reason，丢弃 $byteCount 字节)"
    }

    /**
     * 握手完成：[peerVersion] 为对端版本，[peerSummary] 为对端摘要，[encrypted] 表示是否加密。
     */
    class HandshakeCompleted(
        val peerVersion: Long?,
        val peerSummary: String?,
        val encrypted: Boolean,
    ) : NearbyEvent() {

        /**
         * peerSummary is left out of the printed form.
         */
        override fun toString(): String = "HandshakeCompleted(对端版本=$peerVersion, 加密=$encrypted)"
    }

    /**
     * 握手超时。
     */
    data object HandshakeTimedOut : NearbyEvent()
}
