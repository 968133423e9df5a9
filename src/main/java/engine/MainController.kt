/*
 * Owns the home screen's runtime: a home thread controller, the model built on the location
 * manager, the renderer and the views drawing its moment model, and the debug, surprise and radar
 * helpers. reloadWeather downloads the current weather and applies it on the home thread, then
 * fires the moment model's onChange there. describe() turns the model into the text HomeFragment
 * shows. dispose() disposes the renderer before the thread controller.
 */
package engine

import app.menu.SurpriseController
import debug.DebugController
import k7.UnitFormatter
import rs.lib.mp.RsError
import rs.lib.mp.event.Event
import rs.lib.mp.json.JsonDownloadTask
import rs.lib.mp.thread.ThreadController
import support.Logger
import yo.activity.MainActivity
import yo.activity.RadarActivity
import yo.lib.gl.GlView
import yo.lib.gl.LandscapeView
import yo.lib.gl.Renderer
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.weather.WeatherUtil

/** The home screen's controller: its thread, model, renderer and weather. */
class MainController(val activity: MainActivity) {
    val threadController = ThreadController("home")
    val mainTask: ThreadController
        get() = threadController
    private val model = HomeModel(Location(YoModel.locationManager))
    val momentHolder: HomeModel
        get() = model
    val debugController = DebugController()
    val surpriseController = SurpriseController()
    val renderer = Renderer(activity, model.momentModel)
    val landscapeView = LandscapeView(renderer)
    private val glView = GlView(renderer)
    private val radarController = RadarController(activity)
    var weatherError: RsError? = null
        private set

    fun getThread() = threadController

    fun getModel() = model

    fun getGlView() = glView

    fun getRadarController() = radarController

    fun getStoreShotsController() = renderer.storeShotsController

    fun getVideoCaptureController() = renderer.videoCaptureController

    /** Loads the selected location's current weather into the moment model, then fires its onChange on the home thread. */
    fun reloadWeather() {
        val location = model.location
        val task = JsonDownloadTask("http://" + YoModel.getRootDomain() + "/weather/current?location_id=" + location.mainResolvedId, false)
        task.setOnFinishCallbackFun {
            val error = task.error
            if (error != null) Logger.error("weather load failed: $error")
            // On error the JSON is not read, so any older weather stays in the model while the
            // error is shown instead.
            val json = if (error == null) task.getJsonObject() else null
            // Model changes and the onChange event happen on the home thread, so listeners must
            // switch threads themselves, as HomeFragment does.
            threadController.post {
                weatherError = error
                if (json != null) {
                    model.momentModel.weather.readJson(json)
                    location.weather.readJson(json)
                }
                // Fires even on failure, so listeners refresh and show the error.
                model.momentModel.onChange.fire(Event())
            }
        }
        task.start()
    }

    /** What the home screen shows: the location, its weather or the error, and its landscape. */
    fun describe(): String {
        val weather = model.momentModel.weather
        val error = weatherError
        // An error wins over any older weather, then missing weather, and otherwise the parts
        // present are joined. A temperature of 12.6 with a description reads "13°C, " followed by
        // the description, and a weather with neither part reads as empty text.
        val weatherText = when {
            error != null -> "Weather error: " + error.message
            !weather.have -> "No weather yet"
            else -> listOfNotNull(
                weather.temperature.value?.let { UnitFormatter.format("temperature", it, true) },
                weather.sky.description.value?.let { WeatherUtil.formatDescription(weather) }
            ).joinToString(", ")
        }
        val landscapeId = YoModel.landscapeManager.resolveLandscapeIdForLocationId(model.location.id)
        // Three lines: the location title, the weather text, and the landscape id resolved for
        // this location.
        return model.location.requireInfo().formatTitle() + "\n" + weatherText + "\nLandscape: " + landscapeId
    }

    fun dispose() {
        renderer.dispose()
        threadController.dispose()
    }
}

class RadarController(private val activity: MainActivity) {
    private val onOpen: () -> Unit = { activity.startActivity(android.content.Intent(activity, RadarActivity::class.java)) }

    fun getOnOpen() = onOpen
}
