package app.menu

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.Task

/** Runs the landscape's surprise: one at a time, forgotten when it finishes. */
class SurpriseController {
    var currentSurprise: Task? = null
        private set

    fun startSurprise(surprise: Task) {
        currentSurprise = surprise
        // Only clears if no newer surprise replaced this one, so a late finish never forgets the
        // current surprise.
        surprise.onFinishSignal.addOnce(EventListener<Event> { if (currentSurprise === surprise) currentSurprise = null })
        surprise.start()
    }
}
