/*
 * Runs background tasks one after another on a single daemon thread, and logs any task's
 * exception.
 */
package util

import java.util.concurrent.Executors
import logging.Logger

/**
 * One serial background queue: tasks run one at a time, in the order they were enqueued.
 */
class DispatchQueue {
    /**
     * A daemon thread, so a queue with pending work does not keep the JVM from exiting.
     */
    private val executor = Executors.newSingleThreadExecutor { Thread(it, "io.heap.core.dispatch").apply { isDaemon = true } }

    fun enqueue(task: () -> Unit) {
        executor.execute {
            try {
                task()
            } catch (e: Exception) {
                Logger.error("A queued task failed.", cause = e)
            }
        }
    }
}
