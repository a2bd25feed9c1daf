package io.github.zalroza.openhc.connection

import io.github.zalroza.openhc.core.session.SessionEvent

/**
 * Everything that can change the connection's state, arriving as data.
 */
sealed class ConnectionSignal {

    /** A new connection attempt has begun. */
    data class AttemptStarted(val attempt: Int) : ConnectionSignal()

    /** Progress of the wired connection. */
    data class Wired(val progress: WiredProgress) : ConnectionSignal()

    /** One session event, passed through. */
    class Session(val event: SessionEvent) : ConnectionSignal()

    /** The negotiated video size. */
    data class VideoSize(val width: Int, val height: Int) : ConnectionSignal()

    /**
     * One attempt ended, with its [cause], whether a replug is required and whether to
     * [keepConnecting].
     */
    data class AttemptFinished(
        val cause: EndCause,
        val replugRequired: Boolean,
        val keepConnecting: Boolean,
    ) : ConnectionSignal()

    /** Waiting for a replug; [unplugged] tells whether the unplug has been seen. */
    data class ReplugWaiting(val unplugged: Boolean) : ConnectionSignal()

    /** The user asked to stop. */
    object StopRequested : ConnectionSignal()

    /** The decoder reported a problem. */
    data class DecoderProblem(val detail: String) : ConnectionSignal()

    /** Something must be fixed before connecting; [notice] says what. */
    data class Blocked(val notice: Notice) : ConnectionSignal()
}
