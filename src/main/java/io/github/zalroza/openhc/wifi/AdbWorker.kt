package io.github.zalroza.openhc.wifi

/** 执行 ADB 操作的后台线程；schedule 返回取消函数。*/
interface AdbWorker {
    /**
     * CarHotspotAuto reads and writes owner, retries and cancelRetry only inside these tasks.
     */
    fun execute(task: () -> Unit)
    fun schedule(delayMillis: Long, task: () -> Unit): () -> Unit
}
