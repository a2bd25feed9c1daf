/*
 * Implements the TUN pipe, poll, read, write and close calls on the LegacyOs layer. pollTun
 * watches the TUN descriptor and the read end of a wake pipe in one poll and reduces the outcome
 * to a PollResult, checking wake first, then timeout, then the TUN error and readable bits.
 */
package io.github.zalroza.openhc.platform.net

import io.github.zalroza.openhc.platform.compat.LegacyOs
import io.github.zalroza.openhc.platform.net.TunInterface.OsOps
import io.github.zalroza.openhc.platform.net.TunInterface.PollResult

import java.io.FileDescriptor
import java.io.IOException

/** 通过 `LegacyOs` 兼容层实现的 TUN 系统调用。 */
internal class LegacyOsOps : OsOps {
    override fun pipe(): Array<FileDescriptor> = LegacyOs.pipe()

    override fun pollTun(
        tun: FileDescriptor,
        wakeRead: FileDescriptor,
        timeoutMs: Int,
    ): PollResult {
        val tunPoll = LegacyOs.newPoll(tun, LegacyOs.POLLIN)
        val wakePoll = LegacyOs.newPoll(wakeRead, LegacyOs.POLLIN)
        val ready = try {
            LegacyOs.poll(arrayOf(tunPoll, wakePoll), timeoutMs)
        } catch (error: IOException) {
            // Only an interrupted poll (EINTR, read from the exception's cause) is non-fatal and
            // can be polled again; any other errno marks the result fatal.
            val fatal = LegacyOs.errnoOf(error.cause) != LegacyOs.EINTR
            return PollResult(wake = false, readable = false, fatal = fatal)
        }
        // 主线程先请求停机时，即使 TUN 同时就绪也让停机优先。
        if (wakePoll.ready.toInt() != 0) return PollResult(true, false, false)
        // A zero or negative count means the timeout passed with nothing ready, so every flag is
        // false.
        if (ready <= 0) return PollResult(false, false, false)
        val events = tunPoll.ready.toInt()
        val fatalEvents = LegacyOs.POLLERR.toInt() or LegacyOs.POLLHUP.toInt() or LegacyOs.POLLNVAL.toInt()
        // Error bits outrank POLLIN: revents of POLLIN plus POLLHUP gives fatal true and readable
        // false.
        return if ((events and fatalEvents) != 0) {
            PollResult(wake = false, readable = false, fatal = true)
        } else {
            PollResult(wake = false, readable = (events and LegacyOs.POLLIN.toInt()) != 0, fatal = false)
        }
    }

    override fun read(fd: FileDescriptor, buffer: ByteArray, offset: Int, maxLength: Int): Int =
        LegacyOs.read(fd, buffer, offset, maxLength)

    override fun write(fd: FileDescriptor, buffer: ByteArray, offset: Int, length: Int): Int =
        LegacyOs.write(fd, buffer, offset, length)

    override fun close(fd: FileDescriptor) = LegacyOs.close(fd)
}
