package i5

import java.util.concurrent.ConcurrentLinkedQueue
import rs.lib.mp.thread.ThreadManager

/** Work queued for the main thread; runPending() runs what is still queued at once. */
object TaskRunner {
    class Queue {
        private val pending = ConcurrentLinkedQueue<() -> Unit>()

        fun post(block: () -> Unit) {
            pending.add(block)
            // Each post schedules one runPending, so a run may find the queue already emptied by
            // an earlier one and do nothing.
            ThreadManager.mainThread().post { runPending() }
        }

        fun runPending() {
            // Also runs blocks queued while the loop is going.
            while (true) (pending.poll() ?: return)()
        }
    }

    private val queue = Queue()

    fun get() = this

    fun queue() = queue
}
