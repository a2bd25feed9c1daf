/*
 * Implements the TUN pipe, poll, read, write and close calls with the public android.system.Os
 * API. pollTun polls the TUN descriptor and a wake pipe's read end in one call and returns a
 * PollResult. Any event on the wake pipe outranks TUN readiness, and TUN readiness is reported
 * only when no error bit is set.
 */
package io.github.zalroza.openhc.platform.net

import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import android.system.StructPollfd

import io.github.zalroza.openhc.platform.net.TunInterface.OsOps
import io.github.zalroza.openhc.platform.net.TunInterface.PollResult

import java.io.FileDescriptor

/**
 * 使用公开 `android.system.Os` API 实现的 TUN 系统调用。
 */
internal class PublicOsOps : OsOps {
    override fun pipe(): Array<FileDescriptor> = Os.pipe()

    override fun pollTun(
        tun: FileDescriptor,
        wakeRead: FileDescriptor,
        timeoutMs: Int,
    ): PollResult {
        val tunPoll = StructPollfd().apply {
            fd = tun
            events = OsConstants.POLLIN.toShort()
        }
        val wakePoll = StructPollfd().apply {
            fd = wakeRead
            events = OsConstants.POLLIN.toShort()
        }
        val ready = try {
            Os.poll(arrayOf(tunPoll, wakePoll), timeoutMs)
        } catch (error: ErrnoException) {
            return PollResult(
                wake = false,
                readable = false,
                fatal = error.errno != OsConstants.EINTR,
            )
        }
        // 即使 TUN 同时就绪，也要优先把停机请求叫醒，避免无包网络下卡在 read 分支。
        val woke = wakePoll.revents != 0.toShort()
        if (woke) return PollResult(wake = true, readable = false, fatal = false)
        if (ready <= 0) return PollResult(wake = false, readable = false, fatal = false)
        val events = tunPoll.revents.toInt()
        // The infix and binds tighter than !=, so this reads (events and mask) != 0; the POLLIN
        // test below is grouped the same way.
        val fatal = events and (OsConstants.POLLERR or OsConstants.POLLHUP or OsConstants.POLLNVAL) != 0
        return PollResult(
            wake = false,
            readable = !fatal && events and OsConstants.POLLIN != 0,
            fatal = fatal,
        )
    }

    override fun read(fd: FileDescriptor, buffer: ByteArray, offset: Int, maxLength: Int): Int =
        Os.read(fd, buffer, offset, maxLength)

    override fun write(fd: FileDescriptor, buffer: ByteArray, offset: Int, length: Int): Int =
        Os.write(fd, buffer, offset, length)

    override fun close(fd: FileDescriptor) {
        try {
            Os.close(fd)
        } catch (_: ErrnoException) {
            // 关闭失败时忽略，清理路径不应掩盖原始错误。
        }
    }
}
