/*
 * Shows a country flag on a pole in the landscape, chosen from the home location's country.
 * doCreatePreloadTask starts a texture download wrapped in a silent TimeoutTask. doAttach adds the
 * flag if that download has already succeeded; otherwise the download's finish listener adds it
 * once the part is attached. A location listener loads a new flag when the country switches, or
 * removes the flag for questionable countries. addFlag builds the pole and Flag and colours them
 * through update; removeFlag clears them, and it must only run while flag is set.
 */
package yo.lib.gl.effects.flag

import support.Logger as DebugLog
import download.TextureDownloadTask
import core.Features
import rs.lib.mp.color.ColorTransform
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.effect.Flag
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.Quad
import rs.lib.mp.pixi.TextureTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TimeoutTask
import scene.DistanceColor
import scene.LandscapeContextDelta
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.model.location.LocationDelta

class FlagPart(location: String, distance: Float) : LandscapePart(location) {

    /**
     * Non-null from addFlag until removeFlag.
     */
    var flag: Flag? = null
        private set
    /**
     * Compared on a location switch to skip a download for the same country. removeFlag sets it to
     * null, so after removal a reload happens.
     */
    internal var flagCountryCode: String? = null
    /**
     * The latest download. loadFlag replaces it, and doDispose cancels it.
     */
    private var flagTextureTask: TextureTask? = null

    @JvmField
    var vectorTopY: Float = 0f
    @JvmField
    var vectorHeight = 40f
    var vectorStockWidth = 2.5f
    var stockColor = 0xaaaaaa
    var pastelAlpha = 0.25f

    /**
     * Scratch transform for the distance colour, concatenated into the display object's transform
     * in update.
     */
    private val colorTransform = ColorTransform.create()
    private var riseController: FlagRiseController? = null

    init {
        this.distance = distance
    }


    override fun doCreatePreloadTask(): Task? {
        // With no preload, flagTextureTask stays null, so doAttach adds no flag.
        if (isQuestionableCountry()) return null
        DebugLog.log("doCreatePreloadTask(), this=${this}")
        var countryCode = findCurrentCountryCode()
        if (Features.isScreenshotMode || Features.isTestMode) {
            countryCode = "us"
        }
        this.flagCountryCode = countryCode
        flagTextureTask = createDownloadTask(countryCode)
        // The download itself is kept in flagTextureTask so that doAttach can check whether it
        // finished in time.
        val result = TimeoutTask(500, flagTextureTask!!)
        result.setSilent(true)
        return result
    }

    override fun doAttach() {
        DebugLog.log("doAttach(), this=$this")
        val task = flagTextureTask
        // If the download is still running, the finish listener in createDownloadTask adds the
        // flag later.
        if (task != null && task.isSuccess()) {
            val texture = task.texture as MpTexture
            addFlag(texture)
        }
        // Paired with the removal in doDetach.
        context.location.onChange.add(onLocationChange)
    }

    override fun doDetach() {
        DebugLog.log("doDetach(), this=$this")
        context.location.onChange.remove(onLocationChange)
        if (flag != null) {
            removeFlag()
        }
    }

    override fun doDispose() {
        DebugLog.log("doDispose(), this=$this")
        flagTextureTask?.let {
            it.cancel()
            flagTextureTask = null
        }
    }

    private fun createDownloadTask(countryCode: String): TextureTask {
        val fileName = "flag/256/$countryCode.png"
        // The third argument is 604,800,000, that is, seven days in milliseconds.
        val downloadTask = TextureDownloadTask(renderer, fileName, 1000 * 60 * 60 * 24 * 7L).apply { setPriority(4) }
        downloadTask.onStartSignal.add(object : EventListener<Event> {
            override fun onEvent(event: Event?) {
                landscape.trackTask(downloadTask)
            }
        })
        downloadTask.onFinishSignal.addOnce(object : EventListener<Event> {
            override fun onEvent(event: Event?) {
                // A flag loaded after a country switch is shown right away; preloaded ones are added on attach
                if (!downloadTask.isSuccess() || !isAttached) return
                val texture = downloadTask.texture as MpTexture
                // addFlag adds children without clearing, so an existing flag is removed first.
                if (flag != null) {
                    removeFlag()
                }
                // Set after removeFlag, because removeFlag clears it.
                flagCountryCode = countryCode
                addFlag(texture)
            }
        })
        return downloadTask
    }

