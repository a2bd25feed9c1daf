/*
 * Reassembles audio groups that arrive in fragments on the control channel. feed() checks each
 * payload's fixed header and keeps one Assembly per stream id, in an insertion-ordered map capped
 * at MAX_STREAMS. It appends fragment bodies in index order. On the last fragment it finds the
 * group header through its embedded total-length field and hands the shared Group instance to the
 * callback. The counters fragments, groups and dropped track accepted fragments, delivered groups
 * and discarded data.
 */
package io.github.zalroza.openhc.core.dmsdp.audio

import java.io.ByteArrayOutputStream

/**
 * 解析控制通道上分片传送的声音组。
 *
 * 分片固定头 18 字节：流ID32(1)、标志(5..7)、服务(8)、位置(9)、序号32(10)、
 * 分片序号16(14)、分片长度16(16)。位置 1/2/3 分别是首/中/尾片。
 * 组头为 14 或 18 字节，由组头前 4 字节的大端总长度字段定位；18 字节组头另带 usage 与 bus。
 */
class ControlChannelAudio {
    /** 组装完成的一组声音数据。offset/length 标出有效负载范围，data 为组装后的整组字节。 */
    class Group {
        var stream: Long = 0
            internal set
        var service: Int = 0
            internal set
        /**
         * header and offset always receive the same value, 14 or 18.
         */
        var header: Int = 0
            internal set
        var offset: Int = 0
            internal set
        var length: Int = 0
            internal set
        var usage: Int = 0
            internal set
        /**
         * -1 means no bus; only an 18-byte group header can supply one.
         */
        var bus: Int = -1
            internal set
        var data: ByteArray = ByteArray(0)
            internal set
    }

    /**
     * Per-stream reassembly state: sequence -1 with count 0 is idle, and count doubles as the
     * fragment index expected next.
     */
    private class Assembly {
        var sequence: Long = -1
        var count: Int = 0
        val buffer = ByteArrayOutputStream()

        fun reset() {
            sequence = -1
            count = 0
            buffer.reset()
        }
    }

    /** 按流组装中的分片；超过 MAX_STREAMS 时丢弃最旧一个。 */
    private val assemblies = LinkedHashMap<Long, Assembly>()
    private val group = Group() // feed() 回调复用的同一实例

    var fragments: Long = 0
        private set
    var groups: Long = 0
        private set
    /**
     * Counts abandoned partial assemblies and rejected finished groups; evicting a stream in
     * feed() does not add to it.
     */
    var dropped: Long = 0
        private set

