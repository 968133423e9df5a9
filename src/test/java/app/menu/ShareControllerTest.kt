/*
 * Drives sharing from the home screen through the option dialog into the system chooser, and
 * checks the subject, text and stream of the Intent inside it. Before each test the user root
 * domain points at local port 9. After each test, tearDown puts location gn:524901 back on the
 * valley landscape, because setLandscape changes the shared landscape manager. chooser() polls
 * until an activity is started for result and keeps it in started, so receiveResult can answer it
 * later; it then unwraps the inner Intent. The screenshot is written to the external cache under a
 * fixed name.
 */
package app.menu

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.core.content.FileProvider
import java.io.File
import java.nio.file.Files
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog as dialog
import org.robolectric.shadows.*
import testutil.launch
import testutil.waitFor
import yo.activity.MainActivity
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.*
import yo.lib.mp.model.options.GeneralSettings

@RunWith(RobolectricTestRunner::class)
class ShareControllerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A fixed path: deleting the file or replacing it controls what the next screenshot write
     * finds there.
     */
    private val shot by lazy { File(app.externalCacheDir, "yowindow_screenshot.jpg") }
    private var started: Intent? = null

    @Before
    fun setUp() = GeneralSettings.setUserRootDomain("127.0.0.1:9")

    @After
    fun tearDown() = setLandscape("com.yowindow.valley")

    private fun setLandscape(id: String) {
        // An id unknown to the collection is first registered with a picture manifest, so the
        // manager can resolve it for the location.
        if (LandscapeInfoCollection.get(id) == null) LandscapeInfoCollection.put(LandscapeInfo(id).apply { manifest = LandscapeManifest(JSONObject("{type:picture}")) })
        YoModel.landscapeManager.setLandscapeIdForLocationId("gn:524901", id)
    }

    private fun options() = shadowOf(dialog()).items.map { it.toString() }

    private fun pick(label: String) = shadowOf(dialog()).clickOnItem(options().indexOf(label))

    private fun chooser(activity: MainActivity): Intent {
        // The also block stores each polled value, so started keeps the chooser request for
        // receiveResult.
        waitFor { shadowOf(activity).nextStartedActivityForResult?.intent.also { started = it } != null }
        assertEquals(Intent.ACTION_CHOOSER, started!!.action)
        return started!!.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    private fun Intent.text() = getStringExtra(Intent.EXTRA_TEXT)!!

    private fun Intent.stream() = extras!!.get(Intent.EXTRA_STREAM).toString()

    @Test
    fun shareRowToChooserAndResult() {
        val activity = launch()
        // Weather is read into the current moment before sharing, so the text has a temperature
        // and a description; 5.4 appears as 5°C.
        activity.homeFragment.controller.momentHolder.get().weather.readJson(JSONObject("{temperature:5.4,description:'Some clouds'}"))
        activity.findViewById<View>(R.id.menu_button).performClick()
        val list = shadowOf(app).latestPopupWindow.contentView.findViewById<ListView>(R.id.overflow_menu_list)
        // The Share row is found by its label.
        list.performItemClick(null, (0 until list.count).first { (list.getItemAtPosition(it) as SurpriseMenuItem).label == "Share" }, 0)
        // For this setup the dialog offers Screenshot only.
        assertEquals(listOf("Screenshot"), options())
        pick("Screenshot")
        val send = chooser(activity)
        assertEquals("YoWindow Weather: Moscow", send.getStringExtra(Intent.EXTRA_SUBJECT))
        // The native landscape gets a dynamic link.
        assertTrue(Regex("Moscow, Russia\n5°C, Some clouds\nDownload YoWindow Weather https://links.example/\\w{4}").matches(send.text()))
        assertEquals("content://yo.app.fileprovider/external_cache/yowindow_screenshot.jpg", send.stream())
        // Decoding the stream opened through the file provider shows that a real image was
        // written.
        assertNotNull(app.contentResolver.openInputStream(Uri.parse(send.stream()))!!.use(BitmapFactory::decodeStream))
        // Answering the chooser request with RESULT_OK logs share_finished to analytics.
        shadowOf(activity).receiveResult(started, RESULT_OK, null)
        assertTrue(ShadowLog.getLogsForTag("analytics").any { it.msg.startsWith("share_finished") })
        // A landscape id and a landscape URL each resolve to a short link with four word
        // characters.
        val links = listOf("com.yowindow.valley", "http://host.example/l/abc").map { ShareController.createDynamicLinkAsync(it) }
        waitFor { links.all { it.isCompleted } }
        for (link in links) assertTrue(Regex("https://links.example/\\w{4}").matches(link.getCompleted().toString()))
    }

    @Test
    @Config(qualifiers = "large-land")
    fun optionsTextAndLandscapeShares() {
        val file = File(app.filesDir, "mine.yla").apply { writeText("yla") }
        setLandscape(file.path)
        val activity = launch()
        // The configuration changes after launch and before share() builds its options.
        RuntimeEnvironment.setQualifiers("+port")
        val home = activity.homeFragment
        val model = home.controller.momentHolder
        // A forecast range covering all seconds and a moment three days ahead make the text a
        // forecast for that day.
        model.location.weather.forecast.gmtRange = 0L..Long.MAX_VALUE
        model.get().moment.setLocal((System.currentTimeMillis() / 86400000 + 3) * 86400000, -1)
        home.share()
        assertEquals(listOf("Square", "Screenshot", "Landscape file"), options())
        pick("Square")
        // The expected day is the moment's GMT seconds formatted in UTC as the weekday, then month
        // and day in parentheses.
        val day = Instant.ofEpochSecond(model.get().moment.gmtSeconds).atZone(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("EEEE (MMMM d)"))
        // A local landscape gets the store's short URL.
        assertTrue(Regex("Weather forecast for ${Regex.escape(day)} in Moscow, Russia\n.* https://links.example/google").matches(chooser(activity).text()))
        // The Square option writes a screenshot with equal width and height.
        BitmapFactory.decodeFile(shot.path).run { assertEquals(width, height) }
        home.share()
        pick("Landscape file")
        // A landscape file from filesDir is offered from the cache's share folder.
        assertEquals("content://yo.app.fileprovider/cache/share/mine.yla", chooser(activity).stream())
        setLandscape(FileProvider.getUriForFile(app, "yo.app.fileprovider", File(app.cacheDir, "c.yla").apply { writeText("c") }).toString())
        home.share()
        pick("Landscape file")
        // A content uri landscape is streamed as is: reading it back gives its one-letter body.
        assertEquals("c", app.contentResolver.openInputStream(Uri.parse(chooser(activity).stream()))!!.use { it.reader().readText() })
        val server = MockWebServer().apply { enqueue(MockResponse().setBody("{type:picture}")) }
        val url = server.url("/l/abc#guide").toString()
        // Opening a URL landscape fetches its manifest from the server; the part after # is not in
        // the request path.
        home.landscapeOpener.openUrl(url)
        waitFor { activity.findViewById<TextView>(R.id.home_text).text.endsWith("Landscape: $url") }
        assertEquals("/l/abc/manifest.json", server.takeRequest().path)
        home.share()
        pick("Landscape file")
        // A URL landscape is shared as plain text carrying the address of its landscape file,
        // which is built on the landscape subdomain of the root domain.
        chooser(activity).run { assertEquals("text/plain", type); assertTrue(text().contains("Landscape file http://landscape.127.0.0.1:9/l/abc/landscape.yla")) }
        server.shutdown()
    }

    @Test
    fun skipCancelErrorAndScreenshot() {
        val activity = launch()
        activity.homeFragment.share()
        pick("Screenshot")
        val wait = dialog()
        activity.homeFragment.share()
        // While the screenshot is pending, a second share() leaves the same wait dialog showing.
        assertEquals(wait, dialog())
        // Cancelling the wait dialog drops the share: once the main task reaches the flag's post,
        // no chooser has been started.
        wait.cancel()
        var drained = false
        activity.homeFragment.controller.mainTask.post { drained = true }
        waitFor { drained }
        assertNull(shadowOf(activity).nextStartedActivityForResult)

        // A later share runs; a screenshot file resolving outside the cache fails it.
        shot.delete()
        // The screenshot path now links into filesDir, outside the cache, so the share ends with
        // an Error toast and no chooser.
        Files.createSymbolicLink(shot.toPath(), File(app.filesDir, "elsewhere.jpg").toPath())
        activity.homeFragment.share()
        pick("Screenshot")
        waitFor { ShadowToast.getTextOfLatestToast() == "Error" }
        assertNull(shadowOf(activity).nextStartedActivityForResult)

        shot.delete()
        // With no file at the path, a direct shareScreenshot call still reaches the chooser and
        // puts the message in the text.
        ShareController(activity.homeFragment).shareScreenshot("Subject", "Message")
        assertEquals("Message", chooser(activity).text())
    }
}
