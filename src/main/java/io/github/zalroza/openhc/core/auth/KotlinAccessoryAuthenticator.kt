/*
 * Runs one accessory-side HiChain authentication session. onMessage parses each JSON envelope and
 * handles the peer's failure notice itself. Every other message goes to receive, which runs
 * deserialize, navigate, checkMessageSupport, buildObject, process and setResult in that order.
 * The fields state and lastState, the lazily built pake or sts server, the announced operationCode
 * and the pending sessionKey carry progress from one message to the next. A PAKE start and confirm
 * followed by EXCHANGE commits a new pairing to the TrustStore, while STS start and ack
 * authenticate a stored peer. Each path that ends the session calls finish.
 */
package io.github.zalroza.openhc.core.auth

import io.github.zalroza.openhc.core.auth.crypto.Ed25519Keys
import io.github.zalroza.openhc.core.auth.crypto.Modp
import io.github.zalroza.openhc.core.auth.crypto.X25519Keys
import io.github.zalroza.openhc.core.auth.hichain.ExchangeMessage
import io.github.zalroza.openhc.core.auth.hichain.ExchangeServer
import io.github.zalroza.openhc.core.auth.hichain.HcFailure
import io.github.zalroza.openhc.core.auth.hichain.HiChainBuild
import io.github.zalroza.openhc.core.auth.hichain.HiChainCode
import io.github.zalroza.openhc.core.auth.hichain.HiChainParse
import io.github.zalroza.openhc.core.auth.hichain.PakeEndRequest
import io.github.zalroza.openhc.core.auth.hichain.PakeServer
import io.github.zalroza.openhc.core.auth.hichain.PakeStartRequest
import io.github.zalroza.openhc.core.auth.hichain.StsEndRequest
import io.github.zalroza.openhc.core.auth.hichain.StsServer
import io.github.zalroza.openhc.core.auth.hichain.StsStartRequest
import io.github.zalroza.openhc.core.auth.hichain.draw
import io.github.zalroza.openhc.core.auth.hichain.field
import io.github.zalroza.openhc.core.auth.hichain.numberAsInt
import io.github.zalroza.openhc.core.auth.hichain.parseJsonObject
import io.github.zalroza.openhc.core.auth.hichain.strictInt
import io.github.zalroza.openhc.core.common.MalformedMessageException

import java.security.SecureRandom

import kotlinx.serialization.json.JsonObject

/**
 * 纯 Kotlin 的配件侧认证器：以状态机处理 HiChain 认证消息
 * （PAKE / EXCHANGE / STS），并通过 [AccessoryAction] 返回待发送的消息、
 * 进度以及最终结果（成功时携带会话密钥）。
 *
 * 配对成功后的对端公钥通过 [TrustStore] 持久化。
 */
