/*
 * Runs the head-unit side of an authentication exchange over a byte stream. Incoming bytes go
 * through AuthJsonFramer, each complete JSON text is dispatched on oper_type, and the resulting
 * actions (send, note, handshake answered, success, failure) are returned for the caller to carry
 * out. A device handshake (oper_type 1) must come first: it fixes the peer deviceId, chooses PIN
 * pairing or trusted reconnect, and creates the AccessoryAuthenticator that then consumes every
 * oper_type 3 payload. All state lives in unsynchronized mutable fields. Once isFinished is set,
 * feed and onConnectionClosed return empty lists.
 */
package io.github.zalroza.openhc.core.auth

import io.github.zalroza.openhc.core.auth.hichain.CompactJson
import io.github.zalroza.openhc.core.auth.hichain.exactString
import io.github.zalroza.openhc.core.auth.hichain.parseJsonObject
import io.github.zalroza.openhc.core.auth.hichain.strictInt
import io.github.zalroza.openhc.core.common.MalformedMessageException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import java.security.SecureRandom

/**
 * 车机侧的认证会话。
 *
 * 它只处理最外层 `auth_json` 信封。设备握手完成后，`oper_type=3` 的内层字符串
 * 交给 [AccessoryAuthenticator]。
 */
class HiCarAuthSession(
    private val config: HiCarAuthConfig,
    private val authenticators: AccessoryAuthenticatorFactory,
    private val random: SecureRandom,
    private val deviceInfo: (PhoneHandshake) -> Map<String, String>,
) {
    private val framer = AuthJsonFramer()
    /**
     * Non-null only after a handshake has passed the connection and trust checks; while it is
     * null, oper_type 3 data throws.
     */
    private var authenticator: AccessoryAuthenticator? = null
    private var handshake: PhoneHandshake? = null
    private var mode: AuthMode? = null
    /**
     * Kept across resent handshakes, so a phone that resends with has_pin=true gets the same
     * random PIN, unless config.pin is set.
     */
    private var generatedPin: String? = null
    /** 已收到过认证库数据（oper_type=3）：之后不允许再重发设备握手。 */
    private var hiChainSeen = false
    /** 本轮认证连接上累计收过的设备握手（oper_type=1）次数。 */
    private var handshakes = 0
    var isFinished: Boolean = false
        private set

    fun feed(
        bytes: ByteArray,
        offset: Int = 0,
        length: Int = bytes.size - offset,
    ): List<HiCarAuthAction> {
        // A finished session ignores further bytes instead of throwing.
        if (isFinished) return emptyList()
        try {
            return buildList {
                for (text in framer.feed(bytes, offset, length)) {
                    // Stops at the first message that ends the session; texts already framed in
                    // the same chunk after it are dropped.
                    if (isFinished) break
                    addAll(onJsonMessage(text))
                }
            }
        } catch (exception: MalformedMessageException) {
            // Malformed input ends the session before the exception propagates, so later feed
            // calls return empty lists.
            isFinished = true
            throw exception
        }
    }

    /**
     * 认证连接关闭：尚未结束的会话返回 [AuthFailure.ConnectionClosed]
     * （[AuthFailure.ConnectionClosed.incompleteMessage] 表示分帧器里是否还留有未处理的数据）。幂等。
     */
    fun onConnectionClosed(): List<HiCarAuthAction> {
        if (isFinished) return emptyList()
        isFinished = true
        return listOf(
            HiCarAuthAction.Failed(AuthFailure.ConnectionClosed(incompleteMessage = framer.hasPendingData)),
        )
    }

    /**
     * Both oper_type (an integer) and data (a string) must be present; any other oper_type, for
     * example 2, throws.
     */
    internal fun onJsonMessage(text: String): List<HiCarAuthAction> {
        val root = parseJsonObject(text, "认证外层消息")
        val operType = root["oper_type"]?.strictInt() ?: throw MalformedMessageException("缺少整数 oper_type")
        val data = root.exactString("data") ?: throw MalformedMessageException("缺少字符串 data")
        return when (operType) {
            OPER_HANDSHAKE -> onHandshake(root, data)
            OPER_HICHAIN -> onHiChain(data)
            else -> throw MalformedMessageException("不支持的 oper_type: $operType")
        }
    }

    private fun onHandshake(
        root: JsonObject,
        data: String,
    ): List<HiCarAuthAction> {
        val device = parseJsonObject(data, "设备握手")
        val hasPin = device.booleanField("has_pin")
        val usbConnection = device.booleanField("usb_connection")
        val version = root.exactString("version")
        val exchange =
            "has_pin=$hasPin，usb_connection=$usbConnection，version=${version ?: "无"}"
        handshake?.let { first ->
            // 认证数据已经开始交换，或握手次数已达 MAX_HANDSHAKES，再收到设备握手就判失败。
            if (hiChainSeen || handshakes >= MAX_HANDSHAKES) {
                val why =
                    if (hiChainSeen) {
                        "认证数据已经开始交换"
                    } else {
                        "这条连接上已经握手 $handshakes 次"
                    }
                throw MalformedMessageException(
                    "本轮认证出现重复的设备握手（上次 has_pin=${first.hasPin}；这次 $exchange；$why）",
                )
            }
        }
        // Example: a 65-character id, or one containing a tab (0x09), is rejected.
        val deviceId =
            device.exactString("deviceId")?.takeIf { it.length in 1..64 && it.all { ch -> ch.code in 0x20..0x7e } }
                ?: throw MalformedMessageException("deviceId 必须是 1～64 个可打印 ASCII 字符")
        // 重发的握手必须来自同一台设备：deviceId 不同就拒绝。
        handshake?.let { first ->
            if (deviceId != first.deviceId) {
                throw MalformedMessageException(
                    "重发的设备握手换了 deviceId（上次 has_pin=${first.hasPin}；这次 $exchange）",
                )
            }
        }
        // Counted only after validation. With MAX_HANDSHAKES = 3, accepted handshakes raise the
        // count to 1, 2 and 3. A fourth then throws at the check above because 3 >= 3.
        handshakes++
        val resend =
            handshake?.let { first ->
                HiCarAuthAction.Note(
                    "手机在认证数据交换之前重发了设备握手（第 $handshakes 次；上次 has_pin=${first.hasPin}），" +
                        "按这次的握手重新应答",
                )
            }
        // 每次握手都把会话状态归零：authenticator 重建、mode 重算。
        authenticator = null
        mode = null
        // Recorded before the connection check, so a failed session still holds the latest
        // handshake.
        handshake = PhoneHandshake(deviceId, hasPin, usbConnection, version, device)
        // A transport mismatch between the phone and config ends the session immediately, and no
        // reply is sent.
        if (usbConnection != config.usbConnection) {
            isFinished = true
            return listOfNotNull(
                resend,
                HiCarAuthAction.Note("手机握手：$exchange"),
                HiCarAuthAction.Failed(AuthFailure.UnsupportedConnection),
            )
        }

        val pin =
            if (hasPin) {
                // PIN priority is the configured PIN, then one generated earlier in this session,
                // then a new random one that is saved for reuse.
                config.pin ?: generatedPin ?: PinCodes.random(random).also { generatedPin = it }
            } else {
                null
            }
        val accessoryAuth =
            authenticators.create(
                AccessoryAuthConfig(
                    service = config.service,
                    selfAuthId = config.selfAuthId,
                    peerAuthId = deviceId,
                    pin = pin,
                ),
            )
        // 没有 PIN 时，只有本机已有这台手机的配对记录才能继续认证。
        val handshakeNote =
            HiCarAuthAction.Note("手机握手：$exchange；本机有这台手机的配对记录=${accessoryAuth.peerTrusted}")
        // With has_pin true, the trust record is not consulted.
        if (!hasPin && !accessoryAuth.peerTrusted) {
            isFinished = true
            return listOfNotNull(
                resend,
                handshakeNote,
                HiCarAuthAction.Failed(AuthFailure.NotTrusted),
            )
        }
        authenticator = accessoryAuth
        val authMode = if (hasPin) AuthMode.PIN_PAIRING else AuthMode.TRUSTED_RECONNECT
        mode = authMode

        val response =
            buildString {
                // envelopeHead leaves the object open; the extra fields and the closing brace are
                // appended here. The result has the form
                // {"version":…,"discover_type":1,"oper_type":1,"data":"…","usb_connection":true,"pin_code":"…"},
                // and pin_code appears only when the config is USB.
                append(envelopeHead(OPER_HANDSHAKE, CompactJson.writeStringMap(deviceInfo(handshake!!))))
                append(",\"usb_connection\":").append(config.usbConnection)
                if (pin != null && config.usbConnection) {
                    append(",\"pin_code\":").append(CompactJson.quote(pin))
                }
                append('}')
            }
        // listOfNotNull drops the resend note on the first handshake.
        return listOfNotNull(
            resend,
            handshakeNote,
            HiCarAuthAction.Send(response.toByteArray(Charsets.UTF_8)),
            HiCarAuthAction.HandshakeAnswered(deviceId, authMode, pin),
        )
    }

    private fun onHiChain(data: String): List<HiCarAuthAction> {
        val auth = authenticator ?: throw MalformedMessageException("设备握手之前收到认证数据")
        // Set before the authenticator runs, so any later handshake is refused even if this call
        // throws.
        hiChainSeen = true
        // 加一行摘要，列出收到的和回出的认证库消息码。
        val incoming = messageCode(data)
        val outgoing = mutableListOf<String>()
        val actions = mutableListOf<HiCarAuthAction>()
        for (action in auth.onMessage(data)) {
            when (action) {
                is AccessoryAction.Send -> {
                    // Each outgoing library message is reparsed and rewritten compactly, then
                    // quoted into an oper_type 3 envelope; output that does not parse as an object
                    // throws MalformedMessageException.
                    val inner =
                        parseJsonObject(action.message, "认证库消息")
                            .also { outgoing += codeText(it["message"]?.strictInt()) }
                            .let(CompactJson::write)
                    val text = envelopeHead(OPER_HICHAIN, inner) + "}"
                    actions += HiCarAuthAction.Send(text.toByteArray(Charsets.UTF_8))
                }
                is AccessoryAction.Progress -> Unit
                is AccessoryAction.Succeeded -> {
                    // The !! reads below rely on handshake and mode being set; this holds because
                    // authenticator is only assigned after both.
                    isFinished = true
                    actions +=
                        HiCarAuthAction.Succeeded(
                            sessionKey = action.sessionKey,
                            peerAuthId = handshake!!.deviceId,
                            mode = mode!!,
                            phoneVersion = handshake!!.version,
                        )
                }
                is AccessoryAction.Failed -> {
                    isFinished = true
                    actions += HiCarAuthAction.Failed(action.failure)
                }
            }
        }
        // The summary note goes first so that it precedes the sends and the result it describes.
        actions.add(
            0,
            HiCarAuthAction.Note(
                "认证库消息：收到 $incoming，" + if (outgoing.isEmpty()) "不回" else "回 ${outgoing.joinToString("、")}",
            ),
        )
        return actions
    }

    /** 认证库消息的识别码（hex），解析不了就返回说明文字，不让摘要本身抛出异常。 */
    private fun messageCode(data: String): String =
        try {
            codeText(parseJsonObject(data, "认证库消息")["message"]?.strictInt())
        } catch (exception: MalformedMessageException) {
            "无法解析的消息"
        }

    /**
     * Example: 0x1A becomes "0x001A"; codes wider than four hex digits are kept whole.
     */
    private fun codeText(code: Int?): String = code?.let { "0x" + it.toString(16).uppercase().padStart(4, '0') } ?: "无消息码"

    private fun envelopeHead(
        operType: Int,
        data: String,
    ): String =
        buildString {
            // Values are written by hand in a fixed key order, and the data string is JSON-quoted
            // so nested JSON travels as one string field.
            append("{\"version\":").append(CompactJson.quote(config.envelopeVersion))
            append(",\"discover_type\":").append(DISCOVER_TYPE)
            append(",\"oper_type\":").append(operType)
            append(",\"data\":").append(CompactJson.quote(data))
        }

    private fun JsonObject.booleanField(name: String): Boolean {
        val primitive = this[name] as? JsonPrimitive
        // A string such as "true" is refused even though booleanOrNull would accept its content; a
        // missing or non-primitive field also throws, and JSON null throws below.
        if (primitive == null || primitive.isString) {
            throw MalformedMessageException("$name 必须是布尔值")
        }
        return primitive.booleanOrNull ?: throw MalformedMessageException("$name 必须是布尔值")
    }

    private companion object {
        const val DISCOVER_TYPE = 1
        const val OPER_HANDSHAKE = 1
        const val OPER_HICHAIN = 3
        /** 一条认证连接上允许的设备握手次数上限。见 [onHandshake]。 */
        const val MAX_HANDSHAKES = 3
    }
}
