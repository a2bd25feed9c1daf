/*
 * Reaches the hidden libcore.io.Os object by reflection and exposes pipe, read, write, poll and
 * close on FileDescriptor objects. Every Method and Field handle is looked up once in init. If a
 * required one is missing, initialization fails with IllegalStateException, so later calls can
 * rely on the handles. Errors thrown inside libcore arrive wrapped in InvocationTargetException
 * and are rethrown as IOException, with the errno read through errnoOf. Callers create tickets
 * with newPoll, pass them to poll, then read each ticket's ready bits.
 */
package io.github.zalroza.openhc.platform.compat

import java.io.FileDescriptor
import java.io.IOException
import java.lang.reflect.Field
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Array as ReflectArray

/**
 * 调 libcore.io.Os 的门面：通过反射拿到 read / write / poll / pipe / close。
 * 找不到这些接口时初始化直接抛 IllegalStateException。
 */
object LegacyOs {

    /**
     * Event bits passed to newPoll and tested against Poll.ready after poll.
     */
    const val POLLIN: Short = 0x0001
    const val POLLERR: Short = 0x0008
    const val POLLHUP: Short = 0x0010
    const val POLLNVAL: Short = 0x0020

    /**
     * errno values that callers compare with the result of errnoOf.
     */
    const val EINTR = 4
    const val EAGAIN = 11

    private val os: Any
    private val readMethod: Method
    private val writeMethod: Method
    private val pollMethod: Method
    private val pipeMethod: Method
    private val closeMethod: Method
    private val pollfdClass: Class<*>
    private val fdField: Field
    private val eventsField: Field
    private val reventsField: Field
    private val errnoField: Field?

    val available: Boolean
        get() = true

    init {
        val byteArray = ByteArray::class.java // libcore 的签名是 byte[]，这里只借个 Class
        try {
            val clazz = Class.forName("libcore.io.Libcore")
            // os is a static field, hence get(null). Its value is the receiver for every invoke
            // below.
            os = clazz.getField("os").get(null)

            val osClass = Class.forName("libcore.io.Os")
            readMethod = osClass.getMethod(
                "read", FileDescriptor::class.java, byteArray, Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
            )
            writeMethod = osClass.getMethod(
                "write", FileDescriptor::class.java, byteArray, Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
            )
            // The poll signature takes a StructPollfd array, so the array class is looked up by
            // its JVM name.
            pollMethod = osClass.getMethod(
                "poll",
                Class.forName("[Llibcore.io.StructPollfd;"),
                Int::class.javaPrimitiveType,
            )
            pipeMethod = osClass.getMethod("pipe")
            closeMethod = osClass.getMethod("close", FileDescriptor::class.java)

            pollfdClass = Class.forName("libcore.io.StructPollfd")
            fdField = pollfdClass.getField("fd")
            eventsField = pollfdClass.getField("events")
            reventsField = pollfdClass.getField("revents")

            errnoField = try {
                Class.forName("libcore.io.ErrnoException").getField("errno")
            } catch (e: Exception) {
                null // 不影响工作，只是报错里的 errno 变成 -1
            }
        } catch (e: Exception) {
            // Wrapping the cause keeps the name of the missing class, method or field visible.
            throw IllegalStateException("这个系统的 libcore 里没有可用的 Os 接口", e)
        }
    }

    /** 旧版 poll 的一张票：包着一个 StructPollfd，[poll] 之后结果在 [ready] 里。 */
    class Poll(val handle: Any) {
        var ready: Short = 0
    }

    fun newPoll(fd: FileDescriptor, events: Short): Poll {
        // The StructPollfd is built with its no-argument constructor. revents keeps its default
        // until poll reads it back.
        val handle = pollfdClass.getDeclaredConstructor().newInstance()
        fdField.set(handle, fd)
        eventsField.set(handle, events)
        return Poll(handle)
    }

    fun pipe(): Array<FileDescriptor> {
        val pair = try {
            pipeMethod.invoke(os) as Array<*>
        } catch (e: InvocationTargetException) {
            throw IOException("建管道失败", e.cause)
        }
        // Index 0 is the read end and index 1 the write end, in the order pipe(2) returns them.
        return arrayOf(pair[0] as FileDescriptor, pair[1] as FileDescriptor)
    }

    fun read(fd: FileDescriptor, buffer: ByteArray, offset: Int, maxLength: Int): Int = try {
        // Returns libcore's byte count. Reflection errors other than InvocationTargetException
        // pass through unchanged.
        readMethod.invoke(os, fd, buffer, offset, maxLength) as Int
    } catch (e: InvocationTargetException) {
        throw IOException("读失败（errno ${errnoOf(e.cause)}）", e.cause)
    }

    fun write(fd: FileDescriptor, buffer: ByteArray, offset: Int, length: Int): Int = try {
        writeMethod.invoke(os, fd, buffer, offset, length) as Int
    } catch (e: InvocationTargetException) {
        throw IOException("写失败（errno ${errnoOf(e.cause)}）", e.cause)
    }

    /** 结果写回到入参的票上（[Poll.ready]）。 */
    fun poll(polls: Array<Poll>, timeoutMs: Int): Int {
        // The tickets' handles are copied in order into a new typed StructPollfd[], because
        // libcore's poll needs that exact array type.
        val array = ReflectArray.newInstance(pollfdClass, polls.size).also { array ->
            polls.forEachIndexed { i, p -> ReflectArray.set(array, i, p.handle) }
        }
        val n = try {
            pollMethod.invoke(os, array, timeoutMs) as Int
        } catch (e: InvocationTargetException) {
            throw IOException("poll 失败（errno ${errnoOf(e.cause)}）", e.cause)
        }
        // revents is copied back to every ticket, so a ready value left from an earlier poll is
        // always overwritten. n is libcore's count of ready descriptors.
        for (p in polls) p.ready = reventsField.get(p.handle) as Short
        return n
    }

    fun close(fd: FileDescriptor) {
        try {
            closeMethod.invoke(os, fd)
        } catch (e: Exception) {
            // 关不上就算了，不往外抛。
        }
    }

    fun errnoOf(cause: Throwable?): Int {
        // Without the field the result is -1. A cause that is null or not an ErrnoException makes
        // getInt throw, which also yields -1.
        val field = errnoField ?: return -1
        return try {
            field.getInt(cause)
        } catch (e: Exception) {
            -1
        }
    }
}
