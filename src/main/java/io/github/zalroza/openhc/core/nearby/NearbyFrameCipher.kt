package io.github.zalroza.openhc.core.nearby

import io.github.zalroza.openhc.core.common.crypto.AesCfb
import io.github.zalroza.openhc.core.common.identity.NearbyKeyMaterial
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * 远程邻近帧的加解密：由三段密钥材料推导出根密钥，每帧以 `HMAC-SHA256(derivedRoot, seed)` 得到 32 字节帧密钥，再做 AES-CFB。
 *
 * ### 密钥推导
 * [NearbyKeyMaterial] 由 3 段字节串构成：
 *
 * - constA: 静态的 A 常量。
 * - constB：静态的 B 常量。
 * - rootKey：每个远程配置的唯一材料。
 *
 * 推导**只在 `init` 做一次**（n 为 rootKey 的长度，至少 [MIN_KEY_MATERIAL]）：
 * ```
 * tempKey[i] = constA[(i + 3) % n] xor constB[i]
 * derivedRoot[i] = tempKey[(i - 5 + n) % n] xor rootKey[i]
 * ```
 * constA / constB 短于 rootKey 时会在索引时抛 [IndexOutOfBoundsException]，长度应由上游校验。
 *
 * ### 每帧密钥
 * ```
 * frameKey = HMAC-SHA256(derivedRoot, seed)   // 32 字节
 * ciphertext = AES-CFB(key = frameKey[0..16], iv = frameKey[16..32], plain)
 * ```
 * 构造函数推导完成后把三段源材料与中间值清零。
 */
class NearbyFrameCipher(keys: NearbyKeyMaterial) {

    /** 推导完成的每远程配置根密钥。 */
    private val derivedRoot: ByteArray

    init {
        val a = keys.constA
        val b = keys.constB
        val k = keys.rootKey
        val n = k.size
        // Only rootKey's length is checked. n >= 5 keeps i - 5 + n non-negative; constA and constB
        // are indexed with the same n.
        require(n >= MIN_KEY_MATERIAL) { "nearby 密钥材料每段至少 $MIN_KEY_MATERIAL 字节，实际 $n 字节" }
        val tempKey = ByteArray(n)
        for (i in 0 until n) {
            // With n = 8, tempKey[0] is a[3] xor b[0], and tempKey[7] wraps round to a[2].
            tempKey[i] = (a[(i + 3) % n].toInt() xor b[i].toInt()).toByte()
        }
        val d = ByteArray(n)
        for (i in 0 until n) {
            // This rotates tempKey right by 5. With n = 8, d[0] uses tempKey[3] and d[5] uses
            // tempKey[0].
            d[i] = (tempKey[(i - 5 + n) % n].toInt() xor k[i].toInt()).toByte()
        }
        // d is kept as the root key; only the sources and tempKey are filled with zero below.
        derivedRoot = d
        // 把原始字节串清零；之后无法通过 keys 对象读到原始材料。
        a.fill(0)
        b.fill(0)
        k.fill(0)
        tempKey.fill(0)
    }

    /**
     * 用 [seed] 加密 [plain]。
     *
     * - [seed] 必须恰好 8 字节，两端必须用同一个种子才能解出。
     * - 同一个 [seed] 加密两次会得到相同的密文（确定性），调用方应每次生成新的种子。
     */
    fun encrypt(plain: ByteArray, seed: ByteArray): ByteArray {
        val key = frameKey(seed)
        try {
            // HMAC-SHA256 always yields 32 bytes, so both ranges are in bounds: the first 16 bytes
            // are the AES key and the last 16 the IV.
            val aesKey = key.copyOfRange(0, 16)
            val iv = key.copyOfRange(16, 32)
            return AesCfb.encrypt(aesKey, iv, plain)
        } finally {
            // 清零每帧密钥。
            key.fill(0)
        }
    }

    /** [encrypt] 的反操作；同样要求 [seed] 是 8 字节。 */
    fun decrypt(ciphertext: ByteArray, seed: ByteArray): ByteArray {
        val key = frameKey(seed)
        try {
            val aesKey = key.copyOfRange(0, 16)
            val iv = key.copyOfRange(16, 32)
            return AesCfb.decrypt(aesKey, iv, ciphertext)
        } finally {
            key.fill(0)
        }
    }

    /**
     * 用 [seed] 加密 [plain] 并封成外层类型为 [outerType] 的加密帧，种子一并写入帧。
     */
    fun seal(outerType: Int, plain: ByteArray, seed: ByteArray): NearbyFrame =
        NearbyFrame.encrypted(outerType, encrypt(plain, seed), seed)

    /**
     * 从 [frame] 中取出明文：帧带种子时用它解密载荷，否则直接返回载荷。
     */
    fun open(frame: NearbyFrame): ByteArray {
        // A frame without a seed is treated as plaintext, and its payload is returned unchanged.
        val seed = frame.seed ?: return frame.payload
        return decrypt(frame.payloadView(), seed)
    }

    /** 返回 [derivedRoot] 的副本，仅供单元测试校验推导结果。 */
    internal fun derivedRootForTest(): ByteArray = derivedRoot.copyOf()

    private fun frameKey(seed: ByteArray): ByteArray {
        require(seed.size == NearbyFrame.SEED_LENGTH) { "种子应为 8 字节" }
        // Each call gets a new Mac, so calls share no Mac state.
        val mac = Mac.getInstance(HMAC)
        mac.init(SecretKeySpec(derivedRoot, HMAC))
        return mac.doFinal(seed)
    }

    /** 只暴露类型，防止把 [derivedRoot] 误打到日志。 */
    override fun toString(): String = "NearbyFrameCipher(内容不显示)"

    companion object {
        /** 每段密钥材料的最小长度，保证 `(i - 5 + n) % n` 有效。 */
        const val MIN_KEY_MATERIAL = 5

        private const val HMAC = "HmacSHA256"
    }
}
