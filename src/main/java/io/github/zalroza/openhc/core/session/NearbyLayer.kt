/*
 * Declares the Nearby extended-network layer the session drives. start begins it at a given time,
 * feed passes received bytes, onTick runs at nextTickAtMillis, and accept or reject answers each
 * SocketRequest output. Every call returns NearbyOutput items for the caller to carry out.
 */
package io.github.zalroza.openhc.core.session

import io.github.zalroza.openhc.core.common.MalformedMessageException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

/**
 * 扩展网络会话的接口。
 */
interface NearbyLayer {
    /**
     * Only start declares MalformedMessageException; the other calls declare just the
     * cryptographic exceptions.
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
    fun start(nowMillis: Long): List<NearbyOutput>

    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    /**
     * Takes no time argument, unlike start and onTick. data[offset until offset + length] holds
     * the received bytes.
     */
    fun feed(data: ByteArray, offset: Int, length: Int): List<NearbyOutput>

    /**
     * The time at which onTick should next be called. A null value gives no deadline.
     */
    val nextTickAtMillis: Long?

    fun onTick(nowMillis: Long): List<NearbyOutput>

    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    /**
     * request must be a SocketRequest returned by this same layer, and port is passed along with
     * the acceptance.
     */
    fun accept(request: NearbyOutput.SocketRequest, port: Int): List<NearbyOutput>

    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    /**
     * Takes the same kind of request as accept, but answers it with a refusal and needs no port.
     */
    fun reject(request: NearbyOutput.SocketRequest): List<NearbyOutput>
}
