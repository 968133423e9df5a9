// Stand-in for the performance-monitoring service: its tracker measures a span and logs its time.
package logging

import android.os.SystemClock
import support.Logger

class PerformanceTracker(private val name: String) {
    private var startMs = -1L

    fun start() {
        startMs = SystemClock.elapsedRealtime()
    }

    fun finish() {
        if (startMs >= 0) Logger.info("Performance", name + ": " + (SystemClock.elapsedRealtime() - startMs) + " ms")
        startMs = -1
    }
}

object PerformanceMonitor {
    private val tracker = PerformanceTracker("overflow_open")

    fun getInstance() = this

    fun getTracker() = tracker
}
