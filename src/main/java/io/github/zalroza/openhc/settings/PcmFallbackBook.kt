package io.github.zalroza.openhc.settings

import io.github.zalroza.openhc.core.common.MalformedMessageException
import io.github.zalroza.openhc.core.common.codec.JsonCodec
import io.github.zalroza.openhc.core.dmsdp.audio.PcmVerdict
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Remembers per phone how PCM audio went, so later sessions can
 * connect with AAC instead.
 */
class PcmFallbackBook(records: Collection<PcmPhoneRecord> = emptyList()) {

    /**
     * With duplicate keys, the later record wins. Map order is insertion order, which encode()
     * keeps; reads go through records for newest-first order.
     */
    private val byKey = LinkedHashMap<String, PcmPhoneRecord>().apply {
        for (r in records) put(r.key, r)
    }

    /** Newest first. */
    val records: List<PcmPhoneRecord>
        get() = byKey.values.sortedByDescending { it.updatedAtMillis }

    /** Keys of phones that should connect with AAC instead of PCM. */
    fun aacPhones(): Set<String> =
        byKey.values.filter { it.useAac }.map { it.key }.toSet()

    /**
     * Fold a session's PCM verdict into the book and return the
     * updated record.
     *
     * A failing verdict bumps the failure count; the phone is flagged
     * useAac once the count reaches the threshold, and stays flagged.
     * A passing verdict marks PCM as working and resets the failure
     * count, keeping useAac and the last failure. Beyond [MAX_PHONES]
     * records, the least recently updated ones are dropped.
     */
    fun record(key: String, name: String?, verdict: PcmVerdict, nowMillis: Long): PcmPhoneRecord {
        val previous = byKey[key]
        val updated = if (verdict.failure) {
            // The count holds consecutive failures only, because a passing verdict resets it to
            // zero.
            val failures = (previous?.failures ?: 0) + 1
            val pcmWorked = previous?.pcmWorked ?: false
            // An already flagged phone stays flagged.
            val onceFailed = previous?.useAac == true ||
                failures >= threshold(pcmWorked, verdict)
            // Example: PCM never worked and the verdict is not UNPLAYABLE, so the first failure
            // sets useAac. After PCM has worked, or for UNPLAYABLE, it takes two.
            PcmPhoneRecord(
                key = key,
                name = name ?: previous?.name,
                pcmWorked = pcmWorked,
                failures = failures,
                useAac = onceFailed,
                updatedAtMillis = nowMillis,
                lastFailure = verdict.label,
            )
        } else {
            PcmPhoneRecord(
                key = key,
                name = name ?: previous?.name,
                pcmWorked = true,
                failures = 0,
                useAac = previous?.useAac ?: false,
                updatedAtMillis = nowMillis,
                // a success doesn't erase the last failure as history
                lastFailure = previous?.lastFailure,
            )
        }
        // Replacing an existing key keeps its old position in the map. Eviction below goes by
        // updatedAtMillis, not by map order.
        byKey[key] = updated
        while (byKey.size > MAX_PHONES) {
            // The map holds more than MAX_PHONES entries here, so minByOrNull never returns null.
            // On a tie, the entry met first in map order goes.
            val oldest = byKey.values.minByOrNull { it.updatedAtMillis }!!
            byKey.remove(oldest.key)
        }
        return updated
    }

    /** Delete one phone's memory. */
    fun forget(key: String) {
        byKey.remove(key)
    }

    /**
     * Entries are written in map order, not newest first. A null name or lastFailure is left out,
     * and decode reads a missing field back as null.
     */
    fun encode(): String = buildJsonArray {
        for (r in byKey.values) {
            add(
                buildJsonObject {
                    put("key", r.key)
                    r.name?.let { put("name", it) }
                    put("pcmWorked", r.pcmWorked)
                    put("failures", r.failures)
                    put("useAac", r.useAac)
                    put("updatedAt", r.updatedAtMillis)
                    r.lastFailure?.let { put("lastFailure", it) }
                },
            )
        }
    }.let { JsonCodec.encodeToUtf8(it).decodeToString() }

    /** Failures needed before flagging AAC: one for phones where PCM
     *  never worked, unless the verdict is [PcmVerdict.UNPLAYABLE];
     *  otherwise [CAUTIOUS_FAILURES]. */
    private fun threshold(pcmWorked: Boolean, verdict: PcmVerdict): Int =
        if (pcmWorked || verdict == PcmVerdict.UNPLAYABLE) CAUTIOUS_FAILURES else 1

    companion object {
        const val MAX_PHONES = 20
        const val CAUTIOUS_FAILURES = 2

        // Stored keys are sixteen lowercase hex digits.
        private val KEY = Regex("[0-9a-f]{16}")

        fun decode(raw: String?): PcmFallbackBook {
            // Null or empty input, malformed JSON and a top level that is not an array all give an
            // empty book.
            if (raw.isNullOrEmpty()) return PcmFallbackBook()
            val entries = try {
                JsonCodec.parse(raw, "PCM 退回记录") as? JsonArray
            } catch (e: MalformedMessageException) {
                null
            } ?: return PcmFallbackBook()
            val records = entries.mapNotNull { element ->
                val obj = element as? JsonObject ?: return@mapNotNull null
                fun string(name: String) =
                    (obj[name] as? JsonPrimitive)?.takeIf { it.isString }?.content
                val key = string("key")?.takeIf(KEY::matches)
                    ?: return@mapNotNull null
                PcmPhoneRecord(
                    key = key,
                    name = string("name"),
                    pcmWorked = (obj["pcmWorked"] as? JsonPrimitive)?.booleanOrNull ?: false,
                    failures = (obj["failures"] as? JsonPrimitive)?.intOrNull?.coerceAtLeast(0) ?: 0,
                    useAac = (obj["useAac"] as? JsonPrimitive)?.booleanOrNull ?: false,
                    updatedAtMillis =
                        (obj["updatedAt"] as? JsonPrimitive)?.longOrNull ?: 0L,
                    lastFailure = string("lastFailure"),
                )
            }
            // Decoding does not trim to MAX_PHONES. Only the next record() call evicts.
            return PcmFallbackBook(records)
        }
    }
}
