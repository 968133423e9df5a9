/*
 * Offers a share menu on the home screen and carries out the chosen option. The options are a
 * landscape screenshot (optionally square) sent with weather text and a download link, a local
 * picture landscape sent as a file, or a remote landscape sent as a link. Screenshot shares run as
 * an AsyncTask group. Its finish listener builds the subject and body and opens the system
 * chooser. A cancelable progress dialog covers the run, and cancelling it cancels the current
 * task. The flags sharing and cancelled are shared by the dialog, the capture step and the finish
 * handlers, and showProgress must run before a task starts so that finishSharing has a dialog to
 * dismiss.
 */
package app.menu

import host.YoApp
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.core.content.FileProvider
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.dynamiclinks.ShortDynamicLink
import platform.Activities
import time.TimeUtil
import core.Features
import support.Logger
import i5.TaskRunner
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import k7.UnitFormatter
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import l7.ThreadAssert
import m5.ScreenCapture
import me.ActivityEvents.ChooserEvent
import rs.lib.mp.RsError
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.AsyncTask
import rs.lib.mp.task.AsyncTask.FinishListener
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.TaskGroup
import rs.lib.mp.thread.ThreadManager
import s7.StringUtil
import w6.DateNames
import locale.Localization as Localizer
import xe.ShareIntents
import yo.activity.MainActivity
import yo.host.worker.YoExecutors
import yo.lib.mp.model.Store
import yo.lib.mp.model.StoreUtil
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.weather.MomentWeather
import yo.lib.mp.model.weather.WeatherUtil

/**
 * Drives one share at a time for the given HomeFragment, reading the landscape view and moment
 * data through its homeContext and returning chooser results through its activity events.
 */
