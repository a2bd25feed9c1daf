/*
 * Holds received bytes in a growable array whose readable region is [start, end). Append writes at
 * end, consume advances start, and the peek methods index relative to start without moving it.
 * When the tail runs short, makeRoom compacts or reallocates, so array may be replaced and start
 * reset to 0 after any append.
 */
package io.github.zalroza.openhc.core.common.codec

/**
 * 字节接收缓冲。
 *
 * 尾部空间不够时先把未读字节前移到数组开头，仍不够再按 2 倍扩容。
 */
class ReceiveBuffer(initialCapacity: Int = DEFAULT_CAPACITY) {

    private var buf = ByteArray(initialCapacity.also {
        require(it > 0) { "初始容量必须为正: $it" }
    })

    /** 头指针偏移，与 [array] 配合界定可读区。 */
    var start = 0
        private set

    /** 尾指针偏移（不含）。 */
    var end = 0
        private set

    /** 当前缓冲数组，与 [start]、[end] 一起界定可读区。 */
    val array: ByteArray get() = buf

    /** 待读字节数。 */
    val size: Int get() = end - start

    /** 追加 [data] 的 [offset, offset+[length]) 段。 */
    fun append(data: ByteArray, offset: Int = 0, length: Int = data.size - offset) {
        require(offset >= 0 && length >= 0 && offset <= data.size - length) {
            "范围非法: offset=$offset length=$length size=${data.size}"
        }
        if (length == 0) return
        // Only tail space past end is counted here; bytes freed before start are reclaimed inside
        // makeRoom.
        if (length > buf.size - end) makeRoom(length)
        System.arraycopy(data, offset, buf, end, length)
        end += length
    }

    /** 读 [index] 处的无符号字节，不消费。 */
    fun byteAt(index: Int): Int {
        checkIndex(index, 1)
        return buf[start + index].toInt() and 0xFF
    }

    /** 读 [index] 处的 u32 小端，不消费。 */
    fun u32Le(index: Int): Long {
        checkIndex(index, 4)
        var v = 0L
        // Looping from the highest offset down leaves the byte at index least significant, so 01
        // 00 00 00 reads as 1.
        for (i in 3 downTo 0) v = (v shl 8) or (buf[start + index + i].toLong() and 0xFF)
        return v
    }

    /** 读 [index] 处的 u32 大端，不消费。 */
    fun u32Be(index: Int): Long {
        checkIndex(index, 4)
        var v = 0L
        for (i in 0..3) v = (v shl 8) or (buf[start + index + i].toLong() and 0xFF)
        return v
    }

    /** 拷贝 [index, index+[length]) 段，不消费。 */
    fun copy(index: Int, length: Int): ByteArray {
        require(length >= 0) { "长度不能为负: $length" }
        checkIndex(index, length)
        return buf.copyOfRange(start + index, start + index + length)
    }

    /** 从头取走 [count] 字节。 */
    fun consume(count: Int) {
        require(count in 0..size) { "取走的字节数非法: $count（缓冲里有 $size 字节）" }
        start += count
        // 全部取走时复位读写位置。
        if (start == end) clear()
    }

    fun clear() {
        start = 0
        end = 0
    }

    /** 腾出 [length] 字节的尾部空间：原地前移，不够再扩容。 */
    private fun makeRoom(length: Int) {
        val size = size
        // A sum beyond Int.MAX_VALUE wraps to a negative value, which this check rejects.
        check(length + size >= 0) { "接收缓冲超过上限" }
        if (length + size <= buf.size) {
            // size==0 或 start==0 时原地拷贝不移动任何数据，无需分支。
            System.arraycopy(buf, start, buf, 0, size)
        } else {
            // 按 2 倍扩容，再翻倍会溢出时直接取所需容量。
            val newCapacity = generateSequence(buf.size) { if (it <= Int.MAX_VALUE / 2) it * 2 else length + size }
                .first { it >= length + size }
            // Capacity doubles until it fits: starting at 256 with 600 needed, 256 and 512 are
            // skipped and 1024 is chosen.
            val bigger = ByteArray(newCapacity)
            System.arraycopy(buf, start, bigger, 0, size)
            buf = bigger
        }
        start = 0
        // Unread data now begins at offset 0, so end equals the unread count.
        end = size
    }

    private fun checkIndex(index: Int, length: Int) {
        // Comparing index > size - length avoids the overflow that computing index + length could
        // cause.
        if (index < 0 || length < 0 || index > size - length) {
            throw IndexOutOfBoundsException("下标越界: index=$index length=$length（缓冲里有 $size 字节）")
        }
    }

    companion object {
        const val DEFAULT_CAPACITY = 256
    }
}
