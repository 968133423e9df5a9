// Stand-in for the landscape engine's GL renderer, views and capture controllers: each frame it draws is one plain colour in memory.
package yo.lib.gl

import android.content.Context
import javax.microedition.khronos.opengles.GL10
import support.Logger
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.moment.MomentModel

class Stage(val width: Int, val height: Int)

class UiManager(private val dpiScale: Float) {
    fun getDpiScale() = dpiScale
}

class Scene(renderer: Renderer) {
    val landscape = Landscape(renderer)
}

/** The landscape the view shows: that of the location. */
class LandscapeHolder(private val location: Location) {
    fun getMainInfo(): LandscapeInfo =
        checkNotNull(LandscapeInfoCollection.get(YoModel.landscapeManager.resolveLandscapeIdForLocationId(location.id)))
}

class LandscapeModel(location: Location) {
    val landscapeHolder = LandscapeHolder(location)
}

class ViewModel(location: Location) {
    val landscapeModel = LandscapeModel(location)
}

class RendererView(location: Location) {
    val model = ViewModel(location)
}

class CaptureController(private val name: String) {
    fun start() = Logger.info("capture", "$name started")
}

/** Draws the home moment's location. */
class Renderer(val context: Context, val momentModel: MomentModel) {
    val location: Location
        get() = momentModel.location
    val scene = Scene(this)
    val view = RendererView(location)
    /** The current display size, which changes when the activity handles a rotation itself. */
    val stage: Stage
        get() = context.resources.displayMetrics.let { Stage(it.widthPixels, it.heightPixels) }
    private val uiManager = UiManager(context.resources.displayMetrics.density)
    val storeShotsController = CaptureController("store shots")
    val videoCaptureController = CaptureController("video capture")
    private var captureMode = 0
    private var appliedCaptureMode = 0

    /** Starts the landscape, once the home screen's launch input is applied. */
    fun start() = scene.landscape.start()

    fun getUiManager() = uiManager

    fun setCaptureMode(mode: Int) {
        captureMode = mode
    }

    fun apply() {
        appliedCaptureMode = captureMode
    }

    /** Draws one frame: the landscape's colour, with the top band darker in a capture. */
    fun drawFrame() {
        val color = landscapeColor(view.model.landscapeModel.landscapeHolder.getMainInfo().id)
        val stage = stage
        val pixels = IntArray(stage.width * stage.height) { color }
        if (appliedCaptureMode != 0) pixels.fill(color and 0xff7f7f7f.toInt(), 0, stage.width)
        lastFrame = Frame(stage.width, stage.height, pixels)
    }

    fun onLandscapeChange() = Logger.info("Renderer", "landscape " + view.model.landscapeModel.landscapeHolder.getMainInfo().id)

    fun dispose() = scene.landscape.dispose()

    class Frame(val width: Int, val height: Int, val pixels: IntArray)

    companion object {
        /** The one colour a landscape is drawn in. */
        @JvmStatic
        fun landscapeColor(landscapeId: String?) = 0xff000000.toInt() or (landscapeId.hashCode() and 0xffffff)

        /** The last frame drawn. */
        @JvmStatic
        var lastFrame: Frame? = null
    }
}

class GlRenderer(private val renderer: Renderer) {
    fun onDrawFrame(gl: GL10?) = renderer.drawFrame()
}

class LandscapeView(val renderer: Renderer) {
    val glRenderer = GlRenderer(renderer)
    val stage: Stage
        get() = renderer.stage
}

class GlView(private val renderer: Renderer) {
    fun getRenderer() = renderer
}
