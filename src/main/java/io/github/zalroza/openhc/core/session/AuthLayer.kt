/*
 * Defines the contract for an authentication layer that takes main-connection bytes and answers
 * with lists of HiCarAuthAction to send back to the head unit. Callers feed slices as they arrive
 * and call onConnectionClosed once the connection ends to collect the actions that remain.
 */
package io.github.zalroza.openhc.core.session

import io.github.zalroza.openhc.core.auth.HiCarAuthAction
import io.github.zalroza.openhc.core.common.MalformedMessageException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

/**
 * 认证层抽象：把收到的认证数据喂进来，拿到要发回车机的动作。
 */
interface AuthLayer {

    /**
     * 主连接字节流投给认证层；返回该层要发回车机的动作（可为空列表）。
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
    /**
     * The slice is data from offset up to offset+length. Malformed input and the listed JCE cipher
     * failures come out as exceptions, not as entries in the returned list.
     */
    fun feed(data: ByteArray, offset: Int, length: Int): List<HiCarAuthAction>

    /**
     * 主连接关闭时的结算，返回该层剩余的动作。
     */
    fun onConnectionClosed(): List<HiCarAuthAction>
}
