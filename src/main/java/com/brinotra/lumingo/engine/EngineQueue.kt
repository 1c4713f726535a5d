package com.brinotra.lumingo.engine

import android.os.Handler
import android.os.Looper

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

// 引擎任务队列:所有引擎工作都在同一条工作线程上按顺序执行。
//
// 工作线程一条、单顺序;submit 的 reply 回贴到主线程执行。
class EngineQueue {
    private val worker: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { run ->
        Thread(run, "lumingo-engine").apply { isDaemon = true }
    }
    // 主线程回贴。
    private val main = Handler(Looper.getMainLooper())

    // 在工作线程执行 work,结果交给主线程上的 reply。
    fun <T> submit(work: () -> T, reply: (T) -> Unit) {
        // If work throws, the error is rethrown on the main thread in place of the reply, as an
        // uncaught error would be. Replies reach the main thread in submission order.
        worker.execute {
            val value = try { work() } catch (e: Throwable) { main.post { throw e }; return@execute }
            main.post { reply(value) }
        }
    }

    fun schedule(delayMs: Long, work: () -> Unit): ScheduledFuture<*> =
        worker.schedule(Runnable { work() }, delayMs, TimeUnit.MILLISECONDS)

    // 延时在主线程执行 block。
    fun post(delayMs: Long, block: () -> Unit) {
        main.postDelayed({ block() }, delayMs)
    }

    fun cancel(task: ScheduledFuture<*>?) {
        // false lets a task that is already running finish; a null task is ignored.
        task?.cancel(false)
    }

    /**
     * Work already queued still runs; later submits are rejected.
     */
    fun close() = worker.shutdown()
}
