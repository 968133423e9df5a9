/*
 * One shared cached pool of daemon threads named yo-background, created as needed and reused.
 */
package yo.host.worker

import java.util.concurrent.Executor
import java.util.concurrent.Executors

object YoExecutors {
    private val executor = Executors.newCachedThreadPool { Thread(it, "yo-background").apply { isDaemon = true } }

    fun executor(): Executor = executor
}
