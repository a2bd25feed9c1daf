package io.github.zalroza.openhc.startup

/** A boot-start that was attempted. */
data class BootRecord(
    /** Wall-clock time, for people. */
    val atMillis: Long,
    /** [android.os.SystemClock.elapsedRealtime] at the time of the attempt. */
    val sinceBootMillis: Long,
    val outcome: BootOutcome,
    /** Install time of the APK that produced this record. */
    val installStamp: Long,
) {
    /** Stored as `at,sinceBoot,OUTCOME,stamp` — millis and a name have no commas in them. */
    fun encode(): String = "$atMillis,$sinceBootMillis,${outcome.name},$installStamp"

    companion object {
        /** Decode a stored record, or null for anything missing, partial or malformed. */
        fun decode(text: String?): BootRecord? {
            if (text == null) return null
            val parts = text.split(',')
            // Exactly four fields are required, so an extra or missing comma rejects the record.
            if (parts.size != 4) return null
            val at = parts[0].toLongOrNull()
            val since = parts[1].toLongOrNull()
            val stamp = parts[3].toLongOrNull()
            // An unknown outcome name yields null rather than a crash.
            val outcome = BootOutcome.entries.find { it.name == parts[2] }
            // Negative times or stamps are treated as malformed.
            return if (at != null && since != null && stamp != null && at >= 0 && since >= 0 && stamp >= 0 && outcome != null) {
                BootRecord(at, since, outcome, stamp)
            } else {
                null
            }
        }
    }
}
