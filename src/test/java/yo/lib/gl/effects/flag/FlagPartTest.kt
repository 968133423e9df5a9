package yo.lib.gl.effects.flag

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Bitmap.CompressFormat.PNG
import android.graphics.Bitmap.Config.ARGB_8888
import android.os.Looper.getMainLooper
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.time.LocalDate
import java.util.concurrent.*
import java.util.concurrent.TimeUnit.MILLISECONDS
import okhttp3.mockwebserver.*
import okio.Buffer
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import yo.activity.MainActivity
import yo.lib.mp.model.YoModel

@RunWith(RobolectricTestRunner::class)
class FlagPartTest {
    private val server = MockWebServer()
    /**
     * Volatile because the dispatcher reads these on the server's thread.
     */
    @Volatile private var slow = ""
    @Volatile private var gate = CountDownLatch(1) // holds the slow file

    @Before
    fun setUp() {
        // ru 30x20, us 38x20: 60 and 76 wide at the part's height of 40
        val pngs = mapOf("ru.png" to 30, "us.png" to 38).mapValues { (_, w) ->
            ByteArrayOutputStream().also { Bitmap.createBitmap(w, 20, ARGB_8888).compress(PNG, 0, it) }.toByteArray()
        }
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(r: RecordedRequest): MockResponse {
                val name = r.requestLine.substringAfter("/flag/256/").substringBefore(" ")
                // Only requests for the landscape host get a png; anything else gets a 404.
                val png = pngs[name]?.takeIf { r.getHeader("Host") == "landscape.main-server.example" }
                    ?: return MockResponse().setResponseCode(404)
                // Holds the slow file's reply until the test counts the gate down.
                if (name == slow) gate.await()
                return MockResponse().setBody(Buffer().write(png))
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        System.setProperty("http.proxyHost", "127.0.0.1") // reaches landscape.<root>
        System.setProperty("http.proxyPort", "${server.port}")
    }

    @After
    fun tearDown() {
        // Releases a dispatcher still waiting, so shutdown does not block on it.
        gate.countDown()
        System.clearProperty("http.proxyHost")
        System.clearProperty("http.proxyPort")
        server.shutdown()
        YoModel.locationManager.selectedId = "#home" // the model outlives the test
    }

    private var intent: Intent? = null
    /**
     * Built once on first use, so intent must be set before activity or part is read.
     */
    private val activity by lazy { Robolectric.buildActivity(MainActivity::class.java, intent).setup() }
    private val landscape get() = activity.get().homeFragment.controller.renderer.scene.landscape
    private val part get() = landscape.flagPart
    private val looper get() = shadowOf(getMainLooper())

    private fun await(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!cond() && System.currentTimeMillis() < end) {
            Thread.sleep(5)
            looper.idle()
        }
        assertTrue(cond())
    }

    private fun assertNoFlag() {
        assertNull(part.flag)
        assertTrue(part.container.children.isEmpty())
    }

    private fun select(id: String) = landscape.context.location.select(id)

    @Test
    fun launchLocationsFlagFromLandscapeServerThenFromDisk() {
        intent = Intent().putExtra("locationId", "gn:5128581").putExtra("date", "2024-07-04")
        await { part.flag != null }
        // 76 = us.png's 38 × 2 at height 40.
        assertEquals(listOf(76, 40, 2), listOf(part.flag!!.width, part.flag!!.height, part.container.children.size))
        assertTrue(landscape.context.timeModel.day.isNotableDate(5))
        assertEquals((part.topY - part.bottomY).toFloat(), part.flag!!.y) // not live: no rise
        // Asserted straight after setup, with no wait for a download.
        val again = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        assertNotNull(again.homeFragment.controller.renderer.scene.landscape.flagPart.flag)
    }

    @Test
    fun switchRulesRiseTintAndDetach() {
        await { part.flag != null }
        // Another location in the same country keeps the very same flag object.
        part.flag.let { select("gn:498817"); assertSame(it, part.flag) } // same country
        landscape.context.timeModel.day.date = LocalDate.of(2024, 7, 4)
        select("gn:5128581")
        await { part.flag?.width == 76 }
        assertEquals(-40f, part.flag!!.y) // at the foot of the stock
        looper.idleFor(3100, MILLISECONDS)
        // After 3.1 s the flag has risen to the top.
        assertEquals((part.topY - part.bottomY).toFloat(), part.flag!!.y)
        val tint = part.dob!!.appliedColorTransform!!
        landscape.context.light = 0.2f
        // Lower light must change the applied tint.
        assertFalse(tint.contentEquals(part.dob!!.appliedColorTransform))
        val dimmed = part.dob!!.appliedColorTransform
        activity.get().homeFragment.controller.reloadWeather()
        await { part.dob!!.appliedColorTransform !== dimmed } // a weather load re-tints
        select("gn:2462881")
        assertNoFlag()
        select("gn:524901") // the kept ru file is used at once
        // 60 = ru.png's 30 × 2.
        assertEquals(60, part.flag?.width)
        part.detach()
        assertNoFlag()
    }

    @Test
    fun lateTextureIsAddedAndDisposeCancelsDownload() {
        // Holds ru.png, the flag of the default location.
        slow = "ru.png"
        assertFalse(part.isAttached)
        looper.idleFor(600, MILLISECONDS) // the preload times out: attached without a flag
        assertTrue(part.isAttached)
        assertNoFlag()
        gate.countDown()
        await { part.flag != null }
        // A fresh gate for us.png, since the old one is already open.
        gate = CountDownLatch(1)
        slow = "us.png"
        select("gn:5128581")
        // The us.png download, held by the gate.
        val dropped = landscape.trackedTasks.last()
        select("gn:2462881") // questionable
        // Leaving the location before its flag arrives cancels that download.
        assertTrue(dropped.isCancelled)
        select("gn:5128581")
        val task = landscape.trackedTasks.last()
        assertTrue(task.isRunning)
        // Destroying the activity cancels the running download and leaves no flag.
        activity.pause().stop().destroy()
        assertTrue(task.isCancelled)
        assertNoFlag()
    }
}
