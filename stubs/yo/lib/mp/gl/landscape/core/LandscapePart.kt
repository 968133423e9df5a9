// Stand-in for the landscape engine's parts and their context: a part preloads, attaches to its landscape, detaches and is disposed.
package yo.lib.mp.gl.landscape.core

import java.time.LocalDate
import java.time.MonthDay
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.task.Task
import rs.lib.mp.thread.ThreadManager
import scene.LandscapeContextDelta
import yo.lib.gl.Renderer
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.moment.MomentModel

/** Day kinds: 5 is a national day. */
class Day {
    var date: LocalDate = LocalDate.now()

    fun isNotableDate(kind: Int) = NOTABLE[kind]?.contains(MonthDay.from(date)) == true

    private companion object {
        val NOTABLE = mapOf(5 to setOf(MonthDay.of(6, 12), MonthDay.of(7, 4)))
    }
}

class TimeModel {
    val day = Day()
}

/** What the landscape shows: the home moment at its location, the light (0 night .. 1 day); changes fire onChange, a weather load too. */
class LandscapeContext(val momentModel: MomentModel, val pixelRatio: Float) {
    val location: Location
        get() = momentModel.location
    val timeModel = TimeModel()
    val onChange = Signal<LandscapeContextDelta>()
    var light = 1f
        set(value) {
            field = value
            onChange.fire(LandscapeContextDelta(light = true))
        }

    init {
        momentModel.onChange.add(EventListener { ThreadManager.mainThread().post { onChange.fire(LandscapeContextDelta(weather = true)) } })
    }

    /** Live while the home moment is now. */
    fun isLiveMode() = momentModel.moment.isNow()
}

abstract class LandscapePart(val path: String) {
    lateinit var landscape: Landscape
    val renderer: Renderer
        get() = landscape.renderer
    val context: LandscapeContext
        get() = landscape.context
    var distance = 0f
    var vectorScale = 1f
    var vectorY = 0f
    val container = Container()
    val dob: DisplayObject?
        get() = container
    var isAttached = false
        private set
    private var isDisposed = false
    private val onContextChange = EventListener<LandscapeContextDelta> { doLandscapeContextChange(it) }

    /** Starts the preload task, if the part has one. */
    fun preload(): Task? = doCreatePreloadTask()?.also { it.start() }

    fun attach() {
        if (isAttached || isDisposed) return
        isAttached = true
        context.onChange.add(onContextChange)
        doAttach()
    }

    fun detach() {
        if (!isAttached) return
        isAttached = false
        context.onChange.remove(onContextChange)
        doDetach()
    }

    fun dispose() {
        detach()
        isDisposed = true
        doDispose()
    }

    protected open fun doCreatePreloadTask(): Task? = null
    protected open fun doAttach() {}
    protected open fun doDetach() {}
    protected open fun doDispose() {}
    protected open fun doLandscapeContextChange(delta: LandscapeContextDelta) {}
}