class ShareController(
    private val fragment: HomeFragment,
) {
    // 2 makes the captured screenshot square
    private var shareMode = 1
    /**
     * Holds the task last started by shareScreenshot or startLandscapeShare so that a dialog
     * cancel can stop it; it is not cleared when the task ends.
     */
    private var currentTask: AsyncTask? = null
    private var stopped = false
    /**
     * Reset by showProgress and set by onDialogCancel; captureScreen checks it after drawing and
     * after reading pixels, so a cancel between those steps yields null.
     */
    private var cancelled = false
    /**
     * True from showProgress until finishSharing; share() refuses new requests while it is set.
     */
    private var sharing = false
    private var progressDialog: AlertDialog? = null
    /**
     * Runs when a LandscapeShareTask ends. A cancelled task returns without touching the dialog,
     * because onDialogCancel has already dismissed it. On error finishSharing shows a toast and
     * nothing is shared.
     */
    private val taskListener: FinishListener = object : FinishListener {
        override fun onFinish(e: TaskEvent) {
            val task = e.task as LandscapeShareTask
            if (task.isCancelled) return

            val error = task.error
            finishSharing(error)

            if (error != null) return

            // A successful group means the text and screenshot subtasks reached done(), so
            // checkNotNull throws only if they finished without setting their values.
            val text = checkNotNull(task.textTask.getText())
            val info = checkNotNull(fragment.homeContext.momentHolder.location.mainInfo)
            val title = info.name
            val subj = Localizer.get("YoWindow Weather") + ": " + title
            // The link task is absent for some stores and landscape ids and may also fail; in both
            // cases the store download URL stays in the body.
            var url = StoreUtil.shortDownloadFreeUrl
            val linkTask = task.linkTask
            if (linkTask != null && linkTask.isSuccess) {
                url = checkNotNull(linkTask.url)
            }
            // Gives, for example, "<weather text>\n<Download ...> <url>", with the weather text
            // itself possibly spanning two lines.
            val body = text + "\n" + Localizer.get("Download YoWindow Weather") + " " + url
            val uri = checkNotNull(task.screenshotTask.getUri())
            shareImage(uri, subj, body)
        }
    }
    private val cancelListener: DialogInterface.OnCancelListener =
        DialogInterface.OnCancelListener { dialog: DialogInterface ->
            onDialogCancel(dialog)
        }

    /**
     * Flushes the TaskRunner queue before checking the flag, so queued work runs even when the
     * request is then skipped.
     */
    fun share() {
        TaskRunner.get().queue().runPending()
        if (sharing) {
            Logger.info("Share requested while sharing, skipped")
            return
        }
        showShareOptions()
    }

    /**
     * Must precede task start. The dialog is cancelable, so back or an outside tap reaches
     * onDialogCancel through cancelListener.
     */
    private fun showProgress() {
        sharing = true
        cancelled = false
        val builder = AlertDialog.Builder(getMainActivity())
        builder.setMessage(Localizer.get("Please wait...")).setCancelable(true).setTitle("YoWindow")
        builder.setOnCancelListener(cancelListener)
        val dialog = builder.create()
        dialog.show()
        progressDialog = dialog
    }

    @Suppress("SameParameterValue")
    private fun shareImage(uri: Uri, subj: String, body: String) {
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "image/jpeg"
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subj)
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
        shareIntent.putExtra(Intent.EXTRA_TEXT, body)
        val list = ArrayList<Intent>()
        val chooserIntent = Intent.createChooser(shareIntent, Localizer.get("Share"))
        val intents = list.toTypedArray()
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents)
        fragment.restoreHome()
        val events = fragment.activityEvents()
        events.channel.add(object : EventListener<ChooserEvent> {
            override fun onEvent(value: ChooserEvent?) {
                if (value != null && value.args[0] as Boolean) {
                    fragment.finishShare()
                }
            }
        })
        events.show(fragment, chooserIntent)
    }

    /**
     * Draws one frame synchronously in the current capture mode, then resets the mode to 0 before
     * reading pixels from the top-left corner. For example, a 1080x1920 stage gives a 1080x1080
     * bitmap in mode 2 and 1080x1920 in mode 1.
     */
    private fun captureScreen(): Bitmap? {
        val landscapeView = fragment.homeContext.landscapeView
        val renderer = landscapeView.renderer
        val glRenderer = landscapeView.glRenderer
        renderer.setCaptureMode(shareMode)
        renderer.apply()
        glRenderer.onDrawFrame(null)
        renderer.setCaptureMode(0)
        if (cancelled) {
            return null
        }
        val stage = landscapeView.stage
        val width = stage.width
        val height = stage.height
        val bitmap = ScreenCapture.capture(0, 0, width, if (shareMode == 2) width else height)
        if (cancelled) {
            return null
        }
        // Marks the bitmap opaque; the JPEG it is saved to carries no alpha.
        bitmap.setHasAlpha(false)
        return bitmap
    }

    /**
     * Ends the visible share state. onDialogCancel passes null, so a cancel shows no toast, while
     * any error shows a short generic "Error" toast.
     */
    private fun finishSharing(e: RsError?) {
        progressDialog?.dismiss()
        progressDialog = null
        sharing = false

        if (e != null) {
            val s = Localizer.get("Error")
            Toast.makeText(fragment.activity, s, Toast.LENGTH_SHORT).show()
        }
    }

    fun markStopped() {
        stopped = true
    }

    /**
     * @param subject share subject
     * @param message share text
     */
    fun shareScreenshot(subject: String, message: String) {
        val task = ScreenshotTask()
        task.onFinishCallback = object : FinishListener {
            override fun onFinish(e: TaskEvent) {
                val screenshotTask = e.task as ScreenshotTask
                if (screenshotTask.isCancelled) return

                val error = screenshotTask.error
                finishSharing(error)

                if (error != null) return

                val uri = checkNotNull(screenshotTask.getUri())
                shareImage(uri, subject, message)
            }
        }
        showProgress()
        task.start()

        currentTask = task
    }

    /**
     * Main-thread only. Throws for landscapes that are not of type "picture" and for ids beginning
     * with "http". The intent from createShareIntent goes to the activity events as built, with no
     * chooser wrapper added here.
     */
    private fun shareLandscapeFile() {
        ThreadAssert.assertMainThread()
        val landscapeView = fragment.homeContext.landscapeView
        val landscapeModel = landscapeView.renderer.view.model.landscapeModel
        val info = landscapeModel.landscapeHolder.getMainInfo()
        if (info.manifest.type != "picture") {
            throw IllegalStateException("Not a picture")
        }
        val landscapeId = checkNotNull(info.id)
        if (landscapeId.startsWith("http")) {
            throw IllegalStateException("Do not share remote landscapes as a file anymore")
        }
        val intent = createShareIntent(getMainActivity(), info)
        val events = fragment.activityEvents()
        events.channel.add(object : EventListener<ChooserEvent> {
            override fun onEvent(value: ChooserEvent?) {
                if (value != null && value.args[0] as Boolean) {
                    fragment.finishShare()
                }
            }
        })
        events.show(fragment, intent)
    }

    /**
     * Shares a landscape as a link. The subject is, for example, "<app> | <Landscape> | <name>",
     * with the name part dropped when the manifest has none. The file URL is the server base, then
     * "/", the short id and "/landscape.yla". Plain text and HTML bodies are both attached, and
     * receivers pick one.
     */
    private fun shareLandscapeLink(info: LandscapeInfo) {
        ThreadAssert.assertMainThread()
        var subj = Localizer.get("YoWindow Weather") + " | " + Localizer.get("Landscape")
        val name = info.manifest.name
        if (name != null) {
            subj = "$subj | $name"
        }
        val landscapeId = checkNotNull(info.id)
        val shortId = LandscapeServer.getShortId(landscapeId)
        val url = LandscapeServer.LANDSCAPE_BASE_URL + "/" + shortId + "/landscape.yla"
        val body = Localizer.get("YoWindow Weather app required to open the landscape.") + "\n" +
            Localizer.get("Download YoWindow Weather") + " https://links.example/xUoH\n" +
            Localizer.get("Landscape file") + " " + url + "\n        \n"
        val html = """
            ${Localizer.get("YoWindow Weather app required to open the landscape.")}
            <br/><a href="https://links.example/xUoH">${Localizer.get("Download YoWindow Weather")}</a>
            <br/>
            <br/><a href="$url">${Localizer.get("Landscape file")}</a>
            """.trimIndent()
        val title = Localizer.get("Share")
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.putExtra(Intent.EXTRA_SUBJECT, subj)
        intent.putExtra(Intent.EXTRA_TEXT, body)
        intent.putExtra(Intent.EXTRA_HTML_TEXT, html)
        intent.type = "text/plain"
        // Adds FLAG_ACTIVITY_NEW_TASK on top of any flags already set.
        intent.flags = intent.flags or Intent.FLAG_ACTIVITY_NEW_TASK
        val events = fragment.activityEvents()
        events.channel.add(object : EventListener<ChooserEvent> {
            override fun onEvent(value: ChooserEvent?) {
                if (value != null && value.args[0] as Boolean) {
                    fragment.finishShare()
                }
            }
        })
        val chooserIntent = Intent.createChooser(intent, title)
        events.show(fragment, chooserIntent)
    }

    /**
     * Shares the landscape resolved for the selected location, not the one from the landscape
     * view. checkNotNull throws if the id has no entry in LandscapeInfoCollection.
     */
    fun startLandscapeShare() {
        showProgress()

        val manager: LocationManager = YoApp.instance().model().locationManager
        val landscapeId = YoModel.landscapeManager.resolveLandscapeIdForLocationId(manager.selectedId)
        val info = checkNotNull(LandscapeInfoCollection.get(landscapeId))
        val task = LandscapeShareTask(info)
        task.onFinishCallback = taskListener
        task.start()

        currentTask = task
    }

    /**
     * Groups the text, screenshot and optional link subtasks, and exposes them so taskListener can
     * read their results once the group finishes.
     */
    inner class LandscapeShareTask(private val info: LandscapeInfo) : TaskGroup() {
        var linkTask: DynamicLinkTask? = null
            private set
        val textTask: ShareTextTask = ShareTextTask()
        val screenshotTask: ScreenshotTask = ScreenshotTask()

        /**
         * Adds the link task only when the store is not Store.HUAWEI and the id is remote or
         * native. Otherwise linkTask stays null and the body uses the fallback URL.
         */
        override fun doInit() {
            add(textTask)
            add(screenshotTask)
            val store = YoModel.store
            if (store != Store.HUAWEI) {
                val landscapeId = checkNotNull(info.id)
                if (LandscapeInfo.isRemote(landscapeId) || LandscapeInfo.isNative(landscapeId)) {
                    val t = DynamicLinkTask(info)
                    add(t, true)
                    linkTask = t
                }
            }
        }

        inner class ShareTextTask : AsyncTask() {
            private var text: String? = null

            /**
             * Builds the share text from the moment and location. Now: the title alone. Today or
             * tomorrow: "Today in <title> (forecast)" and the like. A later date inside the
             * forecast range: "Weather forecast for <weekday> (<month> <time>) in <title>".
             * Otherwise: "<title>, <month> <time>". When weather is present, a second line
             * follows, such as "21°, Cloudy".
             */
            private fun buildText(momentModel: MomentModel): String {
                val moment = momentModel.moment
                val location = momentModel.location
                val info = location.requireInfo()
                var text = info.formatTitle()
                if (!moment.isNow()) {
                    if (moment.isToday()) {
                        text = Localizer.format("Today in {0} (forecast)", text)
                    } else if (moment.isTomorrow()) {
                        text = Localizer.format("Tomorrow in {0} (forecast)", text)
                    } else {
                        val gmtTime = moment.gmtSeconds
                        val monthDay: String = (DateNames.months()[TimeUtil.monthOf(gmtTime)]
                                + " " + TimeUtil.formatTime(gmtTime))

                        val gmtRange = location.weather.forecast.gmtRange
                        if (gmtRange != null && gmtRange.contains(gmtTime)) {
                            // The -1 turns TimeUtil's day number into a zero-based index into
                            // weekdays().
                            val weekDay = DateNames.weekdays()[TimeUtil.dayOfWeek(gmtTime) - 1]
                            val day = "$weekDay ($monthDay)"
                            text = Localizer.format("Weather forecast for {0} in {1}", day, text)
                        } else {
                            text = text + ", " + monthDay
                        }
                    }
                }

                val weather: MomentWeather = momentModel.weather
                if (weather.have) {
                    var s = ""
                    val temperature = weather.temperature
                    // Temperature and description are added independently, so when only the
                    // description is provided the line starts with ", ".
                    if (temperature.isProvided) s += UnitFormatter.format(
                        "temperature",
                        temperature.value,
                        true
                    )
                    if (weather.sky.description.isProvided) s += ", " + WeatherUtil.formatDescription(
                        weather
                    )
                    text += "\n" + s
                }

                return text
            }

            /**
             * Builds the text on the mainTask thread that owns the moment model, then reports
             * done() through the TaskRunner queue. Cancellation is checked on both threads.
             */
            override fun doStart() {
                val hc = fragment.homeContext
                val mainTask = hc.mainTask
                mainTask.post(object : Runnable {
                    override fun run() {
                        if (isCancelled) return
                        val model = hc.momentHolder.get()
                        setText(buildText(model))
                        TaskRunner.get().queue().post {
                            if (isCancelled) return@post
                            done()
                        }
                    }
                })
            }

            fun getText(): String? {
                return text
            }

            fun setText(string: String?) {
                text = string
            }
        }

    }

    /**
     * Captures on the mainTask thread, then compresses and saves on the main thread. Its uri is
     * set only on success.
     */
    inner class ScreenshotTask : AsyncTask() {
        private var uri: Uri? = null

        /**
         * Uses the external cache dir, or the internal one if that is null. The fixed file name
         * means each share overwrites the previous screenshot. The bitmap is recycled in finally,
         * whether or not the compression succeeded.
         */
        private fun saveScreenshot(bitmap: Bitmap) {
            val context = fragment.requireContext()
            val dir = checkNotNull(context.externalCacheDir ?: context.cacheDir)

            val file = File(dir, "/yowindow_screenshot.jpg")
            if (file.exists()) file.delete()
            try {
                compressTo(bitmap, Bitmap.CompressFormat.JPEG, 100, file.absolutePath)
            } catch (e: Exception) {
                Logger.error("file save error...\n$e")
                errorFinish(RsError("error", Localizer.get("Error")))
                return
            } finally {
                bitmap.recycle()
            }

            if (Build.VERSION.SDK_INT < 24) {
                uri = Uri.fromFile(file)
            } else {
                val authority = "yo.app.fileprovider"
                try {
                    uri = FileProvider.getUriForFile(context, authority, file)
                } catch (e: IllegalArgumentException) {
                    val info = String.format(
                        "file=%s,exists=%b,isFile=%b",
                        file.absolutePath, file.exists(), file.isFile
                    )
                    Features.report("Unable to share screenshot", info)
                    errorFinish(RsError("error", Localizer.get("Error")))
                    return
                }
            }
            done()
        }

        /**
         * use closes the stream even when compress or flush throws. The IOException then reaches
         * saveScreenshot's catch.
         */
        @Throws(IOException::class)
        private fun compressTo(bitmap: Bitmap, format: Bitmap.CompressFormat, quality: Int, file: String) {
            FileOutputStream(file).use { out ->
                bitmap.compress(format, quality, out)
                out.flush()
            }
        }

        fun getUri(): Uri? {
            return uri
        }

        override fun doStart() {
            fragment.homeContext.mainTask.post(object : Runnable {
                override fun run() {
                    if (isCancelled) return
                    val bitmap = captureScreen()
                    ThreadManager.mainThread().post {
                        if (isCancelled) return@post
                        saveScreenshot(checkNotNull(bitmap))
                    }
                }
            })
        }
    }

    /**
     * The Firebase link request starts when this task is constructed, during the group's doInit,
     * while the listener is only attached in doStart. Registering the listener with the activity
     * ties its delivery to the activity's lifecycle.
     */
    inner class DynamicLinkTask(private val info: LandscapeInfo) : AsyncTask() {
        private val landscapeId: String = checkNotNull(info.id)
        private val task = createDynamicLink(landscapeId)
        var url: String? = null

        override fun doStart() {
            val activity = getMainActivity()
            task.addOnCompleteListener(activity, object : OnCompleteListener<ShortDynamicLink> {
                override fun onComplete(task: Task<ShortDynamicLink>) {
                    if (isCancelled) return

                    // A failed link ends this task with an error, and the group then decides how
                    // the share proceeds.
                    if (!task.isSuccessful) {
                        errorFinish(RsError("error", Localizer.get("Error")))
                        return
                    }
                    val shortLink: Uri? = task.result?.shortLink
                    if (Features.previewEnabled) {
                        task.result?.previewLink
                    }
                    url = shortLink.toString()
                    done()
                }
            })
        }
    }

    /**
     * Cancels the running task and sets cancelled so an in-progress capture aborts. It then
     * dismisses the dialog without a toast, and the finish listeners return early for cancelled
     * tasks.
     */
    @Suppress("UNUSED_PARAMETER")
    private fun onDialogCancel(dialog: DialogInterface) {
        currentTask?.cancel()
        cancelled = true
        finishSharing(null)
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onShareOptionSelected(ids: List<String>, local: Boolean, landscapeInfo: LandscapeInfo, orientation: Int, dialog: DialogInterface, which: Int) {
        val id = ids[which]
        if ("file" == id) {
            if (local) {
                shareLandscapeFile()
            } else {
                shareLandscapeLink(landscapeInfo)
            }
        } else if ("square" == id) {
            shareMode = 1
            if (Activities.isLargeScreen() && orientation == Configuration.ORIENTATION_PORTRAIT) shareMode = 2
            startLandscapeShare()
        } else if ("screenshot" == id) {
            shareMode = 1
            startLandscapeShare()
        }
    }

    /**
     * Builds parallel id and title lists. On a large portrait screen showing a picture landscape
     * the order is square, screenshot, file; otherwise it is screenshot alone, plus file for
     * pictures. local covers local ids and content URLs.
     */
    private fun showShareOptions() {
        val ids = arrayListOf("screenshot")
        val titles = arrayListOf(Localizer.get("Screenshot"))
        val orientation = fragment.resources.configuration.orientation
        if (Activities.isLargeScreen() && orientation == Configuration.ORIENTATION_PORTRAIT) {
            ids.add(0, "square")
            titles.add(0, Localizer.get("Square"))
        }
        val landscapeView = fragment.homeContext.landscapeView
        val landscapeModel = landscapeView.renderer.view.model.landscapeModel
        val landscapeHolder = landscapeModel.landscapeHolder
        val info = landscapeHolder.getMainInfo()
        if (StringUtil.isEqual(info.manifest.type, "picture")) {
            ids.add("file")
            titles.add(Localizer.get("Landscape file"))
        }
        val landscapeId = checkNotNull(info.id)
        val local = LandscapeInfo.isLocal(landscapeId) || LandscapeInfo.isContentUrl(landscapeId)
        val builder = AlertDialog.Builder(fragment.activity)
        builder.setTitle(Localizer.get("Share"))
        val items = titles.toTypedArray()
        builder.setItems(items) { dialog, which -> onShareOptionSelected(ids, local, info, orientation, dialog, which) }
        builder.show()
    }

    private fun getMainActivity(): MainActivity {
        return fragment.mainActivity
    }

    companion object {
        /**
         * Native ids are first mapped to a server URL built from their short id, while other ids
         * are used as the deep link unchanged.
         */
        fun createDynamicLink(landscapeId: String): Task<ShortDynamicLink> {
            var id = landscapeId
            if (LandscapeInfo.isNative(id)) {
                val shortId = NativeLandscapeIds.findShortId(id)
                id = LandscapeServer.LANDSCAPE_BASE_URL + "/" + shortId
            }
            return FirebaseDynamicLinks.getInstance()
                .createDynamicLink()
                .setLink(Uri.parse(id))
                .setDomainUriPrefix("https://links.example")
                .setAndroidParameters(
                    DynamicLink.AndroidParameters.Builder()
                    .setMinimumVersion(844)
                    .build())
                .setIosParameters(
                    DynamicLink.IosParameters.Builder(
                    "com.example.weather.ios.free")
                    .build())
                .buildShortDynamicLink(2)
        }

        /**
         * Awaiting the result yields the short link, or null when reading task.result throws,
         * which it does for a failed task. The coroutine runs in a new MainScope on each call.
         */
        fun createDynamicLinkAsync(landscapeId: String): Deferred<Uri?> {
            return MainScope().async {
                // A one-slot channel suspends the coroutine until the completion listener fires and
                // keeps a signal sent before receive(); trySend does not block the executor thread.
                val signal = Channel<Unit>(1)
                val task = createDynamicLink(landscapeId)
                task.addOnCompleteListener(YoExecutors.executor()) {
                    signal.trySend(Unit)
                }
                signal.receive()
                try {
                    task.result.shortLink
                } catch (e: Exception) {
                    Logger.error(e)
                    null
                }
            }
        }

        /**
         * Builds the file share intent with the same FileProvider authority that ScreenshotTask
         * uses.
         */
        fun createShareIntent(context: Context, landscapeInfo: LandscapeInfo): Intent {
            return ShareIntents.finish(ShareIntents.create(context, landscapeInfo, "yo.app.fileprovider"))
        }
    }

}
