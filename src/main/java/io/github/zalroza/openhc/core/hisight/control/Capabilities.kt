package io.github.zalroza.openhc.core.hisight.control

import io.github.zalroza.openhc.core.common.MalformedMessageException
import io.github.zalroza.openhc.core.hisight.HiSightConfig
import io.github.zalroza.openhc.core.hisight.input.UibcEncoder
import java.math.BigDecimal

/**
 * Capability exchange for a HiSight session: the GET_PARAMETER reply that declares what the
 * car supports per [config], and the reading of the phone's SETUP selection. Stateful: the
 * selection accumulated by [select] is bound by [mediaSetup].
 */
internal class Capabilities(private val config: HiSightConfig) {

    /** Input events advertised: touch events plus key events. */
    val advertisedEvents: List<String> =
        (if (config.touchInput) TOUCH_EVENTS else emptyList()) +
            if (config.keyInput || config.mediaKeyInput) KEY_EVENTS else emptyList()

    /** Key events advertised only for media keys; the phone may leave them out. */
    private val optionalEvents: Set<String> =
        if (config.mediaKeyInput && !config.keyInput) KEY_EVENTS.toSet() else emptySet()

    /** Advertised events the phone's input selection must contain. */
    private val requiredEvents: Set<String> = advertisedEvents.toSet() - optionalEvents

    /** Named facet vendors we declare. */
    val advertisedVendors: List<String> = if (config.textInput) listOf(TEXT_VENDOR) else emptyList()

    /** The video format the phone selected during SETUP (null before SETUP). */
    var selection: VideoSelection? = null
        private set

    /** `source_device_type` from the phone's device_type echo (null until it arrives). */
    private var sourceDeviceType: Int? = null

    /**
     * Committed only by select. It starts false, so input is on until a selection turns it off.
     */
    private var inputOff: Boolean = false
    private var inputEvents: List<String> = emptyList()
    private var inputVendors: List<String> = emptyList()

    /**
     * The fixed **GET_PARAMETER** reply, filtered to the names asked. Values are a
     * declaration, not a negotiation.
     */
    fun responseBody(query: ByteArray): String {
        // Insertion order does not matter: the reply follows the order of the queried names, and
        // names without an entry are skipped.
        val reply = HashMap<String, String>().apply {
            put("his_version", "1.1")
            put("his_video_formats", videoFormats())
            put("his_feature", "input_feature_set=;")
            put("his_device_type", "device_type ${config.deviceType};subtype 0;")
            // With no events advertised, his_uibc_capability is absent, so a query for it gets no
            // line.
            if (advertisedEvents.isNotEmpty()) {
                var value = "input_category_list=GENERIC;generic_cap_list=" + advertisedEvents.joinToString(", ") + ";"
                if (advertisedVendors.isNotEmpty()) {
                    // vendor list only when text input is on
                    value += "vendor_cap_list=" + advertisedVendors.joinToString(", ") + ";"
                }
                put("his_uibc_capability", value)
            }
        }
        val out = StringBuilder()
        for (name in ParameterText.queryNames(query)) {
            val value = reply[name] ?: continue // unknown name → omitted
            out.append(name).append(": ").append(value).append("\r\n")
        }
        return out.toString()
    }

    /**
     * `his_video_formats`: `;`-joined, `codecs 1` always; `gop`/`bitrate` only when
     * configured; `scr-*` = screen size; `width`/`height` = video size.
     */
    private fun videoFormats(): String {
        // Field order is fixed. Omitted gop and bitrate leave no empty field, e.g. "codecs 1;fps
        // 30;dpi 160;...".
        val fields = mutableListOf("codecs 1", "fps ${config.fps}")
        config.gop?.let { fields += "gop $it" }
        config.bitrate?.let { fields += "bitrate $it" }
        fields += "dpi ${config.dpi}"
        fields += "scr-w ${config.screenWidth}"
        fields += "scr-h ${config.screenHeight}"
        fields += "width ${config.videoWidth}"
        fields += "height ${config.videoHeight}"
        return fields.joinToString(";")
    }

