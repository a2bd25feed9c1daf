package io.github.zalroza.openhc.startup

/** What happened to a boot-time start. */
enum class BootOutcome {
    /** A start is in flight and nothing has judged it yet. */
    PENDING,

    /** The window came to the front. */
    OPENED,

    /** The window was not in front when the check ended. */
    COVERED,

    /** The start was blocked without the overlay permission. */
    BLOCKED_NO_OVERLAY,

    /** The window never came to the front. */
    NOT_SHOWN,

    /** The hand-off itself threw. */
    FAILED,

    /** Deliberately not opened: wired. */
    SILENT_WIRED,

    /** Deliberately not opened: wireless. */
    SILENT_WIRELESS,

    /** Deliberately not opened: standby. */
    SILENT_STANDBY,
}