    /**
     * 喂入一个控制通道负载。
     * @return 负载是分片（并已处理，可完整或被丢弃）时返回 true；非分片负载返回 false。
     *   组装得到的组数据不在此返回，而是通过 [onGroup] 投递；
     *   Group 实例被复用，故回调内不得保存。
     */
    fun feed(payload: ByteArray, onGroup: (Group) -> Unit): Boolean {
        if (payload.size < HEADER) return false
        // Bytes 5..8 must match MAGIC in their top 24 bits; the low byte is masked out and may
        // hold anything.
        if (u32(payload, MAGIC_AT) and MAGIC_MASK != MAGIC) return false

        val service = payload[SERVICE_AT].toInt() and 0xff
        // 只处理声音服务的分片。
        if (service !in SERVICE_TYPES) return false
        val position = payload[POSITION_AT].toInt() and 0xff
        val length = u16(payload, 16)
        // The declared length must equal the bytes after the 18-byte header exactly, so a 118-byte
        // payload needs length 100.
        if (position !in FIRST..LAST || length != payload.size - HEADER) return false

        fragments++
        val stream = u32(payload, STREAM_AT)
        // LinkedHashMap keeps insertion order, so first() is the earliest-added stream; its
        // partial data is discarded without counting as dropped.
        val assembly = assemblies[stream] ?: Assembly().also {
            if (assemblies.size >= MAX_STREAMS) assemblies.remove(assemblies.keys.first())
            assemblies[stream] = it
        }

        val sequence = u32(payload, 10)
        val fragmentCount = u16(payload, 14)
        // Fragment index 0 always starts a new group and abandons any unfinished one. Any other
        // fragment is kept only if it continues the current sequence and its index equals the
        // count so far. For example, after indexes 0 and 1 the count is 2, so only index 2 is
        // accepted. A gap or a foreign sequence throws away the whole assembly.
        when {
            fragmentCount == 0 -> {
                if (assembly.count > 0) dropped++
                assembly.reset()
                assembly.sequence = sequence
            }
            assembly.count == 0 || sequence != assembly.sequence || fragmentCount != assembly.count -> {
                if (assembly.count > 0) dropped++
                assembly.reset()
                return true
            }
        }
        assembly.buffer.write(payload, HEADER, length)
        assembly.count++

        if (assembly.count > MAX_FRAGMENTS || assembly.buffer.size() > MAX_GROUP_BYTES) {
            dropped++
            assembly.reset()
            return true
        }
        // Only a last-position fragment completes the group; first and middle positions just
        // continue accumulating.
        if (position != LAST) return true

        val data = assembly.buffer.toByteArray()
        assembly.reset()
        var groupHeader: Int? = null
        // The 14-byte header is tried first, with its total length at data[10..13]; the 18-byte
        // header keeps it at data[14..17]. For a 1000-byte group holding 1000 at offset 10, the
        // header is 14 and the payload length is 986.
        for (header in GROUP_HEADERS) {
            if (header < data.size && u32(data, header - 4) == data.size.toLong()) {
                groupHeader = header
                break
            }
        }
        val offset = groupHeader ?: 0
        val groupLength = data.size - offset
        // The group is rejected if no header length matches, if the payload length is odd, or if
        // its first byte differs from the fragment's service byte.
        if (groupHeader == null || groupLength and 1 != 0 || (data[0].toInt() and 0xff) != service) {
            dropped++
            return true
        }
        groups++
        group.stream = stream
        group.service = service
        group.header = offset
        group.data = data
        group.offset = offset
        group.length = groupLength
        // These are reset so values from an earlier long-header group cannot leak into a
        // short-header one.
        group.usage = 0
        group.bus = -1
        if (offset == LONG_GROUP_HEADER) {
            // Out-of-range values fall back to defaults: a usage above 0xffff becomes 0, and a bus
            // above 63 becomes -1.
            group.usage = u32(data, USAGE_AT).takeIf { it in 0..MAX_USAGE }?.toInt() ?: 0
            group.bus = u32(data, BUS_AT).takeIf { it in 0..MAX_BUS }?.toInt() ?: -1
        }
        onGroup(group)
        return true
    }

    /**
     * These are big-endian unsigned reads, so callers must keep at+1 or at+3 inside the array.
     */
    private fun u16(b: ByteArray, at: Int): Int =
        ((b[at].toInt() and 0xff) shl 8) or (b[at + 1].toInt() and 0xff)

    private fun u32(b: ByteArray, at: Int): Long =
        (u16(b, at).toLong() shl 16) or u16(b, at + 2).toLong()

    companion object {
        const val HEADER = 18
        const val MAX_STREAMS = 4
        const val MAX_FRAGMENTS = 32
        const val MAX_GROUP_BYTES = 64 * 1024

        private const val MAGIC_AT = 5
        const val MAGIC = 0xFEDCBA00L
        private const val MAGIC_MASK = 0xFFFFFF00L
        private const val STREAM_AT = 1
        private const val SERVICE_AT = 8
        private const val POSITION_AT = 9
        private const val FIRST = 1
        private const val LAST = 3
        const val SERVICE_SPEAKER = 0x03
        const val SERVICE_CALL_SPEAKER = 0x0A
        val SERVICE_TYPES = setOf(SERVICE_SPEAKER, SERVICE_CALL_SPEAKER, 0x0D)
        // 两种组头长度；0x12 组头另带 usage 与 bus。
        val GROUP_HEADERS = intArrayOf(0x0E, LONG_GROUP_HEADER)
        private const val LONG_GROUP_HEADER = 0x12
        private const val USAGE_AT = 6
        private const val BUS_AT = 10
        private const val MAX_USAGE = 0xffffL
        private const val MAX_BUS = 63L
    }
}