    /**
     * Accumulate everything the SETUP parameter block selects and return notes on what was
     * ignored or degraded. Throws [MalformedMessageException] when the selection is empty or
     * picks a video codec other than H.264; everything else degrades with a note.
     */
    fun select(fields: Map<String, String>): List<String> {
        val notes = mutableListOf<String>()
        if (fields.isEmpty()) {
            throw MalformedMessageException("能力选择为空")
        }
        // Unknown field names are only noted. They never fail the selection.
        val unknown = fields.keys.filter { it !in ParameterText.CAPABILITY_FIELDS && it !in ParameterText.METADATA_FIELDS }
        if (unknown.isNotEmpty()) {
            notes += "能力选择里有不认识的字段（${unknown.joinToString("、") { shown(it) }}），不按它们处理"
        }

        fields["his_version"]?.let {
            // a version outside what we accept is recorded, the session goes on
            if (!isAcceptedVersion(it)) notes += "手机报的投屏版本是「${shown(it)}」（车机声明 1.1），按 1.1 的流程继续"
        }

        // audio is not received over the projection channel; a selection there is only noted
        fields["his_audio_codecs"]?.let {
            // The comparison ignores case, so "NONE" is silent.
            if (it.lowercase() != "none") {
                notes += "手机选了投屏通道上的音频「${shown(it)}」（车机没声明），照常继续；这条连接不从投屏通道收声音"
            }
        }

        // Work on local copies and commit them only at the two return points, so a codec rejection
        // below leaves the committed input state and sourceDeviceType as they were.
        var events = inputEvents
        var vendors = inputVendors
        // Input lands either chosen (a usable selection), or off (no usable selection while
        // something is required).
        var inputOff = inputOff
        val uibc = fields["his_uibc_capability"]
        if (advertisedEvents.isNotEmpty()) {
            // with nothing required, a phone that picks no input doesn't turn input off
            val optional = requiredEvents.isEmpty() && advertisedVendors.isEmpty()
            if (uibc != null && uibc.lowercase() != "none") {
                try {
                    val cap = inputSelection(uibc, notes)
                    events = cap.first
                    vendors = cap.second
                    inputOff = false
                } catch (e: MalformedMessageException) {
                    // A phone selection we can't use leaves input off for the session; it is not a
                    // reason to tear the whole SETUP down.
                    notes += "手机的输入选择用不了（${e.message}：${shown(uibc)}），这次不能触控"
                    events = emptyList()
                    vendors = emptyList()
                    inputOff = true
                }
            } else {
                if (!optional) {
                    notes += "手机没有选择输入能力，这次不能触控"
                }
                events = emptyList()
                vendors = emptyList()
                // Input goes off only when something was required.
                inputOff = !optional
            }
        } else if (uibc != null && uibc.lowercase() != "none") {
            // nothing advertised: the body is ignored, not parsed
            notes += "手机选了输入能力「${shown(uibc)}」（车机没声明），不按它处理"
        }
        fields["his_media_capability"]?.let {
            // We claim no extended media features, so any non-`none` value is accepted and ignored.
            val media = it.lowercase()
            // An empty value is treated like none.
            if (media != "" && media != "none") {
                notes += "手机选了扩展媒体能力「${shown(it)}」（车机没声明），照常继续，不按它处理"
            }
        }
        fields["his_vtp"]?.let {
            // VTP is not supported: video is received over TCP regardless.
            notes += "手机选了 VTP「${shown(it)}」（车机没声明、也不支持），照常按 TCP 收视频"
        }
        fields["his_feature"]?.let {
            // `his_feature` is the fixed declaration echoed back (`input_feature_set=;`)
            if (it != "input_feature_set=;") {
                notes += "手机选了输入功能「${shown(it)}」（车机没声明），照常继续，不按它处理"
            }
        }

        var sourceDeviceType = sourceDeviceType
        // `his_device_type` is a receiver-type echo, not a budget selection; an absent or
        // different echo is noted and the session goes on.
        val deviceType = fields["his_device_type"]
        // Only a declared device type 5 notes a missing echo.
        if (config.deviceType == 5 && deviceType == null) {
            notes += "手机没有选回接收端类型 5，照常继续"
        }
        if (deviceType != null) {
            val parts = lenientIntegers(deviceType, DEVICE_FIELDS, notes, "接收端类型")
            // Elvis binds tighter than !=, so this reads (parts["device_type"] ?:
            // config.deviceType) != config.deviceType, and an echo that leaves out device_type or
            // subtype counts as matching.
            if (parts["device_type"] ?: config.deviceType != config.deviceType ||
                parts["subtype"] ?: 0 != 0
            ) {
                notes += "手机选的接收端类型「${shown(deviceType)}」与声明不符，照常继续"
            }
            // An echo without source_device_type keeps the value from an earlier select.
            sourceDeviceType = parts["source_device_type"] ?: sourceDeviceType
        }
        // Keys beyond the basic ones need the phone's source device type 7.
        if (config.keyInput && sourceDeviceType != UibcEncoder.SOURCE_ANDROID_KEYS) {
            notes += "手机没有选源设备类型 7，按键只发基础键"
        }

        // Without a video block the input choice is still committed, but selection keeps any
        // earlier value. It stays null if select never saw one.
        val videoFormats = fields["his_video_formats"] ?: run {
            // No video selection: commit the rest and leave the video selection as it is.
            inputEvents = events
            inputVendors = vendors
            this.inputOff = inputOff
            this.sourceDeviceType = sourceDeviceType
            return notes
        }
        val video = lenientIntegers(videoFormats, VIDEO_FIELDS, notes, "视频格式")
        val codecs = video["codecs"]
        if (codecs == null) {
            notes += "手机的视频格式没写编码，按 H.264 收"
        }
        if (codecs != null && codecs != 1) {
            // Only H.264 is serviceable.
            throw MalformedMessageException("手机选了 H.264 以外的视频编码（codecs $codecs），车机解不了")
        }
        // A size or rate that is missing or not above 0 falls back to the declared value; a
        // missing width or height falls back to the declared size as a whole.
        val requestedWidth = video["width"]?.takeIf { it > 0 }
        val requestedHeight = video["height"]?.takeIf { it > 0 }
        val width: Int
        val height: Int
        if (requestedWidth == null || requestedHeight == null) {
            notes += "手机的视频格式没写有效的尺寸，按声明的 ${config.videoWidth}x${config.videoHeight} 收"
            width = config.videoWidth
            height = config.videoHeight
        } else {
            width = requestedWidth
            height = requestedHeight
        }
        val requestedFps = video["fps"]?.takeIf { it > 0 }
        if (requestedFps == null) {
            notes += "手机的视频格式没写有效的帧率，按声明的 ${config.fps} 收"
        }
        val fps = requestedFps ?: config.fps
        // A size or rate above the declared budget is noted but kept as selected.
        if (width > config.videoWidth || height > config.videoHeight || fps > config.fps) {
            notes += "手机选的 ${width}x$height@$fps 超出声明的 ${config.videoWidth}x${config.videoHeight}@${config.fps}，照手机选的收"
        }
        // Set only after the codec check, so a rejected codec also leaves any earlier selection in
        // place.
        selection = VideoSelection(width, height, fps)
        // Only a fully-parsed block commits the input selection, so a video-format failure
        // above leaves all four members untouched.
        inputEvents = events
        inputVendors = vendors
        this.inputOff = inputOff
        this.sourceDeviceType = sourceDeviceType
        return notes
    }

