package io.github.zalroza.openhc.settings

/**
 * One phone's accumulated PCM-audio verdicts.
 */
class PcmPhoneRecord(
    /** Key identifying the phone. */
    val key: String,
    val name: String?,
    /** PCM has played at least once on this phone. */
    val pcmWorked: Boolean,
    val failures: Int,
    /** Connect with AAC instead of PCM. */
    val useAac: Boolean,
    val updatedAtMillis: Long,
    /** Label of the last failing verdict. */
    val lastFailure: String?,
)
