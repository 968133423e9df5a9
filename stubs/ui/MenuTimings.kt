// Stand-in for the performance service's menu timings: overflowOpen is the tracker the overflow menu starts on show().
package ui

import logging.PerformanceMonitor

object MenuTimings {
    val overflowOpen
        get() = PerformanceMonitor.getInstance().getTracker()
}
