/*
 * Defines the platform-neutral contract for the Bluetooth nearby negotiation. Every operation
 * returns a list of BluetoothOutput for the caller to act on, such as frames to write, requests to
 * decide or results to report. The caller starts the layer, feeds incoming bytes and calls onTick
 * around nextTickAtMillis. SocketRequest and DataChannelRequest outputs are answered by passing
 * the same object back to the matching accept or reject method, since the layer reads its handle.
 */
package io.github.zalroza.openhc.core.session

import io.github.zalroza.openhc.core.common.MalformedMessageException
import io.github.zalroza.openhc.core.nearby.DataChannelRefusal
import io.github.zalroza.openhc.core.nearby.WifiConnectionInfo
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.util.UUID
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

/**
 * 蓝牙邻近协商层抽象：推进协议并以平台无关的 [BluetoothOutput] 交给上层决策；
 * 请求类输出带不透明句柄，上层原样回给本层对应操作。
 */
interface BluetoothNearbyLayer {
    /** 下一个需定时回调的绝对时刻；无则 null。 */
    val nextTickAtMillis: Long?

    @Throws(
        MalformedMessageException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    /**
     * nowMillis should come from the same clock that nextTickAtMillis and onTick use. Only this
     * method may also throw MalformedMessageException.
     */
    fun start(nowMillis: Long): List<BluetoothOutput>

    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    /**
     * Consumes data from offset up to offset+length and returns whatever outputs those bytes
     * trigger, possibly none.
     */
    fun feed(data: ByteArray, offset: Int, length: Int): List<BluetoothOutput>

    /**
     * Declares no checked exceptions, unlike the other calls that advance the protocol.
     */
    fun onTick(nowMillis: Long): List<BluetoothOutput>

    /** 请求一条蓝牙认证通道。 */
    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    fun requestAuthChannel(tag: ByteArray): List<BluetoothOutput>

    /** RFCOMM accept 前先算服务 UUID。 */
    fun rfcommUuid(request: BluetoothOutput.SocketRequest): UUID

    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    /**
     * request must be a SocketRequest this layer emitted, and rfcommChannel is the channel the
     * caller picked after obtaining rfcommUuid.
     */
    fun acceptRfcomm(request: BluetoothOutput.SocketRequest, rfcommChannel: Int): List<BluetoothOutput>

    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    /**
     * Declines a socket request; the same emitted object must be passed back unchanged.
     */
    fun reject(request: BluetoothOutput.SocketRequest): List<BluetoothOutput>

    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    /**
     * request must be a DataChannelRequest this layer emitted; frequencyMhz travels with the
     * acceptance.
     */
    fun acceptDataChannel(request: BluetoothOutput.DataChannelRequest, frequencyMhz: Int): List<BluetoothOutput>

    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    /**
     * refusal gives the reason reported for declining the data channel.
     */
    fun rejectDataChannel(request: BluetoothOutput.DataChannelRequest, refusal: DataChannelRefusal): List<BluetoothOutput>

    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    /**
     * The peer's answer arrives among later outputs as PeerMac or PeerBusy.
     */
    fun requestPeerMac(): List<BluetoothOutput>

    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    /**
     * Hands Wi-Fi connection details to the layer, and any frames to write come back as Send
     * outputs.
     */
    fun sendConnectionInfo(info: WifiConnectionInfo): List<BluetoothOutput>
}
