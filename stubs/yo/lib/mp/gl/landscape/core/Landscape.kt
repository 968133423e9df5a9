// Stand-in for the landscape engine's landscape: it keeps its parts, the tasks it tracks and the surprises it was asked to show.
package yo.lib.mp.gl.landscape.core

import java.time.LocalDate
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.Task
import support.Logger
import yo.lib.gl.Renderer
import yo.lib.gl.effects.flag.FlagPart

class Landscape(val renderer: Renderer) {
    val trackedTasks = ArrayList<Task>()
    val shownSurprises = ArrayList<String>()
    val context = LandscapeContext(renderer.momentModel, renderer.context.resources.displayMetrics.density)
    val flagPart = FlagPart("flag", 400f).also {
        it.landscape = this
        it.vectorScale = context.pixelRatio
        it.vectorY = 500f
        it.vectorTopY = 380f
    }

    /** Takes the home moment's day, preloads the parts, then attaches them: at once when the preload is already over. */
    fun start() {
        context.timeModel.day.date = LocalDate.ofEpochDay(Math.floorDiv(context.momentModel.moment.localSeconds, 24 * 3600L))
        val task = flagPart.preload()
        if (task == null || task.isFinished) flagPart.attach() else task.onFinishSignal.addOnce(EventListener { flagPart.attach() })
    }

    fun dispose() = flagPart.dispose()

    fun trackTask(task: Task) {
        trackedTasks.add(task)
    }

    fun showSurprise(id: String) {
        Logger.info("Landscape", "showSurprise $id")
        shownSurprises.add(id)
    }
}
