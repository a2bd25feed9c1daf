/*
 * Adapts a NearbySession to the BluetoothNearbyLayer contract. Each layer method forwards to the
 * matching session call and passes the returned NearbyAction list through convert. Request outputs
 * carry the original NearbyEvent as their handle, and the accept and reject methods cast that
 * handle back to the concrete event type before handing it to the session. A request must
 * therefore be answered with an object that convert produced. The adapter holds no state besides
 * the session.
 */
package io.github.zalroza.openhc.core.session

import io.github.zalroza.openhc.core.common.MalformedMessageException
import io.github.zalroza.openhc.core.nearby.DataChannelRefusal
import io.github.zalroza.openhc.core.nearby.NearbyAction
import io.github.zalroza.openhc.core.nearby.NearbyEvent
import io.github.zalroza.openhc.core.nearby.NearbySession
import io.github.zalroza.openhc.core.nearby.WifiConnectionInfo
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.util.UUID
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

/**
 * 把 [NearbySession] 适配为 [BluetoothNearbyLayer]：调用直接委派，并把 [NearbySession] 的强类型
 * 输出映射成平台无关的 [BluetoothOutput]。
 */
class BluetoothNearbyAdapter(private val session: NearbySession) : BluetoothNearbyLayer {

    /**
     * Reads through to the session on every access, so no cached value can go stale.
     */
    override val nextTickAtMillis: Long? get() = session.nextTickAtMillis

    /**
     * Of the entry points, only start also declares MalformedMessageException, matching the layer
     * interface.
     */
    @Throws(
        MalformedMessageException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    override fun start(nowMillis: Long): List<BluetoothOutput> = convert(session.start(nowMillis))

    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    /**
     * The slice bounds go to the session unchanged; nothing is copied or buffered here.
     */
    override fun feed(data: ByteArray, offset: Int, length: Int): List<BluetoothOutput> =
        convert(session.feed(data, offset, length))

    /**
     * Declares no checked exceptions, so timer-driven callers need no JCE handling for this path.
     */
    override fun onTick(nowMillis: Long): List<BluetoothOutput> = convert(session.onTick(nowMillis))

    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    override fun requestAuthChannel(tag: ByteArray): List<BluetoothOutput> =
        convert(session.requestAuthChannel(tag))

    /**
     * The handle must be the NearbyEvent.SocketRequested that convert stored. A null or foreign
     * handle makes the cast fail with an exception before the session is reached, and the same
     * rule holds for every accept and reject method below.
     */
    override fun rfcommUuid(request: BluetoothOutput.SocketRequest): UUID =
        NearbySession.rfcommServiceUuid(request.handle as NearbyEvent.SocketRequested)

    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    /**
     * The caller's RFCOMM channel goes to the session together with the original event; the
     * request's rfcomm flag is not consulted here.
     */
    override fun acceptRfcomm(request: BluetoothOutput.SocketRequest, rfcommChannel: Int): List<BluetoothOutput> =
        convert(session.acceptRfcommSocket(request.handle as NearbyEvent.SocketRequested, rfcommChannel))

    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    override fun reject(request: BluetoothOutput.SocketRequest): List<BluetoothOutput> =
        convert(session.rejectSocket(request.handle as NearbyEvent.SocketRequested))

    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    /**
     * The handle here must be the NearbyEvent.DataChannelRequested stored by convert, and
     * frequencyMhz is forwarded as given.
     */
    override fun acceptDataChannel(request: BluetoothOutput.DataChannelRequest, frequencyMhz: Int): List<BluetoothOutput> =
        convert(session.acceptDataChannel(request.handle as NearbyEvent.DataChannelRequested, frequencyMhz))

    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    /**
     * The refusal reason is passed through untouched along with the original event.
     */
    override fun rejectDataChannel(request: BluetoothOutput.DataChannelRequest, refusal: DataChannelRefusal): List<BluetoothOutput> =
        convert(session.rejectDataChannel(request.handle as NearbyEvent.DataChannelRequested, refusal))

    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    /**
     * The session's answer, once converted, shows up as PeerMac or PeerBusy.
     */
    override fun requestPeerMac(): List<BluetoothOutput> = convert(session.requestWifiPeerAddress())

    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    override fun sendConnectionInfo(info: WifiConnectionInfo): List<BluetoothOutput> =
        convert(session.sendWifiConnectionInfo(info))

    /**
     * Maps each action one to one and keeps their order. Request events keep the event itself as
     * handle, and bit 0 of protocol decides the transport. For example, protocol 3 has bit 0 set,
     * so rfcomm is false, while protocol 2 gives rfcomm true.
     */
    private fun convert(actions: List<NearbyAction>): List<BluetoothOutput> = actions.map { action ->
        when (action) {
            is NearbyAction.Send -> BluetoothOutput.Send(action.frame)
            is NearbyEvent.HandshakeCompleted -> BluetoothOutput.HandshakeCompleted(action.encrypted)
            is NearbyEvent.SocketRequested -> BluetoothOutput.SocketRequest(
                businessId = action.businessId,
                tag = action.tag,
                rfcomm = (action.protocol and PROTOCOL_TCP) == 0,
                handle = action,
            )
            is NearbyEvent.DataChannelRequested -> BluetoothOutput.DataChannelRequest(
                dataChannel = action.dataChannel,
                capability = action.capability,
                handle = action,
            )
            is NearbyEvent.DataChannelResult ->
                BluetoothOutput.DataChannelResult(action.accepted, action.result, action.frequencyMhz)
            is NearbyEvent.WifiPeerAddress -> BluetoothOutput.PeerMac(action.address)
            // WifiPeerBusy and HandshakeTimedOut are singletons matched by equality, not by is. A
            // null raw uuid in AuthChannelReady stays null instead of being converted.
            NearbyEvent.WifiPeerBusy -> BluetoothOutput.PeerBusy
            is NearbyEvent.AuthChannelReady ->
                BluetoothOutput.AuthChannelReady(action.port, action.uuid?.let { uuidOf(it) })
            is NearbyEvent.AuthChannelRejected -> BluetoothOutput.AuthChannelRejected(action.status)
            NearbyEvent.HandshakeTimedOut -> BluetoothOutput.HandshakeTimedOut
            // 其余事件仅作状态/日志，统一成 Note 上报。
            is NearbyEvent -> BluetoothOutput.Note(action.toString())
        }
    }

    /**
     * Only bit 0 of protocol is tested against PROTOCOL_TCP; other set bits do not affect rfcomm.
     */
    private companion object {
        /** 协议位：置位为 TCP，否则为 RFCOMM。 */
        const val PROTOCOL_TCP = 1

        /** 16 字节 big-endian → [UUID]。 */
        fun uuidOf(raw: ByteArray): UUID {
            // Needs at least 16 bytes: a shorter array throws ArrayIndexOutOfBoundsException, and
            // bytes past index 15 are ignored.
            var msb = 0L
            var lsb = 0L
            // Masking with 0xFF stops sign extension, so byte -1 adds 255 rather than all ones.
            // Bytes 0 to 7 fill the high half most significant first, and bytes 8 to 15 fill the
            // low half the same way.
            for (i in 0 until 8) msb = (msb shl 8) or (raw[i].toLong() and 0xFF)
            for (i in 8 until 16) lsb = (lsb shl 8) or (raw[i].toLong() and 0xFF)
            return UUID(msb, lsb)
        }
    }
}
