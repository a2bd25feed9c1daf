package io.github.zalroza.openhc.core.auth.hichain

import java.math.BigInteger

/**
 * Three-part key-agreement protocol version, compared component by component.
 */
internal class KeyAgreementVersion(
    val first: Long,
    val second: Long,
    val third: Long,
) {
    /**
     * This builds a new array on every access.
     */
    private val parts: LongArray get() = longArrayOf(first, second, third)

    operator fun compareTo(other: KeyAgreementVersion): Int {
        // Components are compared numerically, most significant first. For example, 1.2.9 < 1.10.0
        // and 1.0.5 < 1.1.0.
        for ((mine, theirs) in parts.zip(other.parts)) {
            if (mine != theirs) return if (mine < theirs) -1 else 1
        }
        return 0
    }

    override fun toString(): String = "$first.$second.$third"

    companion object {
        val CURRENT = KeyAgreementVersion(1, 0, 0)

        /** Parses dot-separated components; empty components are skipped and missing ones read as 0. */
        fun parse(text: String): KeyAgreementVersion {
            // Because empty pieces are dropped, components shift. "1..2" parses as 1.2.0, and ""
            // parses as 0.0.0.
            val parts = text.split('.').filter { it.isNotEmpty() }
            return KeyAgreementVersion(component(parts, 0), component(parts, 1), component(parts, 2))
        }

        private val U64_MAX = BigInteger.ONE.shiftLeft(64).subtract(BigInteger.ONE)

        private fun component(parts: List<String>, index: Int): Long =
            leadingUnsigned(parts.getOrNull(index) ?: "")

        /**
         * Leading integer of [token]: skips leading whitespace, takes an optional sign and the
         * following digit run; no digits read as 0. The value saturates at 2^64-1, a negative value
         * wraps modulo 2^64, and the low 32 bits are returned unsigned.
         */
        private fun leadingUnsigned(token: String): Long {
            var pos = 0
            while (pos < token.length && token[pos] in " \t\n\u000B\u000C\r") pos++
            val signed = pos < token.length && (token[pos] == '+' || token[pos] == '-')
            val negative = signed && token[pos] == '-'
            if (signed) pos++
            var digits = BigInteger.ZERO
            var count = 0
            while (pos < token.length && token[pos] in '0'..'9') {
                digits = digits.multiply(BigInteger.TEN).add(BigInteger.valueOf((token[pos] - '0').toLong()))
                pos++
                count++
            }
            // A token with no leading digits, such as "v1", reads as 0.
            if (count == 0) return 0
            if (digits > U64_MAX) digits = U64_MAX
            else if (negative) digits = BigInteger.ONE.shiftLeft(64).subtract(digits).and(U64_MAX)
            // The result is always within 0..4294967295. For example, "4294967296" gives 0.
            return digits.and(BigInteger.valueOf(4294967295L)).toLong()
        }

        /** True when the peer's supported version range includes [CURRENT]. */
        fun isPeerSupported(peerCurrent: KeyAgreementVersion, peerMinimum: KeyAgreementVersion): Boolean =
            peerCurrent >= CURRENT && peerMinimum <= CURRENT
    }
}
