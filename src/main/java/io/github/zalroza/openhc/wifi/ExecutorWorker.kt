/*
 * Runs AdbWorker tasks one at a time, in submission order, on a single daemon thread named after
 * name, either at once or after a delay. Every task is first wrapped by guard, so a
 * RuntimeException from one task is logged and later tasks still run.
 */
package io.github.zalroza.openhc.wifi

import android.util.Log
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * 单线程后台执行器：任务在一条以 [name] 命名的守护线程上按顺序执行，也可延迟执行。
 */
class ExecutorWorker(private val name: String) : AdbWorker {

    private val executor = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, name).apply { isDaemon = true }
    }

    override fun execute(task: () -> Unit) {
        executor.execute(guard(task))
    }

    override fun schedule(delayMillis: Long, task: () -> Unit): () -> Unit {
        val future = executor.schedule(guard(task), delayMillis, TimeUnit.MILLISECONDS)
        // The returned function cancels the delayed task but does not interrupt it if it has
        // already started.
        return { future.cancel(false) }
    }

    /**
     * 把任务里漏出来的运行时异常拦下并记日志，免得击穿后台线程。
     */
    private fun guard(task: () -> Unit): Runnable = Runnable {
        try {
            task()
        } catch (e: RuntimeException) {
            Log.e(name, "车机 ADB 后台任务出错", e)
        }
    }
}