    /**
     * SETUP carried no video-format selection: keep the declared budget as the
     * [VideoSelection]. Returns the recorded note.
     */
    fun selectDeclared(): String {
        selection = VideoSelection(config.videoWidth, config.videoHeight, config.fps)
        return "SETUP 前手机没有选视频参数，按声明的 ${config.videoWidth}x${config.videoHeight}@${config.fps} 收"
    }

    /**
     * Bind the session: the selected video format, the ports and the input selection. Input
     * that can't be used (incomplete events, no remote-control port, input off) is dropped,
     * with notes appended to [notes].
     */
    fun mediaSetup(videoPort: Int, remoteControlPort: Int, notes: MutableList<String>): MediaSetup {
        // select with a video block or selectDeclared must run first, or the session cannot be
        // bound.
        val selection = selection ?: throw MalformedMessageException("SETUP 前缺少视频参数选择")
        var events = inputEvents
        var vendors = inputVendors
        if (advertisedEvents.isNotEmpty() && !inputOff) {
            val eventsOnWire = events.toSet()
            val required = requiredEvents.isNotEmpty() || advertisedVendors.isNotEmpty()
            // Input stays on only if the selection covers every required event and nothing
            // beyond what was advertised.
            val safeInput = eventsOnWire.containsAll(requiredEvents) &&
                advertisedEvents.containsAll(eventsOnWire)
            if (!safeInput) {
                notes += "手机选的输入事件不完整，这次不能触控"
                events = emptyList()
                vendors = emptyList()
            } else if (remoteControlPort !in 1..<65536) {
                if (required) {
                    notes += "手机没有给回控端口，这次不能触控"
                }
                events = emptyList()
                vendors = emptyList()
            }
        }
        // inputOff empties the selection even when advertisedEvents is empty.
        if (inputOff) {
            events = emptyList()
            vendors = emptyList()
        }
        return MediaSetup(
            selection,
            videoPort,
            remoteControlPort,
            events,
            vendors,
            sourceDeviceType,
        )
    }

