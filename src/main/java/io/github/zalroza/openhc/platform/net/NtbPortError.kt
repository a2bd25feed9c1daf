package io.github.zalroza.openhc.platform.net

/**
 * The few operations a NIC service needs when its port never opened.
 */
interface NtbPortError {
    /**
     * Nullable, so callers must handle a failed port with no recorded message.
     */
    val lastError: String?

    /** Best-effort cleanup after a failed start.
     *  The default does nothing and returns false. */
    fun reclaim(): Boolean = false
}
