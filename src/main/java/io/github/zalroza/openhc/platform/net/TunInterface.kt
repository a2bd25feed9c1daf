/*
 * Reads and writes whole packets on a tun file descriptor. read blocks in a poll loop over the tun
 * and the read end of a pipe. A one-second timeout lets it recheck the volatile woken flag. wakeup
 * sets that flag and writes a single byte into the pipe, after which read returns -1 and write
 * returns false. close calls wakeup before closing the pipe ends and the tun descriptor. wakeSent
 * and closed are read and written only under lock, so the byte is written at most once and never
 * to a closed pipe.
 */
package io.github.zalroza.openhc.platform.net

import android.os.ParcelFileDescriptor
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import android.system.StructPollfd

import java.io.Closeable
import java.io.FileDescriptor
import java.io.IOException
import java.io.InterruptedIOException

/**
 * tun 文件描述符上的数据包收发。
 *
 * [read] 用 poll 同时等 tun 和一根唤醒管道；[wakeup] 往管道写一个字节让它返回 -1。
 * [close] 先唤醒，再关掉唤醒管道和 tun 描述符。
 */
class TunInterface @Throws(IOException::class) constructor(
    private val descriptor: ParcelFileDescriptor,
) : PacketTunnel, Closeable {
    /**
     * This descriptor is owned by descriptor and is released when close calls descriptor.close.
     */
    private val fd: FileDescriptor = descriptor.fileDescriptor
    private val wakeRead: FileDescriptor
    private val wakeWrite: FileDescriptor

    /**
     * Guards wakeSent and closed so that wakeup and close do not race on the pipe.
     */
    private val lock = Any()
    /**
     * Volatile so that the reading thread sees the flag without taking lock.
     */
    @Volatile
    private var woken = false

    init {
        // 唤醒管道：wakeup 往写端写一个字节，让 read 的 poll 返回.
        try {
            val pipe = Os.pipe()
            // Os.pipe returns the read end first and the write end second.
            wakeRead = pipe[0]
            wakeWrite = pipe[1]
        } catch (e: ErrnoException) {
            // Wraps the failure so the constructor only throws IOException.
            throw IOException("建唤醒管道失败", e)
        }
    }

    override fun read(buffer: ByteArray, offset: Int, maxLength: Int): Int {
        val fileEvents = StructPollfd().apply {
            fd = this@TunInterface.fd
            events = OsConstants.POLLIN.toShort()
        }
        val cancelEvents = StructPollfd().apply {
            fd = wakeRead
            events = OsConstants.POLLIN.toShort()
        }
        // The same poll array is reused on every pass, and each poll overwrites the revents
        // fields.
        val pollFds = arrayOf(fileEvents, cancelEvents)
        while (true) {
            // The wake byte is never drained from the pipe, so once it is written every later poll
            // sees the pipe readable and read keeps returning -1.
            if (woken) return -1
            val ready = try {
                // The timeout bounds how long a wakeup whose byte failed to write can go
                // unnoticed.
                Os.poll(pollFds, POLL_TIMEOUT_MS)
            } catch (e: ErrnoException) {
                if (e.errno == OsConstants.EINTR) continue
                // 其它错误当作断线.
                return -1
            }
            // 已被唤醒：不再读.
            if (woken || cancelEvents.revents.toInt() != 0) return -1
            // A timeout returns zero, so the loop goes round and rechecks woken.
            if (ready <= 0) continue
            if (fileEvents.revents.toInt() and OsConstants.POLLIN != 0) {
                return try {
                    // A read of zero or fewer bytes is reported as -1, the same as a disconnect.
                    Os.read(fd, buffer, offset, maxLength).takeIf { it > 0 } ?: -1
                } catch (e: ErrnoException) {
                    when (e.errno) {
                        OsConstants.EAGAIN,   // poll 和 read 之间包没了
                        OsConstants.EINTR -> continue   // 被信号打断，重来
                        else -> -1
                    }
                } catch (e: InterruptedIOException) {
                    -1
                }
            }
            // POLLERR / POLLHUP / POLLNVAL：底下 fd 没了——不会再有包，直接报断线.
            if (fileEvents.revents.toInt() and
                (OsConstants.POLLERR or OsConstants.POLLHUP or OsConstants.POLLNVAL) != 0
            ) {
                // Reached only when the tun fd reports an error state and not POLLIN. If neither
                // is set, the loop polls again.
                return -1
            }
        }
    }

    override fun write(buffer: ByteArray, offset: Int, length: Int): Boolean {
        if (woken) return false   // 唤醒后不再写
        return try {
            // A short write counts as failure, so a packet is either written whole or reported as
            // dropped.
            Os.write(fd, buffer, offset, length) == length
        } catch (e: ErrnoException) {
            false   // 写失败即丢包
        } catch (e: InterruptedIOException) {
            false
        }
    }

    /** 给读侧递信，让它离开 poll；唤醒字节只写一次，关闭后不再写. */
    override fun wakeup() {
        // Set before taking lock, so a reader sees it at its next check even while close holds
        // lock.
        woken = true
        synchronized(lock) {
            if (!closed && !wakeSent) {
                wakeSent = true
                try {
                    // Errors are ignored because the woken flag still stops read within one poll
                    // timeout.
                    Os.write(wakeWrite, WAKE_BYTE, 0, 1)
                } catch (e: ErrnoException) {
                } catch (e: InterruptedIOException) {
                }
            }
        }
    }

    /** 先唤醒读侧，再关掉唤醒管道和 tun 描述符；重复调用无副作用. */
    override fun close() {
        // Wakes the reader first so it leaves poll before the descriptors it waits on are closed.
        wakeup()
        synchronized(lock) {
            if (!closed) {
                closed = true
                closeQuietly(wakeRead)
                closeQuietly(wakeWrite)
                try {
                    // Closing the ParcelFileDescriptor also closes fd, which read and write use.
                    descriptor.close()
                } catch (e: IOException) {
                }
            }
        }
    }

    private fun closeQuietly(fd: FileDescriptor) {
        try {
            Os.close(fd)
        } catch (e: ErrnoException) {
        }
    }

    // 以下两项由 [lock] 保护
    private var wakeSent = false
    private var closed = false

    /** 等 tun 与唤醒管道、收发和关闭所用的系统调用。 */
    interface OsOps {
        fun pipe(): Array<FileDescriptor>
        fun pollTun(tun: FileDescriptor, wakeRead: FileDescriptor, timeoutMs: Int): PollResult
        fun read(fd: FileDescriptor, buffer: ByteArray, offset: Int, maxLength: Int): Int
        fun write(fd: FileDescriptor, buffer: ByteArray, offset: Int, length: Int): Int
        fun close(fd: FileDescriptor)
    }

    /** 一次 [OsOps.pollTun] 的结果：被唤醒、tun 可读、出错不可再等。 */
    class PollResult(val wake: Boolean, val readable: Boolean, val fatal: Boolean)

    private companion object {
        const val POLL_TIMEOUT_MS = 1000
        val WAKE_BYTE = byteArrayOf(1)
    }
}
