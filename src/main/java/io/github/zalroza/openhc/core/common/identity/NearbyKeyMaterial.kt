/*
 * Holds three equal-length byte arrays that callers cannot alias. Lengths are validated once, in
 * init, after the copies are taken. toString reports only the size.
 */
package io.github.zalroza.openhc.core.common.identity

/**
 * Nearby 所需的密钥材料：[rootKey]、[constA]、[constB] 三者等长，至少 [MIN_LENGTH] 字节。
 *
 * 构造时与读取时都做拷贝，外部拿不到内部数组。
 */
class NearbyKeyMaterial(rootKey: ByteArray, constA: ByteArray, constB: ByteArray) {

    private val root = rootKey.copyOf()

    private val a = constA.copyOf()

    private val b = constB.copyOf()

    /**
     * Each read allocates a new copy, so changing a returned array does not affect later reads.
     */
    val rootKey: ByteArray get() = root.copyOf()

    val constA: ByteArray get() = a.copyOf()

    val constB: ByteArray get() = b.copyOf()

    init {
        require(root.size >= MIN_LENGTH) { "rootKey 至少 $MIN_LENGTH 字节" }
        // Only root is checked against MIN_LENGTH; this equality check then makes the minimum hold
        // for all three arrays.
        require(root.size == a.size && a.size == b.size) {
            "rootKey/constA/constB 长度必须相同"
        }
    }

    override fun toString(): String = "NearbyKeyMaterial(${root.size} 字节 ×3，内容不显示)"

    companion object {
        const val MIN_LENGTH: Int = 5
    }
}
