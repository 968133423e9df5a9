package rs.lib.mp.thread

import android.os.Handler
import android.os.Looper

/** Runs work on the main thread, through one Handler whose pending work clear() drops. */
class MainThread {
    /**
     * Bound to the main looper, so blocks run on the main thread whoever posts them.
     */
    private val handler = Handler(Looper.getMainLooper())

    fun post(block: () -> Unit) {
        handler.post(block)
    }

    /**
     * Drops every pending block posted through this handler.
     */
    fun clear() = handler.removeCallbacksAndMessages(null)
}

object ThreadManager {
    /**
     * Built on first use; mainThread() and getMain() return the same object.
     */
    private val instance by lazy { MainThread() }

    fun mainThread() = instance

    fun getMain() = instance
}