    /**
     * Lenient reading of a `his_uibc_capability` selection: members are taken by key, stray or
     * repeated entries are ignored with a note (first one wins), and unadvertised or duplicated
     * events/vendors are dropped with notes, keeping the phone's own order.
     *
     * The category must be `GENERIC` with a generic list, and every required event must be
     * selected; otherwise the whole block is rejected.
     */
    private fun inputSelection(value: String, notes: MutableList<String>): Pair<List<String>, List<String>> {
        val entries = value.split(";").toMutableList()
        // one trailing ';' is not an empty field
        if (entries.last().isEmpty()) entries.removeAt(entries.size - 1)
        val members = HashMap<String, String>()
        val ignored = ArrayList<String>(0)
        for (entry in entries) {
            val at = entry.indexOf('=')
            val key = ParameterText.trimSpaceTab(if (at >= 0) entry.substring(0, at) else entry)
            // Entries without '=', unknown keys and repeats of a key already taken are ignored, so
            // the first value of each key wins.
            if (at < 0 || key !in INPUT_SELECTION_FIELDS || members.containsKey(key)) {
                ignored += entry
            } else {
                members[key] = entry.substring(at + 1)
            }
        }
        if (ignored.isNotEmpty()) {
            val examined = ignored.joinToString("；") { shown(it) }
            notes += "手机的输入选择里有不认识或重复的项（$examined），忽略"
        }

        val genericCaps = members["generic_cap_list"]
        val category = members["input_category_list"]?.let(ParameterText::trimSpaceTab)
        if (category != "GENERIC" || genericCaps == null) {
            throw MalformedMessageException("不是已声明的 GENERIC 类别")
        }
        // "".split returns [""], so an empty list is special-cased. The separator is exactly ", ",
        // matching the advertised join.
        val offered = if (genericCaps.isEmpty()) emptyList() else genericCaps.split(", ")

        val kept = offered.filter { it in advertisedEvents }
        // distinct keeps the first occurrence, so the phone's order survives de-duplication.
        var events = kept.distinct()
        val strayEvents = offered.filter { it !in advertisedEvents }.distinct()
        // only advertised events are used; stray or duplicated ones are recorded
        if (strayEvents.isNotEmpty() || events.size != kept.size) {
            // The note shows at most EXTRA_EVENTS_SHOWN names, each cut to EVENT_NAME_MAX
            // printable characters.
            val examined = strayEvents.take(EXTRA_EVENTS_SHOWN).joinToString("、") {
                // bounded per-name cut as well as the bounded count
                it.filter { ch -> ch in ' '..'~' }.take(EVENT_NAME_MAX)
            }
            notes += "手机的输入选择里有车机没声明的事件（${if (strayEvents.isEmpty()) "无" else examined}）或重复项，只用声明过的：${events.joinToString("、")}"
        }
        if (!events.containsAll(requiredEvents)) {
            throw MalformedMessageException("缺少已声明的事件")
        }
        // optional events count only when the phone selected all of them
        if (!events.containsAll(optionalEvents)) {
            events = events.filter { it !in optionalEvents }
        }
        val vendors = members["vendor_cap_list"]?.let { block ->
            val all = block.split(", ")
            val wanted = all.filter { it in advertisedVendors }.distinct()
            // One size check catches both repeated and unadvertised vendors. For example,
            // "input_content, input_content" keeps one and is noted.
            if (wanted.size != all.size) {
                notes += "手机的 vendor 输入选择有重复或没声明的项（${shown(block)}），只用声明过的"
            }
            wanted
        } ?: emptyList()
        // Compared as sets, so order does not matter. With no vendor advertised, an empty
        // selection passes silently.
        if (vendors.toSet() != advertisedVendors.toSet()) {
            notes += "手机没有选回成文输入，这次不能直接发文字"
        }
        return events to vendors
    }

