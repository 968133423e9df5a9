package me

import android.app.Activity
import android.app.Fragment
import android.content.Intent
import rs.lib.mp.event.Signal

/** Starts a screen for a result; the channel's listeners hear how it ended once, then a fresh channel takes the next ones. */
class ActivityEvents {
    class ChooserEvent(val args: Array<Any?>)

    var channel = Signal<ChooserEvent>()
        private set

    @Suppress("DEPRECATION")
    fun show(fragment: Fragment, intent: Intent) = fragment.startActivityForResult(intent, REQUEST_CODE)

    fun onActivityResult(requestCode: Int, resultCode: Int) {
        if (requestCode != REQUEST_CODE) return
        val listeners = channel
        // Swapped before firing, so listeners added while handling this result belong to the next
        // one.
        channel = Signal()
        // args[0] is true only for RESULT_OK. Cancel gives false.
        listeners.fire(ChooserEvent(arrayOf(resultCode == Activity.RESULT_OK)))
    }

    companion object {
        const val REQUEST_CODE = 7001
    }
}
