/*
 * Wraps a NearbySession behind the NearbyLayer interface. Each call forwards to the session and
 * maps the returned NearbyAction list to NearbyOutput through convert. Socket requests make a
 * round trip through the caller: convert stores the original SocketRequested event as the output's
 * handle, and accept or reject casts that handle back before passing it to the session. Exceptions
 * from the session propagate unchanged, and the Throws lists declare them for Java callers.
 */
package io.github.zalroza.openhc.core.session

import io.github.zalroza.openhc.core.common.MalformedMessageException
import io.github.zalroza.openhc.core.nearby.NearbyAction
import io.github.zalroza.openhc.core.nearby.NearbyEvent
import io.github.zalroza.openhc.core.nearby.NearbySession
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

/**
 * 把 [NearbySession] 适配成 [NearbyLayer]。
 */
internal class NearbyAdapter(private val session: NearbySession) : NearbyLayer {

    /**
     * Read through to the session on every access, so it always reflects the session's current
     * schedule.
     */
    override val nextTickAtMillis: Long?
        get() = session.nextTickAtMillis

    @Throws(
        MalformedMessageException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    override fun start(nowMillis: Long): List<NearbyOutput> =
        convert(session.start(nowMillis))

    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    override fun feed(data: ByteArray, offset: Int, length: Int): List<NearbyOutput> =
        convert(session.feed(data, offset, length))

    override fun onTick(nowMillis: Long): List<NearbyOutput> =
        convert(session.onTick(nowMillis))

    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    /**
     * The cast requires a request produced by this adapter's convert. A handle of any other type
     * throws ClassCastException.
     */
    override fun accept(request: NearbyOutput.SocketRequest, port: Int): List<NearbyOutput> =
        convert(session.acceptSocket(request.handle as NearbyEvent.SocketRequested, port))

    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    /**
     * Follows the same handle rule as accept.
     */
    override fun reject(request: NearbyOutput.SocketRequest): List<NearbyOutput> =
        convert(session.rejectSocket(request.handle as NearbyEvent.SocketRequested))

    /**
     * 把 [NearbyAction] 转成 [NearbyOutput]；未单独处理的 [NearbyEvent] 转成 [NearbyOutput.Note]。
     */
    private fun convert(actions: List<NearbyAction>): List<NearbyOutput> =
        actions.map { action ->
            when (action) {
                is NearbyAction.Send -> NearbyOutput.Send(action.frame)
                is NearbyEvent.HandshakeCompleted -> NearbyOutput.HandshakeCompleted(action.encrypted)
                // HandshakeTimedOut is matched by equality rather than a type check. Branch order
                // matters: the general NearbyEvent branch comes last, so the specific events above
                // it win. For example, a HandshakeCompleted becomes its own output rather than a
                // Note.
                NearbyEvent.HandshakeTimedOut -> NearbyOutput.HandshakeTimedOut
                is NearbyEvent.SocketRequested -> NearbyOutput.SocketRequest(
                    businessId = action.businessId,
                    channel = action.channel,
                    tag = action.tag,
                    handle = action,
                )
                is NearbyEvent -> NearbyOutput.Note(action.toString())
            }
        }
}