    /**
     * Reads `;`-separated `name number` fields, split on ASCII space/tab only. Known names with
     * a decimal value are kept (first one wins); unreadable or unused fields are noted and
     * skipped, never a reason to fail a session.
     */
    private fun lenientIntegers(
        value: String,
        known: Set<String>,
        notes: MutableList<String>,
        what: String,
    ): Map<String, Int> {
        val resolved = LinkedHashMap<String, Int>()
        val unreadable = ArrayList<String>(0)
        val entries = value.split(";")
        entries.forEachIndexed { index, raw ->
            val tokens = ParameterText.trimSpaceTab(raw).split(' ', '\t').filter { it.isNotEmpty() }
            if (tokens.isEmpty()) {
                // a blank segment from a trailing ';' is not noted
                if (index != entries.size - 1) unreadable += "（空项）"
                return@forEachIndexed
            }
            // Exactly two tokens are required. "fps 30 x" is unreadable, not fps 30.
            val number = if (tokens.size == 2) decimalOrNull(tokens[1]) else null
            if (tokens[0] in known && number != null && !resolved.containsKey(tokens[0])) {
                resolved[tokens[0]] = number
                return@forEachIndexed
            }
            // echoed gop/bitrate are ignored without a note
            if (tokens[0] !in ECHO_ONLY_VIDEO_FIELDS) unreadable += raw
        }
        if (unreadable.isNotEmpty()) {
            notes += "手机的${what}里有读不了或不用的项（${unreadable.joinToString("；") { shown(it) }}），忽略"
        }
        return resolved
    }

    /** ASCII decimal digits only — no sign, whitespace or other forms — and null for a value
     * past int32. */
    private fun decimalOrNull(token: String): Int? {
        // Int.MAX_VALUE has 10 digits, so longer tokens are rejected before parsing. A 10-digit
        // token is parsed as a Long and range-checked, e.g. "4294967296" gives null and
        // "0000000030" gives 30.
        if (token.isEmpty() || token.length > 10) return null
        for (ch in token) if (ch !in '0'..'9') return null
        val v = token.toLong()
        if (v > Int.MAX_VALUE) return null
        return v.toInt()
    }

    /**
     * A bounded, display-safe rendering of untrusted text for notes: keeps only printable ASCII
     * (0x20–0x7E) and caps the length.
     */
    private fun shown(text: String): String = text.filter { it in ' '..'~' }.take(NOTE_FIELD_MAX)

