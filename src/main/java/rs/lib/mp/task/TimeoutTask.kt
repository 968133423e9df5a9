package rs.lib.mp.task

import android.os.Handler
import android.os.Looper
import rs.lib.mp.RsError
import rs.lib.mp.event.EventListener

/** Finishes with its task, or when the time runs out first: silently, or with a timeout error. */
class TimeoutTask(private val timeoutMs: Long, val task: Task) : Task() {
    /**
     * The timer runs on the main thread, whatever thread started the task.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val timeout = Runnable {
        // In silent mode the time limit ends the task successfully.
        if (isSilent) done() else errorFinish(RsError("timeout", "Timeout"))
    }

    override fun doStart() {
        task.onFinishSignal.addOnce(EventListener {
            // Stops the timer, so a finished task is not followed by a timeout.
            handler.removeCallbacks(timeout)
            val error = task.error
            if (error != null) errorFinish(error) else done()
        })
        // Armed before the task starts, so a task that ends at once still clears it.
        handler.postDelayed(timeout, timeoutMs)
        task.start()
    }

    override fun doCancel() {
        handler.removeCallbacks(timeout)
        task.cancel()
    }
}
