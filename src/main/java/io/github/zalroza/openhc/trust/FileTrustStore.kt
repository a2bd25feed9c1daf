/*
 * Persists the pairing trust store to one file in a directory and answers lookups from an
 * in-memory copy. open creates the directory if needed, clears any leftover temp file, then
 * decodes the existing file or starts empty. A decode failure surfaces as
 * TrustStoreCorruptException, which a caller can answer with setAside followed by another open.
 * commitPairing works on a candidate copy, writes it through writeAtomically, and swaps it into
 * memory only after the write succeeds.
 */
package io.github.zalroza.openhc.trust

import io.github.zalroza.openhc.core.auth.InMemoryTrustStore
import io.github.zalroza.openhc.core.auth.LocalIdentity
import io.github.zalroza.openhc.core.auth.ServiceId
import io.github.zalroza.openhc.core.auth.TrustStore
import io.github.zalroza.openhc.core.auth.TrustStoreCodec
import io.github.zalroza.openhc.core.auth.TrustStoreSnapshot
import io.github.zalroza.openhc.core.auth.TrustedPeer
import io.github.zalroza.openhc.core.common.MalformedMessageException
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * 把 [InMemoryTrustStore] 落到文件上 —— app 的 [TrustStore] 实现。
 *
 * 配对提交时先写进 [file]，写成功了才更新内存。
 *
 * 内存里的副本永远是文件最后写成功的快照：任何一步写盘失败，状态就原样不动。
 */
class FileTrustStore private constructor(
    val file: File,
    initial: TrustStoreSnapshot,
) : TrustStore {

    /** 当前快照的唯一副本，所有读/写都经过同一把锁。 */
    private var memory: InMemoryTrustStore = InMemoryTrustStore(initial)

    /** 已记住的对端数。 */
    @get:Synchronized
    val peerCount: Int get() = memory.snapshot().peers.size

    @Synchronized
    override fun findLocalIdentity(serviceId: ServiceId, authId: ByteArray): LocalIdentity? =
        memory.findLocalIdentity(serviceId, authId)

    @Synchronized
    override fun findPeer(serviceId: ServiceId, authId: ByteArray): TrustedPeer? =
        memory.findPeer(serviceId, authId)

    /**
     * 先把合并后的快照写盘，写成了才提交到内存。
     *
     * 写盘失败直接抛 [IOException]，内存里的快照不变。
     */
    @Synchronized
    @Throws(IOException::class)
    override fun commitPairing(identity: LocalIdentity, peer: TrustedPeer) {
        // Working on a copy keeps memory untouched if either the pairing commit or the disk write
        // throws.
        val candidate = InMemoryTrustStore(memory.snapshot())
        candidate.commitPairing(identity, peer)
        writeAtomically(file, TrustStoreCodec.encode(candidate.snapshot()))
        // Reached only when the write returned normally, so memory matches the bytes on disk.
        memory = candidate
    }

    /**
     * Reads peerCount through its synchronized getter, so this takes the instance lock.
     */
    override fun toString(): String = "FileTrustStore(${file.name}, $peerCount 台手机)"

    companion object {
        const val FILE_NAME = "trust-store.bin"

        /** 写盘用的临时文件名。 */
        private const val TEMP_NAME = ".$FILE_NAME.tmp"

        /** 废弃文件改成 `trust-store.bin.bad-<时刻>[-n]`，标志是前缀。 */
        private const val SET_ASIDE_PREFIX = "$FILE_NAME.bad-"

        /**
         * 打开（没有就从空开始）。
         *
         * 残留的临时文件来自一次没写完的写盘，随手清掉。正式文件解不开则抛
         * [TrustStoreCorruptException] —— 是否移开由上层决定（见 [setAside]）。读文件本身的
         * [IOException] 原样往外抛。
         */
        @Throws(IOException::class)
        fun open(dir: File): FileTrustStore {
            // The second isDirectory check accepts a directory that exists even though mkdirs
            // returned false.
            if (!dir.isDirectory && !dir.mkdirs() && !dir.isDirectory) {
                throw IOException("建不了信任库目录 ${dir.path}")
            }
            // This name matches the temp file writeAtomically uses for FILE_NAME, so only an
            // unfinished write's leftover is removed; a missing file is not an error.
            File(dir, TEMP_NAME).delete()
            val file = File(dir, FILE_NAME)
            if (!file.exists()) return FileTrustStore(file, TrustStoreSnapshot.EMPTY)
            if (!file.isFile) throw IOException("${file.path} 不是普通文件")
            val snapshot = try {
                // Only MalformedMessageException is rewrapped; an IOException from readBytes
                // propagates unchanged.
                TrustStoreCodec.decode(file.readBytes())
            } catch (e: MalformedMessageException) {
                throw TrustStoreCorruptException("信任库文件无法解析：${e.message}")
            }
            return FileTrustStore(file, snapshot)
        }

        /**
         * 把正式文件改名移开。返回改名后的文件，没有文件可移开返回 null。
         */
        @Throws(IOException::class)
        fun setAside(dir: File, wallClockMillis: Long): File? {
            val src = File(dir, FILE_NAME)
            if (!src.exists()) return null
            var dest = File(dir, "$SET_ASIDE_PREFIX$wallClockMillis")
            var tag = 1
            // Example: if trust-store.bin.bad-1000 exists, this tries bad-1000-1, then bad-1000-2,
            // until a free name is found.
            while (dest.exists()) dest = File(dir, "$SET_ASIDE_PREFIX$wallClockMillis-${tag++}")
            if (!src.renameTo(dest)) throw IOException("把 ${src.name} 改名为 ${dest.name} 失败")
            return dest
        }

        /**
         * 同目录临时文件 + fsync + rename；失败时删掉临时文件再抛出。
         */
        @Throws(IOException::class)
        internal fun writeAtomically(target: File, bytes: ByteArray) {
            // Using absoluteFile lets a relative target without a directory part still resolve a
            // parent.
            val dir = target.absoluteFile.parentFile ?: throw IOException("没有上级目录: ${target.path}")
            val tmp = File(dir, ".${target.name}.tmp")
            try {
                FileOutputStream(tmp).use { out ->
                    out.write(bytes)
                    out.flush()
                    // Syncing forces the bytes to the device before the rename makes them visible
                    // under the target name.
                    out.fd.sync()
                }
                if (!tmp.renameTo(target)) throw IOException("把临时文件改名为 ${target.name} 失败")
            } catch (e: IOException) {
                // Deleting here keeps a failed attempt's partial temp file from lingering; the
                // original exception is rethrown.
                tmp.delete()
                throw e
            }
        }
    }
}