    /**
     * The accepted `his_version`: 1.0 or 1.1, digits with an optional fraction, compared
     * numerically rather than lexically.
     */
    private fun isAcceptedVersion(text: String): Boolean {
        val dot = text.indexOf('.')
        val integer = if (dot >= 0) text.substring(0, dot) else text
        val fraction = if (dot >= 0) text.substring(dot + 1) else null
        if (integer.isEmpty() || integer.any { it !in '0'..'9' }) return false
        if (fraction != null && (fraction.isEmpty() || fraction.any { it !in '0'..'9' })) return false
        // The digit checks above keep signs, exponents and blanks out, so BigDecimal never throws
        // here. compareTo ignores scale, so "1.10" and "01.0" are accepted while "1.2" is not.
        val version = BigDecimal(text)
        return version.compareTo(BigDecimal("1.0")) == 0 || version.compareTo(BigDecimal("1.1")) == 0
    }

    companion object {
        /** Max length of one stray event name shown in a note. */
        private const val EVENT_NAME_MAX = 40

        /** How many stray-event names a note may show. */
        private const val EXTRA_EVENTS_SHOWN = 8

        /** Max echoed value length in a note. */
        private const val NOTE_FIELD_MAX = 120

        /**
         * Event names are matched exactly against the phone's list.
         */
        val TOUCH_EVENTS = listOf("left_point_down", "left_point_up", "left_move")
        val KEY_EVENTS = listOf("left_key_down", "left_key_up")

        /** Our text-input vendor token. */
        const val TEXT_VENDOR = "input_content"

        private val VIDEO_FIELDS = setOf(
            "codecs", "fps", "gop", "bitrate", "vbr-min", "vbr-max", "dpi",
            "scr-w", "scr-h", "width", "height", "color-standard",
        )
        /** `gop`/`bitrate`: echoed by the phone, then ignored without a note. */
        private val ECHO_ONLY_VIDEO_FIELDS = setOf("gop", "bitrate")
        private val DEVICE_FIELDS = setOf("device_type", "subtype", "source_device_type", "source_subtype")
        /** Keys read from an input selection; only the first of each is used. */
        private val INPUT_SELECTION_FIELDS = setOf("input_category_list", "generic_cap_list", "vendor_cap_list")
    }
}

/**
 * Only these four names may appear as key=value parts; anything else fails the whole header.
 */
private val TRANSPORT_FIELDS = setOf("server_port", "remotectl_port", "rtcp_port", "client_port")

/** 解析 SETUP 应答 Transport 头。 */
internal fun parseTransport(value: String): TransportPorts {
    val parts = value.split(";")
    // split always yields at least one element, so parts[0] exists even for an empty header.
    if (parts[0] != "RTP/AVP/UDP" && parts[0] != "RTP/AVP/TCP") {
        throw MalformedMessageException("SETUP 应答的 Transport 前缀不符")
    }
    val fields = HashMap<String, Int>()
    for (i in 1 until parts.size) {
        val part = parts[i]
        // unicast is the only bare token allowed; every other part needs '='.
        if (part == "unicast") continue
        val eq = part.indexOf('=')
        val name = if (eq >= 0) part.substring(0, eq) else part
        if (eq < 0 || name !in TRANSPORT_FIELDS || name in fields) {
            throw MalformedMessageException("SETUP 应答的 Transport 含未知或重复字段")
        }
        val raw = part.substring(eq + 1)
        // -1 is accepted only for rtcp_port and remotectl_port and means not provided; other ports
        // must parse as 0..65535.
        val value = if (raw == "-1" && (name == "rtcp_port" || name == "remotectl_port")) {
            -1
        } else {
            val number = RtspParser.decimal(raw, 5)
            if (number < 0 || number > 65535) {
                throw MalformedMessageException("SETUP 应答的 Transport 端口不是有效整数")
            }
            number.toInt()
        }
        fields[name] = value
    }
    // A missing server_port becomes 0, so absence and an explicit 0 are both rejected.
    val server = fields["server_port"] ?: 0
    if (server !in 1..65535) {
        throw MalformedMessageException("SETUP 应答缺少有效的视频端口")
    }
    val remoteControlPort = fields["remotectl_port"] ?: -1
    if (remoteControlPort != -1 && remoteControlPort !in 1..65535) {
        throw MalformedMessageException("SETUP 应答的回控端口必须是 -1 或有效端口")
    }
    return TransportPorts(server, remoteControlPort)
}