internal class KotlinAccessoryAuthenticator(
    config: AccessoryAuthConfig,
    private val trustStore: TrustStore,
    private val random: SecureRandom,
) : AccessoryAuthenticator {

    /**
     * Scopes every trust store lookup in this class, both for the local identity and for the peer.
     */
    private val serviceId: ServiceId = ServiceId.of(config.service)
    /**
     * The same selfId bytes are used for the identity lookup and passed to both PakeServer and
     * StsServer.
     */
    private val selfId: ByteArray = config.selfAuthId.toByteArray(Charsets.US_ASCII)
    private val peerId: ByteArray = config.peerAuthId.toByteArray(Charsets.US_ASCII)
    /**
     * When pin is null, confirm refuses the BIND operation, so a PAKE start announcing it fails
     * with SERVICE_CONFIRM_ERROR.
     */
    private val pin: ByteArray? = config.getPin()

    // ---- 状态机 -------------------------------------------

    private enum class StateMachineState { INIT, KEY_AGREEMENT, OPERATION, OVER }

    /**
     * A state change records the old state in lastState, and checkMessageSupport accepts either
     * one. For example, after PAKE_CLIENT_CONFIRM moves KEY_AGREEMENT to OPERATION, lastState
     * KEY_AGREEMENT still lets PAKE messages pass the state gate.
     */
    private var state = StateMachineState.INIT
    private var lastState = StateMachineState.INIT

    // ---- 阶段插槽 --------------------------

    private var pake: PakeServer? = null

    // 收到 PAKE 响应类消息后置位；此后不能再建立 STS 服务端。
    private var pakeClientBuilt = false
    /**
     * At most one of pake and sts is ever created per session; buildObject enforces this.
     */
    private var sts: StsServer? = null

    // 对端在 PAKE/STS 开始消息中宣告的操作码。
    private var operationCode = 0

    // ---- 本地身份 -------------------------------------------------

    private val identity: LocalIdentity =
        trustStore.findLocalIdentity(serviceId, selfId)
            ?: LocalIdentity(serviceId, selfId, random.draw(32))

    /** 对端是否已在信任存储中。 */
    override val peerTrusted: Boolean = trustStore.findPeer(serviceId, peerId) != null

    /**
     * Set only by finish. Once it is true, onMessage ignores every further message.
     */
    override var isFinished = false
        private set

    // PAKE 或 STS 完成后得到的会话密钥。
    private var sessionKey: ByteArray? = null

    /**
     * 状态机入口：处理对端发来的一条认证消息，返回需要执行的动作。
     * 认证结束后不再处理任何消息。
     */
    override fun onMessage(message: String): List<AccessoryAction> {
        // Ignored messages produce no actions at all, not even a failure notice.
        if (isFinished) return emptyList()

        // 解析信封并读取整数 `"message"` 字段；畸形信封抛出
        // MalformedMessageException，并结束会话。
        val root: JsonObject
        // When the envelope is malformed, the session is finished before the exception is
        // rethrown. The caller sees the exception and the instance is terminal.
        val code: Int
        try {
            root = parseJsonObject(message, "认证消息")
            // Only a strict integer is accepted here. A missing or non-integer field is treated as
            // malformed.
            code = root["message"].strictInt()
                ?: throw MalformedMessageException("认证消息缺少整数 message 字段")
        } catch (error: MalformedMessageException) {
            finish()
            throw error
        }

        // 协商失败消息：携带对端错误码，直接结束。
        if (code == HiChainCode.INFORM_MESSAGE) {
            // Falls back to INPUT_ERROR's code when the payload is not an object or numberAsInt
            // yields no value. No inform message is sent back for a peer-reported failure.
            val errorCode = ((root["payload"] as? JsonObject)?.get("errorCode")).numberAsInt()
                ?: HcError.INPUT_ERROR.code
            finish()
            return listOf(AccessoryAction.Failed(AuthFailure.Peer(errorCode)))
        }

        // Response-type messages also reach receive, where process turns them into failures.
        return receive(root)
    }

    /**
     * 依次执行反序列化、导航与消息检查、对象构建和消息处理，
     * 成功后调用 setResult 推进状态机。任何失败都会把状态置为 OVER；
     * [HcFailure] 会先向对端发送错误通知，[SilentFailure] 则不发送。
     */
    private fun receive(root: JsonObject): List<AccessoryAction> {
        // Holds at most two actions: a Send followed by Succeeded, Failed or Progress, or an
        // inform Send followed by Failed.
        val responses = ArrayList<AccessoryAction>(2)
        var error: HcError? = null
        var silent = false
        var code = -1

        // The do/while(false) block lets each step break straight to the shared error handling
        // below. SilentFailure sets silent so that no inform message is queued.
        do {
            // 步骤 1：Deserialize
            val parsed = try {
                // An absent message code becomes -1, which deserialize rejects with
                // BUILD_OBJECT_FAILED.
                code = root.field("message").numberAsInt() ?: -1
                deserialize(code, root)
            } catch (failure: HcFailure) {
                error = failure.error
                break
            } catch (failure: SilentFailure) {
                error = failure.error
                silent = true
                break
            }

            // 步骤 2：Navigate + CheckMessageSupport，然后构建对象
            try {
                // Navigation, the state and operation gates, and lazy server creation must all
                // succeed before process touches pake or sts.
                val relation = navigate(code)
                checkMessageSupport(relation, parsed)
                buildObject(relation)
            } catch (failure: HcFailure) {
                error = failure.error
                break
            } catch (failure: SilentFailure) {
                error = failure.error
                silent = true
                break
            }

            // 步骤 3：Process，产生待发送消息
            try {
                // The peer-bound JSON string produced by the PAKE, EXCHANGE or STS server is
                // wrapped as a Send action.
                responses.add(AccessoryAction.Send(process(parsed)))
            } catch (failure: HcFailure) {
                error = failure.error
                break
            } catch (failure: SilentFailure) {
                error = failure.error
                // No break is needed here because this is the last step inside the block.
                silent = true
            }
        } while (false)

        if (error != null) {
            if (!silent) {
                // The inform Send is queued before Failed, so a caller working through the list in
                // order notifies the peer first.
                responses.add(AccessoryAction.Send(HiChainBuild.inform(error.code)))
            }
            // 第 4 步：错误 → OVER。
            lastState = state
            // OVER is terminal because finish also sets isFinished.
            state = StateMachineState.OVER
            // Wipes the key material of whichever PAKE or STS server was built.
            finish()
            responses.add(AccessoryAction.Failed(AuthFailure.Local(error)))
            return responses
        }

        // 第 4 步：setResult。
        setResult(code, responses)
        // On success, the list holds the server's reply plus the Progress or terminal action added
        // by setResult.
        return responses
    }

    // ---- 第一步：Deserialize ---------------------------------------------------

    private fun deserialize(code: Int, root: JsonObject): Parsed {
        // Rejects the -1 sentinel produced when the envelope had no numeric message code.
        if (code == -1) throw HcFailure(HcError.BUILD_OBJECT_FAILED)

        // A payload that is present but not a JSON object becomes null here, and deserializeParse
        // then rejects it.
        val element = root.field("payload") ?: throw HcFailure(HcError.BUILD_OBJECT_FAILED)
        val payload = element as? JsonObject

        return when (code) {
            // Each supported request code maps to its own typed Parsed subclass, which process
            // dispatches on later.
            HiChainCode.PAKE_REQUEST -> Parsed.PakeStart(deserializeParse(payload, HiChainParse::pakeRequest))
            HiChainCode.PAKE_CLIENT_CONFIRM -> Parsed.PakeEnd(deserializeParse(payload, HiChainParse::pakeClientConfirm))
            HiChainCode.EXCHANGE_REQUEST -> Parsed.Exchange(deserializeParse(payload, HiChainParse::exchange))
            HiChainCode.AUTH_START_REQUEST -> Parsed.StsStart(deserializeParse(payload, HiChainParse::authStartRequest))
            HiChainCode.AUTH_ACK_REQUEST -> Parsed.StsEnd(deserializeParse(payload, HiChainParse::authAckRequest))

            // 已知但配件侧不处理的消息类型。
            HiChainCode.ADD_AUTHINFO_REQUEST,
            HiChainCode.REMOVE_AUTHINFO_REQUEST,
            HiChainCode.ADD_AUTHINFO_RESPONSE,
            HiChainCode.REMOVE_AUTHINFO_RESPONSE,
            HiChainCode.SEC_CLONE_START_REQUEST,
            HiChainCode.SEC_CLONE_ACK_REQUEST,
            -> throw HcFailure(HcError.BUILD_OBJECT_FAILED)

            // 对端响应消息：只校验负载。
            HiChainCode.PAKE_RESPONSE,
            HiChainCode.PAKE_SERVER_CONFIRM_RESPONSE,
            HiChainCode.EXCHANGE_RESPONSE,
            HiChainCode.AUTH_START_RESPONSE,
            HiChainCode.AUTH_ACK_RESPONSE,
            -> {
                // Response payloads are only validated and then reduced to their code. Process
                // turns every Response into a failure.
                deserializeParse(payload) { HiChainParse.validateResponse(code, it) }
                Parsed.Response(code)
            }

            else -> throw HcFailure(HcError.UNKNOW_MESSAGE)
        }
    }

    /** 负载不是对象或解析失败时，统一报 BUILD_OBJECT_FAILED。 */
    private fun <T> deserializeParse(json: JsonObject?, parse: (JsonObject) -> T): T {
        // Parse errors are reported as an HcFailure, so receive sends an inform message rather
        // than letting MalformedMessageException escape.
        if (json == null) throw HcFailure(HcError.BUILD_OBJECT_FAILED)
        return try {
            parse(json)
        } catch (e: MalformedMessageException) {
            throw HcFailure(HcError.BUILD_OBJECT_FAILED)
        }
    }

    // ---- 第二步：Navigate + CheckMessageSupport + BuildObject --------------------

    private fun navigate(code: Int): Relation {
        // Bit 0x8000 is masked off before the module lookup. The step comes from the low four
        // bits. For example, code 0x8013 gives value 0x0013, step 3 and isRequest false.
        val value = code and 0x7FFF
        val modular = when (value) {
            HiChainCode.PAKE_REQUEST, HiChainCode.PAKE_CLIENT_CONFIRM -> Modular.PAKE
            HiChainCode.EXCHANGE_REQUEST -> Modular.EXCHANGE
            HiChainCode.AUTH_START_REQUEST, HiChainCode.AUTH_ACK_REQUEST -> Modular.STS
            else -> Modular.OTHER
        }
        return Relation(
            modular = modular,
            step = code and 0x0F,
            // 0x8000 位标记响应消息。
            isRequest = (code and 0x8000) == 0,
        )
    }

    /**
     * Runs the state gate first and the operation gate second. A start message records its
     * operation code here, before any server exists.
     */
    private fun checkMessageSupport(relation: Relation, msg: Parsed) {
        // (a) 状态门：PAKE/STS 消息只在 INIT/KEY_AGREEMENT 中接受，
        // 其余消息只在 KEY_AGREEMENT/OPERATION 中接受（当前或上一个状态满足即可）。
        val allowed = if (relation.modular == Modular.PAKE || relation.modular == Modular.STS) {
            state == StateMachineState.INIT || state == StateMachineState.KEY_AGREEMENT ||
                lastState == StateMachineState.INIT || lastState == StateMachineState.KEY_AGREEMENT
        } else {
            state == StateMachineState.KEY_AGREEMENT || state == StateMachineState.OPERATION ||
                lastState == StateMachineState.KEY_AGREEMENT || lastState == StateMachineState.OPERATION
        }
        // A message from the wrong phase, such as EXCHANGE while still in INIT, ends the session
        // with STATE_ERROR.
        if (!allowed) throw HcFailure(HcError.STATE_ERROR)

        // (b) 操作门：开始消息必须宣告受支持的操作码；其余消息须与已宣告的操作码一致。
        val wire = when (msg) {
            is Parsed.PakeStart -> msg.request.operationCode.takeIf {
                // Any other announced operation becomes the INVALID_OPERATION sentinel. Non-start
                // messages yield 0, which means no announcement was made.
                it == HcOperation.BIND || it == HcOperation.AUTH_KEY_AGREEMENT
            } ?: INVALID_OPERATION

            is Parsed.StsStart -> msg.request.operationCode.takeIf { it in STS_OPERATIONS } ?: INVALID_OPERATION

            else -> 0
        }
        if (wire == INVALID_OPERATION) throw HcFailure(HcError.OPERATION_CODE_ERROR)
        // A later start message can overwrite operationCode, but only after confirm accepts its
        // operation.
        if (wire != 0) {
            if (!confirm(wire)) throw HcFailure(HcError.SERVICE_CONFIRM_ERROR)
            operationCode = wire
        } else if (!legal(operationCode, relation.modular)) {
            throw HcFailure(HcError.MESSAGE_INCONSISTENCY)
        }
    }

    /** 操作 1 需要 PIN，操作 2 需要对端已受信任，其余操作一律拒绝。 */
    private fun confirm(operation: Int): Boolean = when (operation) {
        HcOperation.BIND -> pin != null
        // peerTrusted is fixed at construction, so a pairing committed during this session does
        // not change it.
        HcOperation.AUTHENTICATE -> peerTrusted
        else -> false
    }

    /** 已宣告的操作码必须与当前消息所属模块匹配。 */
    private fun legal(operation: Int, modular: Modular): Boolean = when (modular) {
        Modular.PAKE -> operation == HcOperation.BIND || operation == HcOperation.AUTH_KEY_AGREEMENT
        Modular.EXCHANGE -> operation == HcOperation.BIND
        Modular.STS -> operation in STS_OPERATIONS
        Modular.OTHER -> false
    }

    /**
     * Creates a server lazily on the first request of its module and reuses it for the following
     * messages.
     */
    private fun buildObject(relation: Relation) {
        when (relation.modular) {
            Modular.PAKE -> {
                if (relation.isRequest) {
                    if (pake == null) {
                        // PAKE 与 STS 不能在同一会话中并存。
                        if (sts != null) throw HcFailure(HcError.REPEATED_REFERENCE)
                        // The same PakeServer later answers PAKE_CLIENT_CONFIRM and supplies the
                        // plugin for EXCHANGE.
                        pake = PakeServer(pin ?: ByteArray(0), SESSION_KEY_LENGTH, selfId, random)
                    }
                } else if (!pakeClientBuilt) {
                    if (sts != null) throw HcFailure(HcError.REPEATED_REFERENCE)
                    // Once set, this flag also blocks a later STS server in this session, even
                    // though no PAKE server was built.
                    pakeClientBuilt = true
                }
            }
            Modular.EXCHANGE, Modular.OTHER -> Unit
            Modular.STS -> {
                // STS response messages are rejected outright, whether or not a server exists.
                if (!relation.isRequest) throw HcFailure(HcError.REPEATED_REFERENCE)
                if (sts == null) {
                    if (pake != null || pakeClientBuilt) throw HcFailure(HcError.REPEATED_REFERENCE)
                    // The peer key supplier is evaluated whenever StsServer calls it, so it reads
                    // the trust store at that moment.
                    sts = StsServer(
                        selfId,
                        peerId,
                        SESSION_KEY_LENGTH,
                        identity,
                        random,
                        { trustStore.findPeer(serviceId, peerId)?.publicKey },
                    )
                }
            }
        }
    }

    // ---- 第三步：Process ---------------------------------------------------

    private fun process(msg: Parsed): String = when (msg) {
        is Parsed.PakeStart -> pake!!.startResponse(msg.request)
        is Parsed.PakeEnd -> {
            // The reply is computed before serviceKey is read.
            val response = pake!!.endResponse(msg.request)
            // copyOf gives sessionKey its own array, separate from the server that finish later
            // wipes.
            sessionKey = pake!!.serviceKey.copyOf()
            response
        }
        is Parsed.Exchange -> exchange(msg.request)
        is Parsed.StsStart -> sts!!.startResponse(msg.request)
        is Parsed.StsEnd -> {
            val response = sts!!.endResponse(msg.request)
            sessionKey = sts!!.serviceKey.copyOf()
            response
        }
        is Parsed.Response -> when (msg.code) {
            // PAKE responses are answered with an inform message; EXCHANGE_RESPONSE ends the
            // session silently.
            HiChainCode.PAKE_RESPONSE, HiChainCode.PAKE_SERVER_CONFIRM_RESPONSE -> throw HcFailure(HcError.PROTOCOL_STATE_ERROR)
            HiChainCode.EXCHANGE_RESPONSE -> throw SilentFailure(HcError.PAKE_OBJECT_ERROR)
            else -> throw HcFailure(HcError.INNER_ERROR)
        }
    }

    /**
     * 通过 [ExchangeServer.respond] 完成 EXCHANGE 握手，并把对端公钥
     * 作为受信任对端持久化；保存失败时报 SAVE_LTPK_FAILED。
     */
    private fun exchange(request: ExchangeMessage): String {
        // EXCHANGE is only valid after a PAKE server was built earlier in this same session.
        val plugin = pake ?: throw HcFailure(HcError.PAKE_OBJECT_ERROR)
        val outcome = ExchangeServer.respond(plugin, request, identity, random)

        val peer = try {
            // If TrustedPeer rejects the peer id or key with IllegalArgumentException, this is
            // reported as SAVE_LTPK_FAILED.
            TrustedPeer(serviceId, outcome.peerAuthId, outcome.peerPublicKey)
        } catch (e: IllegalArgumentException) {
            throw HcFailure(HcError.SAVE_LTPK_FAILED)
        }

        try {
            // Any exception from the store is mapped to SAVE_LTPK_FAILED, and the EXCHANGE reply
            // is then not sent.
            trustStore.commitPairing(identity, peer)
        } catch (e: Exception) {
            throw HcFailure(HcError.SAVE_LTPK_FAILED)
        }
        return outcome.response
    }

    // ---- setResult ------

    private fun setResult(receivedCode: Int, responses: MutableList<AccessoryAction>) {
        // nextCode is the progress step to report, and 0 means authentication is complete.
        // Unlisted codes add no action.
        val (nextCode, targetState) = when (receivedCode) {
            HiChainCode.PAKE_REQUEST -> 2 to StateMachineState.KEY_AGREEMENT
            HiChainCode.PAKE_CLIENT_CONFIRM -> 3 to StateMachineState.OPERATION
            HiChainCode.EXCHANGE_REQUEST -> 0 to StateMachineState.OVER
            HiChainCode.AUTH_START_REQUEST -> 2 to StateMachineState.KEY_AGREEMENT
            HiChainCode.AUTH_ACK_REQUEST -> 3 to StateMachineState.OPERATION
            else -> return
        }

        // For example, an STS ack under AUTHENTICATE targets OPERATION but jumps straight to OVER
        // with code 0. A BIND PAKE confirm moves to OPERATION, reports Progress(3), and EXCHANGE
        // then finishes with code 0.
        val finalCode =
            if (targetState == StateMachineState.OPERATION && (operationCode == HcOperation.AUTHENTICATE || operationCode == HcOperation.AUTH_KEY_AGREEMENT)) {
                // 操作 2 与 6 在进入 OPERATION 时即结束认证。
                if (state != StateMachineState.OVER) {
                    // Guarded so that lastState keeps the earlier state if already OVER.
                    lastState = state
                    state = StateMachineState.OVER
                }
                0
            } else {
                // Re-entering the same state leaves lastState unchanged.
                if (state != targetState) {
                    lastState = state
                    state = targetState
                }
                nextCode
            }

        if (finalCode == 0) {
            // The field is cleared before finish, so the key is held only by the Succeeded action.
            val key = sessionKey
            sessionKey = null
            finish()
            responses.add(
                // 会话密钥缺失或长度不对时按内部错误失败。
                if (key != null && key.size == SESSION_KEY_LENGTH) {
                    AccessoryAction.Succeeded(key)
                } else {
                    AccessoryAction.Failed(AuthFailure.Local(HcError.INNER_ERROR))
                },
            )
        } else {
            // Progress carries 2 after a start request and 3 after a confirm or ack that does not
            // finish.
            responses.add(AccessoryAction.Progress(finalCode))
        }
    }

    /**
     * Marks the session finished and wipes any server that was built.
     */
    private fun finish() {
        // 结束会话并擦除 PAKE/STS 服务端中的密钥材料。
        isFinished = true
        pake?.wipe()
        sts?.wipe()
    }

    // ---- 内部类型 -------------------------------------------------------

    private enum class Modular { PAKE, STS, EXCHANGE, OTHER }

    /** 消息类型导航结果：所属模块、步骤号以及是否为请求。 */
    private class Relation(val modular: Modular, val step: Int, val isRequest: Boolean)

    /** 终止会话但不向对端发送错误通知的故障。 */
    private class SilentFailure(val error: HcError) : RuntimeException() {
        /**
         * Returns itself without capturing a stack trace. Every SilentFailure is thrown by process
         * and caught in receive.
         */
        override fun fillInStackTrace(): Throwable = this
    }

    /** 强类型信封（Deserialize 第一步的产物）；后续按类型分派。 */
    private sealed class Parsed {
        /** 对端响应消息，只保留消息码。 */
        class Response(val code: Int) : Parsed()
        /**
         * Each request subclass holds the already-parsed payload for exactly one message code.
         */
        class PakeStart(val request: PakeStartRequest) : Parsed()
        class PakeEnd(val request: PakeEndRequest) : Parsed()
        class Exchange(val request: ExchangeMessage) : Parsed()
        class StsStart(val request: StsStartRequest) : Parsed()
        class StsEnd(val request: StsEndRequest) : Parsed()
    }

    // ---- 公共常量 ----------------------------------------------------------

    companion object {
        /**
         * Succeeded is only emitted for a key of exactly this many bytes. The same length is
         * passed to both servers.
         */
        const val SESSION_KEY_LENGTH = 16
        /**
         * Cannot collide with the 0 that checkMessageSupport uses for non-start messages.
         */
        private const val INVALID_OPERATION = -1
        /**
         * The operations an STS start may announce. legal also uses this set for later STS
         * messages.
         */
        private val STS_OPERATIONS = setOf(
            HcOperation.AUTHENTICATE,
            HcOperation.ADD_AUTHINFO,
            HcOperation.REMOVE_AUTHINFO,
            HcOperation.UNBIND,
            HcOperation.SEC_CLONE_OP,
        )

        /** 创建认证器工厂：每个配置都构建一个新的状态机。 */
        fun factory(trustStore: TrustStore, random: SecureRandom): AccessoryAuthenticatorFactory =
            AccessoryAuthenticatorFactory { config -> KotlinAccessoryAuthenticator(config, trustStore, random) }

        /**
         * 预先执行一次 [Ed25519Keys.sign]、[X25519Keys.publicKey]、[Modp.modPow]
         * 与 [HiChainBuild.inform]，使类加载与首次执行开销不落在认证过程中。
         */
        fun warmUp() {
            // The inputs are dummies and the results are thrown away; only running the code paths
            // matters.
            Ed25519Keys.sign(ByteArray(32), byteArrayOf())
            X25519Keys.publicKey(ByteArray(32))
            Modp.modPow(byteArrayOf(2), byteArrayOf(2), 384)
            HiChainBuild.inform(0)
        }
    }
}