    private fun findCurrentCountryCode() : String {
        val homeInfo = context.location.requireInfo()
        return homeInfo.findCountryCode() ?: "us"
    }

    private fun isQuestionableCountry(): Boolean {
        val homeInfo = context.location.requireInfo()
        return homeInfo.isQuestionableCountry()
    }

    private fun loadFlag(countryCode: String) {
        // Cancelling the previous download stops a flag for the earlier country from arriving
        // late.
        flagTextureTask?.cancel()
        val task = createDownloadTask(countryCode)
        task.start()
        flagTextureTask = task
    }

    internal fun addFlag(texture: MpTexture) {
        // Example: vectorTopY 0, vectorY 100 and scale 1 give bottomY 100 and topY 0. The pole
        // then sits at y -100 with height 100, rising from the container origin.
        val scale = vectorScale
        val stock = Quad().apply {
            y = (topY - bottomY).toFloat()
            setSize(vectorStockWidth * scale, (bottomY - topY).toFloat())
            color = stockColor
        }
        container.addChild(stock)
        val flagHeight = (vectorHeight * scale).toInt()
        // Keeps the texture's aspect ratio: a 256x128 texture with flagHeight 40 gives a width of
        // 80.
        val flagWidth = ((texture.width * flagHeight).toFloat() / texture.height).toInt()
        val pixelRatio = context.pixelRatio
        val flag = Flag(texture).apply {
            y = (topY - bottomY).toFloat()
            setFlagSize(flagWidth, flagHeight)
            setPixelRatio(pixelRatio)
        }
        container.addChild(flag)
        this.flag = flag
        update()
        // The rise controller runs only in live mode when this date check passes; it is kept so
        // that removeFlag can dispose of it.
        if (context.timeModel.day.isNotableDate(5) && context.isLiveMode()) {
            val controller = FlagRiseController(this)
            controller.start()
            riseController = controller
        }
    }

    internal fun removeFlag() {
        if (flag == null) throw IllegalStateException("myFlag is null")
        riseController?.let {
            it.dispose()
            riseController = null
        }
        // Removes the pole and the flag together.
        container.removeChildren()
        flag = null
        flagCountryCode = null
    }

    val bottomY: Int
        get() = (vectorY * vectorScale).toInt()

    val topY: Int
        get() = (vectorTopY * vectorScale).toInt()

    private fun update() {
        val pixelRatio = context.pixelRatio
        // Both flag and dob must be set; the callers run update only after addFlag, or when flag
        // is non-null.
        val flag = checkNotNull(flag)
        val dob = checkNotNull(dob)
        flag.setPixelRatio(pixelRatio)
        val colorTransform = dob.requestColorTransform()
        // The display object's transform is tinted white at pastelAlpha and then combined with the
        // distance transform before it is applied.
        ColorTransform.setTint(colorTransform, 0xFFffff, pastelAlpha)
        DistanceColor.computeTransform(context, this.colorTransform, distance)
        ColorTransform.concat(colorTransform, this.colorTransform, colorTransform)
        dob.applyColorTransform()
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (flag == null) return
        // Only changes to light, to weather, or to everything affect the colours.
        if (delta.all || delta.light || delta.weather) {
            update()
        }
    }

    private val onLocationChange = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            val delta = (event as DeltaEvent<*>).delta as LocationDelta
            // Location changes other than a switch are ignored.
            if (delta.switched) {
                if (isQuestionableCountry()) {
                    // A download still running for the earlier country must not add its flag here.
                    flagTextureTask?.cancel()
                    if (flag != null) {
                        removeFlag()
                    }
                } else {
                    val countryCode = findCurrentCountryCode()
                    // After a removal, flagCountryCode is null, so the flag is loaded again.
                    if (flagCountryCode != countryCode) {
                        loadFlag(countryCode)
                    }
                }
            }
        }
    }

}
