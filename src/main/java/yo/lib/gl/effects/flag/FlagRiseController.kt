/*
 * Moves the flag's y linearly over three seconds by reposting one Runnable every 16 ms on the main
 * looper. start times the rise from now, and dispose removes the pending tick.
 */
package yo.lib.gl.effects.flag

import android.os.Handler
import android.os.Looper
import android.os.SystemClock

/** Raises the part's flag from the foot of the stock to its place, one step a frame. */
class FlagRiseController(private val part: FlagPart) {
    private val handler = Handler(Looper.getMainLooper())
    private var startMs = 0L
    private val tick = object : Runnable {
        override fun run() {
            // With no flag the tick stops without rescheduling.
            val flag = part.flag ?: return
            val from = -flag.height.toFloat()
            val to = (part.topY - part.bottomY).toFloat()
            val k = ((SystemClock.uptimeMillis() - startMs).toFloat() / DURATION_MS).coerceAtMost(1f)
            // Example: a height of 40 and a span of 200 give a rise from -40 to 200; at 1500 ms k
            // is 0.5 and y is 80.
            flag.y = from + (to - from) * k
            if (k < 1f) handler.postDelayed(this, 16)
        }
    }

    fun start() {
        startMs = SystemClock.uptimeMillis()
        tick.run()
    }

    fun dispose() = handler.removeCallbacks(tick)

    private companion object {
        const val DURATION_MS = 3000f
    }
}
