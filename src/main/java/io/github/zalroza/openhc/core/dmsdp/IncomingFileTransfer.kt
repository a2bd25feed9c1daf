/*
 * Drives the receiving side of a phone-to-car file send as a pure state machine. onManagement
 * answers the management handshake and, when the phone names ports, queues Connect actions;
 * onConnected, feed and onClosed then track the file control and file data links. Control frames
 * move a single Offer through OFFERED, RECEIVING and COMPLETING, and the user-facing accept,
 * reject, cancel and confirmSaved calls and tick answer on the control link. Data frames are
 * accepted only in RECEIVING and are streamed out as FileStarted, FileChunk and FileFinished
 * events. Any protocol breach goes through channelError, which drops the offer and closes both
 * links.
 */
package io.github.zalroza.openhc.core.dmsdp

import io.github.zalroza.openhc.core.common.MalformedMessageException
import io.github.zalroza.openhc.core.common.codec.JsonCodec
import io.github.zalroza.openhc.core.common.codec.ReceiveBuffer
import io.github.zalroza.openhc.core.dmsdp.DmsdpSession.Outputs
import java.text.Normalizer
import java.util.Locale
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * 手机发文件过来时的被动接收端。
 *
 * 管理消息里交换能力和网络信息（各自的 IP），手机给出端口后由我们去连 **文件控制** 连接和
 * **文件数据** 连接。数据连接上文件一份接一份地来：每份前面是 4 字节小端长度加文件名，
 * 接着是清单上这份文件长度的内容；清单里的文件都收齐了，这次发送才算结束。
 *
 * 不碰 IO、不碰线程：字节由调用方喂进来，要发的字节、要建/关的连接和事件都交给 [Outputs]。
 */
