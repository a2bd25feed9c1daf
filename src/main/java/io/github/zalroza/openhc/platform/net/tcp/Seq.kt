package io.github.zalroza.openhc.platform.net.tcp

/** 32-bit TCP sequence numbers held in Int: comparisons wrap around modulo 2^32. */
object Seq {
    /** Unsigned text of a sequence number. */
    fun format(seq: Int): String = seq.toUInt().toString()

    /** Distance from [b] forward to [a]. */
    fun minus(a: Int, b: Int): Int = a - b

    /** Signed distance a - b, usable as a comparator that orders by sequence. */
    fun diff(a: Int, b: Int): Int = a - b

    fun before(a: Int, b: Int): Boolean = a - b < 0

    fun after(a: Int, b: Int): Boolean = a - b > 0

    fun atOrBefore(a: Int, b: Int): Boolean = a - b <= 0

    fun atOrAfter(a: Int, b: Int): Boolean = a - b >= 0
}
