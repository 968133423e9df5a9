package surprise

import android.os.Handler
import android.os.Looper
import engine.MainController
import rs.lib.mp.task.Task

/** A football match on the home screen's landscape; it is over after [DURATION_MS], on the thread that started it. */
class FootballSurprise(private val home: MainController) : Task() {
    override fun doStart() {
        home.renderer.scene.landscape.showSurprise("football")
        // Needs a looper thread: with none, myLooper() is null and this throws.
        Handler(Looper.myLooper()!!).postDelayed({ done() }, DURATION_MS)
    }

    companion object {
        const val DURATION_MS = 20_000L
    }
}