public class IncomingFileTransfer(
    private val config: DmsdpConfig,
    private val options: DmsdpConfig.FileShare,
) {
    /**
     * 这一趟文件走到哪一步。OFFERED 等用户接受（超时就不要了）、RECEIVING 等数据（按空闲超时算）、
     * COMPLETING 已经收齐了，等用户确认保存。
     */
    private enum class Stage { OFFERED, RECEIVING, COMPLETING }

    /**
     * State of one file connection: NONE means no connection is wanted, so bytes for it are
     * dropped, a late connect result is answered with a Close and a close notice is ignored.
     */
    private enum class Link { NONE, CONNECTING, CONNECTED }

    /**
     * Link states are reset to NONE by closeData and channelError before they queue a Close, so
     * the onClosed that follows returns early instead of reporting a failure.
     */
    private var controlLink = Link.NONE
    private var dataLink = Link.NONE

    /**
     * Holds bytes of partial frames per connection; whole frames are consumed as soon as they are
     * complete, so anything left over is an unfinished header or message.
     */
    private val controlBuffer = ReceiveBuffer()
    private val dataBuffer = ReceiveBuffer()

    /**
     * These flags stay true for the life of the instance, so repeated management commands 1, 2 and
     * 9 are accepted without answering or reporting again.
     */
    private var capabilityAnnounced = false
    private var networkReplied = false
    private var supported = false

    /**
     * One file send from the phone; the sizes in files are checked against the bytes that arrive
     * on the data link.
     */
    private class Offer(
        val id: Long,
        // 清单原样顺序：文件名 → 长度。
        val files: LinkedHashMap<String, Long>,
        val offeredAt: Long,
    ) {
        /**
         * Starts at OFFERED; accept moves it to RECEIVING and readData moves it to COMPLETING once
         * every file is finished.
         */
        var stage: Stage = Stage.OFFERED

        /**
         * Start of the idle window in RECEIVING; refreshed by accept, the 106 start notice, each
         * file header and each chunk.
         */
        var lastActivity: Long = offeredAt

        /**
         * Names whose content has fully arrived; comparing its size with files.size tells when the
         * manifest is settled.
         */
        val finished = HashSet<String>()
        /**
         * Name of the file whose content is being read, or null while the next header is awaited;
         * remaining counts the bytes still due for it.
         */
        var current: String? = null
        var remaining: Long = 0
    }

    /**
     * At most one offer exists at a time; a new manifest while this is non-null is a protocol
     * error.
     */
    private var offer: Offer? = null
    /**
     * Grows by one per manifest, so an id passed to accept, reject or cancel for an offer that
     * already ended matches nothing and is ignored.
     */
    private var nextOfferId = 1L

    /** 接受之后等对方的开始通知（106）。 */
    private var expectStart = false

    /**
     * 下一个超时到期的时刻。等用户接受从收到清单算，等数据从最后一次动静算；收齐之后不计时。
     */
    public val nextDeadlineMillis: Long?
        get() = when (offer?.stage) {
            // With offeredAt 1000 and an offer timeout of 30000 the deadline is 31000; tick
            // compares against this same value.
            Stage.OFFERED -> offer!!.offeredAt + options.offerTimeoutMillis
            Stage.RECEIVING -> offer!!.lastActivity + options.idleTimeoutMillis
            else -> null
        }

    /**
     * 处理一条管理消息。不归文件分享管的返回 false。payload 是单字节命令或 JSON 对象。
     */
    public fun onManagement(
        payload: ByteArray,
        sendManagement: (ByteArray) -> Unit,
        out: Outputs,
    ): Boolean {
        // Both payload forms are reduced to a command string plus a JSON object, so the dispatch
        // below serves either form.
        val cmd: String
        val json: JsonObject
        // A one-byte payload is a bare ASCII digit with no JSON; only 1, 2 and 9 are taken in that
        // form, and any other byte is left to other handlers.
        if (payload.size == 1) {
            cmd = when (payload[0].toInt().toChar()) {
                '1' -> "1"
                '2' -> "2"
                '9' -> "9"
                else -> return false
            }
            json = JsonObject(emptyMap())
        } else {
            // A payload that is not a valid JSON object is treated as meant for file sharing and
            // fails the whole channel, which is why true is returned.
            json = try {
                parseJson(payload, "文件管理消息") as? JsonObject
                    ?: throw MalformedMessageException("文件管理消息不是 JSON 对象")
            } catch (e: MalformedMessageException) {
                // 格式不对就关掉整个文件分享通道。
                channelError(e.message ?: "文件管理消息格式不对", out)
                return true
            }
            val cmdId = json["cmdId"] as? JsonPrimitive ?: return false
            // cmdId may be a string or a JSON number: the number 7 becomes "7", while a
            // non-integer number or a missing cmdId hands the message back with false.
            cmd = if (!cmdId.isString) cmdId.longOrNull?.toString() ?: return false else cmdId.content
            if (cmd !in KNOWN_COMMANDS) return false
        }

        // Commands 1, 2 and 9 act once per instance, and 7 and 8 are ignored by requestConnect
        // when that link is already connecting or connected.
        when (cmd) {
            "1" -> if (!capabilityAnnounced) {
                // 能力通知只带 cmdId。
                sendManagement(JsonCodec.encodeToUtf8(buildJsonObject { put("cmdId", "9") }))
                capabilityAnnounced = true
            }

            "2" -> if (!networkReplied) {
                // 回网络信息：车机和手机各自的 IP。
                sendManagement(
                    JsonCodec.encodeToUtf8(
                        buildJsonObject {
                            put("cmdId", "2")
                            put("version", NETWORK_INFO_VERSION)
                            putJsonObject("info") {
                                put("carIp", config.localIp)
                                put("phoneIp", config.phoneIp)
                            }
                        },
                    ),
                )
                networkReplied = true
            }

            "9" -> if (!supported) {
                supported = true
                out.event(DmsdpEvent.FileShareSupported)
            }

            "7", "8" -> {
                // 手机给出文件控制（7）或文件数据（8）连接的端口。
                val port = parsePort(json["port"])
                // parsePort yields null for anything outside 1..65535, and a bad port fails the
                // channel instead of being skipped.
                if (port == null) {
                    channelError("文件分享手机端口无效", out)
                } else {
                    requestConnect(if (cmd == "7") DmsdpChannel.FILE_CONTROL else DmsdpChannel.FILE_DATA, port, out)
                }
            }
        }
        return true
    }

    /**
     * 去连手机给的端口；这条连接已经在连或连上了就不再连。
     */
    private fun requestConnect(channel: DmsdpChannel, port: Int, out: Outputs) {
        // Guarding on the link state means a repeated port message never opens a second connection
        // for the same channel.
        if (linkOf(channel) != Link.NONE) return
        setLink(channel, Link.CONNECTING)
        out.add(DmsdpAction.Connect(channel, port))
    }

    /** 文件连接连上了；已经不要的连接直接关掉。 */
    public fun onConnected(channel: DmsdpChannel, out: Outputs) {
        // NONE here means the link was given up while it was connecting, for example by
        // channelError, so the fresh connection is closed at once.
        when (linkOf(channel)) {
            Link.CONNECTING -> setLink(channel, Link.CONNECTED)
            Link.NONE -> out.add(DmsdpAction.Close(channel))
            Link.CONNECTED -> throw IllegalStateException("$channel 已经连上了")
        }
    }

    /**
     * 文件连接断了。控制连接一断整个通道作废；数据连接在还没收齐时断开也算失败。
     */
    public fun onClosed(channel: DmsdpChannel, out: Outputs) {
        // A link already at NONE was closed by this class itself, so its close notice is not a
        // failure.
        if (linkOf(channel) == Link.NONE) return
        setLink(channel, Link.NONE)
        if (channel == DmsdpChannel.FILE_CONTROL) {
            controlBuffer.clear()
            channelError("文件分享控制连接已断开", out)
            return
        }

        // Chunks are consumed as they arrive, so leftover bytes can only be an incomplete file
        // name header.
        val hadPartial = dataBuffer.size > 0
        dataBuffer.clear()
        val leaving = offer?.stage
        // A data close while COMPLETING or with no offer is normal; during OFFERED or RECEIVING
        // the files cannot all have arrived.
        if (hadPartial || leaving == Stage.OFFERED || leaving == Stage.RECEIVING) {
            channelError("文件数据未完整接收就断开了", out)
        }
    }

    public fun feed(channel: DmsdpChannel, data: ByteArray, offset: Int, length: Int, nowMillis: Long, out: Outputs) {
        // Bytes for a link that is not connected, including one just reset by channelError, are
        // dropped.
        if (linkOf(channel) != Link.CONNECTED) return
        try {
            if (channel == DmsdpChannel.FILE_CONTROL) {
                controlBuffer.append(data, offset, length)
                readControl(nowMillis, out)
            } else {
                dataBuffer.append(data, offset, length)
                readData(nowMillis, out)
            }
        } catch (e: MalformedMessageException) {
            channelError(e.message ?: "文件分享数据格式不对", out)
        }
    }

    private fun readControl(nowMillis: Long, out: Outputs) {
        // Frames are a 4-byte little-endian length plus UTF-8 JSON; the loop stops when less than
        // a whole frame is buffered, keeping the rest for the next feed.
        while (controlLink == Link.CONNECTED && controlBuffer.size >= 4) {
            val length = controlBuffer.u32Le(0)
            // 长度为 0 或超过上限都不合法。
            if (length < 1 || length > MAX_CONTROL_BYTES) throw MalformedMessageException("文件控制消息长度非法")
            // For a length of 300, 304 bytes must be buffered before the frame is decoded.
            if (controlBuffer.size < 4 + length) return

            val text = controlBuffer.array.strictUtf8(controlBuffer.start + 4, length.toInt(), "文件控制消息")
            controlBuffer.consume(4 + length.toInt())

            val root = JsonCodec.parse(text, "文件控制消息") as? JsonObject
                ?: throw MalformedMessageException("文件控制消息不是 JSON 对象")
            // cmdType must be a JSON number, so "101" written as a string is rejected; cmdContent
            // must be a string even for commands that ignore it.
            val cmdType = (root["cmdType"] as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull
            val cmdContent = (root["cmdContent"] as? JsonPrimitive)?.takeIf { it.isString }?.content
            // cmdType 必须是数字，cmdContent 必须是字符串。
            if (cmdType == null || cmdContent == null) {
                throw MalformedMessageException("文件控制消息缺少 cmdType 或 cmdContent")
            }

            when (cmdType.toInt()) {
                CMD_OFFER -> onOffer(cmdContent, nowMillis, out)
                CMD_PEER_STARTED -> {
                    // 106 is valid only once after each accept; a second notice, or one before
                    // accepting, breaks the channel.
                    if (!expectStart) throw MalformedMessageException("文件分享开始通知来得不对")
                    expectStart = false
                    // 对方开始发了，刷新活动时间。
                    val current = offer
                    if (current != null && current.stage == Stage.RECEIVING) current.lastActivity = nowMillis
                }
                CMD_PEER_FAILED -> {
                    // Peer failure, timeout and cancel notices with no offer pending are ignored;
                    // otherwise the offer ends with the matching reason and the data link is
                    // closed.
                    if (offer != null) endOffer(DmsdpEvent.FileOfferEnded.Reason.PEER_FAILED, out)
                }
                CMD_PEER_TIMEOUT -> if (offer != null) endOffer(DmsdpEvent.FileOfferEnded.Reason.PEER_TIMEOUT, out)
                CMD_PEER_CANCELLED -> if (offer != null) endOffer(DmsdpEvent.FileOfferEnded.Reason.PEER_CANCELLED, out)
                // 完成回话不用处理。
                CMD_COMPLETE -> Unit
                else -> throw MalformedMessageException("文件控制命令 $cmdType 没有实现")
            }
        }
    }

    private fun onOffer(json: String, nowMillis: Long, out: Outputs) {
        if (offer != null) throw MalformedMessageException("上一个文件请求还没结束")

        val array = JsonCodec.parse(json, "文件清单") as? JsonArray ?: throw MalformedMessageException("文件清单不是数组")
        // An empty array or more than MAX_FILES entries is refused before any entry is read.
        if (array.size !in 1..MAX_FILES) throw MalformedMessageException("文件清单要有 1～20 个文件")

        val files = LinkedHashMap<String, Long>()
        val seen = HashSet<String>()
        var total = 0L
        for (element in array) {
            val item = element as? JsonObject ?: throw MalformedMessageException("文件清单条目不是对象")
            // Every entry needs a string fileName that passes checkFileName and a non-negative
            // integer fileSize below MAX_TOTAL_BYTES; the first bad entry refuses the whole
            // manifest.
            val name = (item["fileName"] as? JsonPrimitive)?.takeIf { it.isString }?.content
                ?: throw MalformedMessageException("文件清单缺少 fileName")
            checkFileName(name)
            // 单个文件允许 0 字节，但要小于 10 GiB。
            val size = (item["fileSize"] as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull
            if (size == null || size !in 0L until MAX_TOTAL_BYTES) throw MalformedMessageException("文件长度非法")
            // Duplicates are judged on folded names, so "Photo.JPG" and "photo.jpg" clash even
            // though files is keyed by the exact spelling.
            if (!seen.add(foldName(name))) throw MalformedMessageException("文件清单里有重名")
            files[name] = size
            total += size
        }
        // At most 20 sizes each below 10 GiB cannot overflow a Long; a manifest of only zero-byte
        // files totals 0 and is refused.
        if (total !in 1 until MAX_TOTAL_BYTES) throw MalformedMessageException("文件总长度必须大于 0 且小于 10 GiB")

        val current = Offer(nextOfferId++, files, nowMillis)
        offer = current
        // The manifest is only announced here; nothing goes back to the phone until accept or
        // reject.
        out.event(DmsdpEvent.FileOffered(current.id, files.map { DmsdpEvent.FileOffered.Entry(it.key, it.value) }, total))
    }

    /**
     * 解数据连接：每份是「4 字节小端文件名长度 + 文件名 + 内容」，一份接一份。
     */
    private fun readData(nowMillis: Long, out: Outputs) {
        val current = offer
        if (current == null || current.stage != Stage.RECEIVING) {
            throw MalformedMessageException("用户接受之前或收齐之后又收到文件数据")
        }

        // The loop also runs with an empty buffer when a zero-length file has just been named, so
        // that file finishes without waiting for more bytes.
        while (dataBuffer.size > 0 || (current.current != null && current.remaining == 0L)) {
            val name = current.current
                ?: run {
                    if (dataBuffer.size < 4) return
                    // The header holds a name length in 1..255 and then that many bytes of UTF-8
                    // name; an incomplete header stays buffered for the next feed.
                    val nameLength = dataBuffer.u32Le(0)
                    if (nameLength !in 1..MAX_NAME_BYTES) throw MalformedMessageException("文件名长度非法")
                    if (dataBuffer.size < 4 + nameLength) return

                    val candidate = dataBuffer.array.strictUtf8(dataBuffer.start + 4, nameLength.toInt(), "文件名")
                    dataBuffer.consume(4 + nameLength.toInt())
                    checkFileName(candidate)

                    // 清单里没有或者已经收过的文件名不要。
                    val size = current.files[candidate]
                    // Names must match manifest keys exactly, not folded; each may arrive once, in
                    // any order.
                    if (size == null || candidate in current.finished) {
                        throw MalformedMessageException("收到清单里没有或重复的文件")
                    }
                    current.current = candidate
                    current.remaining = size
                    current.lastActivity = nowMillis
                    out.event(DmsdpEvent.FileStarted(current.id, candidate, size))
                    candidate
                }

            if (current.remaining > 0) {
                if (dataBuffer.size == 0) return
                // Only up to the remaining length is taken, so bytes past the file's end stay
                // buffered as the next header: with remaining 10 and 25 bytes buffered, 10 go out
                // as a chunk and 15 are kept.
                val take = minOf(current.remaining, dataBuffer.size.toLong()).toInt()
                val chunk = dataBuffer.copy(0, take)
                dataBuffer.consume(take)
                current.remaining -= take
                current.lastActivity = nowMillis
                out.event(DmsdpEvent.FileChunk(current.id, name, chunk))
                if (current.remaining > 0) return  // 这份还没收完，等下一批数据
            }

            // Reached when the chunk closed the file or when the file had length 0.
            current.finished.add(name)
            current.current = null
            out.event(DmsdpEvent.FileFinished(current.id, name))

            // Once the finished count equals the manifest size the offer waits for confirmSaved,
            // and the timer stops because nextDeadlineMillis gives null in COMPLETING.
            if (current.finished.size == current.files.size) {
                // 清单结清了——后面要是还有字节，就不是这份清单的事。
                if (dataBuffer.size > 0) {
                    throw MalformedMessageException("清单里的文件都收齐了，后面还有多余数据")
                }
                // 等用户确认保存之后再发完成通知。
                current.stage = Stage.COMPLETING
                out.event(DmsdpEvent.FileOfferReceived(current.id))
                return
            }
        }
    }

    /**
     * 用户接受了：发接受通知，开始等数据。
     */
    public fun accept(offerId: Long, nowMillis: Long, out: Outputs) {
        // Only the current offer still in OFFERED can be accepted; stale ids or repeated calls do
        // nothing.
        val current = offer?.takeIf { it.id == offerId && it.stage == Stage.OFFERED } ?: return
        sendControl(CMD_ACCEPT, out)
        current.stage = Stage.RECEIVING
        current.lastActivity = nowMillis
        // Arms the single 106 start notice that readControl will accept.
        expectStart = true
    }

    /**
     * 用户拒收：空间不够发 103，否则发 104。
     */
    public fun reject(offerId: Long, insufficientSpace: Boolean, out: Outputs) {
        val current = offer?.takeIf { it.id == offerId && it.stage == Stage.OFFERED } ?: return
        sendControl(if (insufficientSpace) CMD_NO_SPACE else CMD_REJECT, out)
        endOffer(DmsdpEvent.FileOfferEnded.Reason.REJECTED, out)
    }

    /**
     * 用户取消。还没接受时发拒绝（104），之后发取消（108）。
     */
    public fun cancel(offerId: Long, out: Outputs) {
        val current = offer?.takeIf { it.id == offerId } ?: return
        // Cancel works at any stage, including COMPLETING, where it still sends 108 and drops the
        // received offer.
        val code = if (current.stage == Stage.OFFERED) CMD_REJECT else CMD_CANCEL
        sendControl(code, out)
        endOffer(DmsdpEvent.FileOfferEnded.Reason.CANCELLED, out)
    }

    /**
     * 用户确认存好了：发完成通知（111），关掉数据连接。
     */
    public fun confirmSaved(offerId: Long, out: Outputs) {
        // Clearing offer directly, instead of through endOffer, sends no end event; the data link
        // is closed but control stays open for the next send.
        val current = offer?.takeIf { it.id == offerId && it.stage == Stage.COMPLETING } ?: return
        sendControl(CMD_COMPLETE, out)
        this.offer = null
        closeData(out)
    }

    /**
     * 到了超时就结束这次发送：还没接受发拒绝，否则发取消。
     */
    public fun tick(nowMillis: Long, out: Outputs) {
        val current = offer ?: return
        // Uses the same deadline the caller schedules on; nothing happens before it or in
        // COMPLETING.
        val deadline = nextDeadlineMillis
        if (deadline != null && nowMillis >= deadline) {
            val code = if (current.stage == Stage.OFFERED) CMD_REJECT else CMD_CANCEL
            sendControl(code, out)
            endOffer(DmsdpEvent.FileOfferEnded.Reason.LOCAL_TIMEOUT, out)
        }
    }

    /**
     * 关闭时结束进行中的发送：还没接受算拒绝，其余算取消。
     */
    public fun close(out: Outputs) {
        val current = offer ?: return
        // Reports CANCELLED even when the offer was never accepted, and leaves the control link
        // open.
        sendControl(if (current.stage == Stage.OFFERED) CMD_REJECT else CMD_CANCEL, out)
        endOffer(DmsdpEvent.FileOfferEnded.Reason.CANCELLED, out)
    }

    /**
     * Without a connected control link the frame is dropped silently, while callers still change
     * state as if it had been sent.
     */
    private fun sendControl(code: Int, out: Outputs) {
        // 控制连接没连上就不发。
        if (controlLink != Link.CONNECTED) return
        out.send(DmsdpChannel.FILE_CONTROL, controlFrame(code))
    }

    /**
     * 结束这次发送：关数据连接，报出结束原因。
     */
    private fun endOffer(reason: DmsdpEvent.FileOfferEnded.Reason, out: Outputs) {
        // Clearing offer before closeData means the later onClosed for FILE_DATA finds no offer
        // and NONE, and reports no failure.
        val finished = offer ?: return
        offer = null
        closeData(out)
        out.event(DmsdpEvent.FileOfferEnded(finished.id, reason))
    }

    /**
     * Closes only the data link; the control link and any partial control frame are kept for the
     * next offer.
     */
    private fun closeData(out: Outputs) {
        dataBuffer.clear()
        if (dataLink != Link.NONE) {
            dataLink = Link.NONE
            out.add(DmsdpAction.Close(DmsdpChannel.FILE_DATA))
        }
    }

    /**
     * 对面不守规矩：丢掉这趟文件，两条连接全关，报出失败原因。
     */
    private fun channelError(reason: String, out: Outputs) {
        // The failure event carries the id of the dropped offer, or null if none was pending.
        val id = offer?.id
        offer = null
        controlBuffer.clear()
        dataBuffer.clear()
        if (controlLink != Link.NONE) {
            controlLink = Link.NONE
            out.add(DmsdpAction.Close(DmsdpChannel.FILE_CONTROL))
        }
        if (dataLink != Link.NONE) {
            dataLink = Link.NONE
            out.add(DmsdpAction.Close(DmsdpChannel.FILE_DATA))
        }
        out.event(DmsdpEvent.FileShareFailed(id, reason))
    }

    /**
     * Any other DmsdpChannel is a caller error rather than a protocol breach, so it throws
     * IllegalArgumentException, which feed does not catch.
     */
    private fun linkOf(channel: DmsdpChannel): Link = when (channel) {
        DmsdpChannel.FILE_CONTROL -> controlLink
        DmsdpChannel.FILE_DATA -> dataLink
        else -> throw IllegalArgumentException("不是文件分享的连接: $channel")
    }

    private fun setLink(channel: DmsdpChannel, link: Link) {
        when (channel) {
            DmsdpChannel.FILE_CONTROL -> controlLink = link
            DmsdpChannel.FILE_DATA -> dataLink = link
            else -> throw IllegalArgumentException("不是文件分享的连接: $channel")
        }
    }

    public companion object {
        // 文件控制连接上的 cmdType。
        /** 文件清单。 */
        public const val CMD_OFFER: Int = 101

        /** 接受。 */
        public const val CMD_ACCEPT: Int = 102

        /** 空间不够，拒收。 */
        public const val CMD_NO_SPACE: Int = 103

        /** 拒收。 */
        public const val CMD_REJECT: Int = 104

        /** 对方超时。 */
        public const val CMD_PEER_TIMEOUT: Int = 105

        /** 对方开始发数据。 */
        public const val CMD_PEER_STARTED: Int = 106

        /** 对方出错。 */
        public const val CMD_PEER_FAILED: Int = 112

        /** 对方取消。 */
        public const val CMD_PEER_CANCELLED: Int = 107

        /** 取消。 */
        public const val CMD_CANCEL: Int = 108

        /** 完成。 */
        public const val CMD_COMPLETE: Int = 111

        public const val NETWORK_INFO_VERSION: String = "4.0"

        /**
         * 一条控制消息的长度上限。
         */
        public const val MAX_CONTROL_BYTES: Long = 5L * 1024 * 1024 - 1

        /**
         * Management cmdIds handled here; JSON messages with any other cmdId make onManagement
         * return false.
         */
        private val KNOWN_COMMANDS = setOf("1", "2", "7", "8", "9")

        /**
         * 一份清单最多几个文件。
         */
        public const val MAX_FILES: Int = 20

        /** 单个文件和总长度都要小于这个值（10 GiB）。 */
        public const val MAX_TOTAL_BYTES: Long = 10L * 1024 * 1024 * 1024

        /** 数据连接上的文件名都不超过 255 字节。 */
        public const val MAX_NAME_BYTES: Long = 255

        /**
         * 文件控制连接上的一帧：4 字节小端长度加 JSON，`cmdContent` 永远是空串。
         */
        public fun controlFrame(code: Int): ByteArray {
            // cmdType is written as a JSON number, the same form readControl demands from the
            // phone.
            val json = JsonCodec.encodeToUtf8(
                buildJsonObject {
                    put("cmdType", code)
                    put("cmdContent", "")
                },
            )
            val frame = ByteArray(4 + json.size)
            // The length goes out little-endian: a 300-byte JSON body gives header bytes 0x2C,
            // 0x01, 0x00, 0x00.
            frame[0] = json.size.toByte()
            frame[1] = (json.size ushr 8).toByte()
            frame[2] = (json.size ushr 16).toByte()
            frame[3] = (json.size ushr 24).toByte()
            json.copyInto(frame, destinationOffset = 4)
            return frame
        }

        /**
         * 端口可以是数字或 1～5 位十进制串，必须在 1..65535 里，否则返回 null。
         */
        public fun parsePort(value: JsonElement?): Int? {
            val primitive = value as? JsonPrimitive ?: return null
            val port = when {
                primitive.isString -> {
                    val content = primitive.content
                    // Strings must be 1 to 5 characters passing isAsciiDecimal, so "08080" gives
                    // 8080 while "" gives null; "0" and "99999" pass this check and fail the range
                    // test below.
                    if (content.length !in 1..5 || !content.isAsciiDecimal()) return null
                    content.toLong()
                }
                else -> primitive.longOrNull ?: return null
            }
            if (port !in 1L..65535L) return null
            return port.toInt()
        }

        private fun parseJson(bytes: ByteArray, what: String): JsonElement =
            JsonCodec.parse(bytes.strictUtf8(what = what), what)

        /**
         * Used for both manifest names and data headers, so the same rules apply to both; every
         * failure throws MalformedMessageException.
         */
        public fun checkFileName(name: String) {
            if (name.isEmpty() || name == "." || name == "..") throw MalformedMessageException("文件名无效")
            // 不许有路径分隔符和驱动器冒号。
            if (name.any { it == '/' || it == '\\' || it == ':' }) {
                throw MalformedMessageException("文件名含路径字符")
            }
            // 不许有控制、格式、私用区和落单的代理字符。
            var index = 0
            while (index < name.length) {
                // Walking by code point lets a valid surrogate pair pass as one character, while
                // an unpaired surrogate is typed SURROGATE and rejected.
                val code = name.codePointAt(index)
                when (Character.getType(code)) {
                    Character.CONTROL.toInt(),
                    Character.FORMAT.toInt(),
                    Character.PRIVATE_USE.toInt(),
                    Character.SURROGATE.toInt(),
                    -> throw MalformedMessageException("文件名含控制类字符")
                }
                index += Character.charCount(code)
            }
            // 按 UTF-8 字节数限长。
            if (name.toByteArray(Charsets.UTF_8).size > MAX_NAME_BYTES) {
                // The limit is in bytes, not characters: 86 three-byte CJK characters make 258
                // bytes and fail, the same cap readData applies to data headers.
                throw MalformedMessageException("文件名超过 255 字节")
            }
        }

        /** 比较重名用：先 NFC 归一，再转大写、转小写。 */
        private fun foldName(name: String): String =
            Normalizer.normalize(name, Normalizer.Form.NFC)
                .uppercase(Locale.ROOT)
                .lowercase(Locale.ROOT)
    }
}
