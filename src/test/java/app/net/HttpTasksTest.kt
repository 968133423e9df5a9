/*
 * Exercises the HTTP tasks against a local MockWebServer: the JSON GET, the text GET and the text
 * POST, their error ids, cancel and retry, and the URL and network helpers. Each task is started,
 * then awaited with waitFor until it finishes. Replies are queued in the order the requests will
 * arrive. tearDown stops the server and unlocks InternetAccess, which one test locks.
 */
package app.net

import android.net.ConnectivityManager
import android.os.Looper
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.json.JsonDownloadTask
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.net.HttpError
import rs.lib.mp.task.Task
import testutil.waitFor
import java.net.InetAddress

@RunWith(RobolectricTestRunner::class)
class HttpTasksTest {
    private val server = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }
    private val url = server.url("/w").toString()
    /**
     * A getter, so each use reads the ConnectivityManager shadow again.
     */
    private val cm get() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java))

    @After
    fun tearDown() = server.shutdown().also { InternetAccess.locked = false }

    /**
     * start() returns at once; waitFor polls isFinished, and apply hands back the task so its
     * result can be read.
     */
    private fun <T : Task> run(task: T) = task.apply { start(); waitFor { isFinished } }

    private fun reply(body: String = "", code: Int = 200) = server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    @Test
    fun getLoadsJsonOnMainThread() {
        reply("""{"temperature":21}""")
        val task = JsonDownloadTask("$url?location_id=gn:1", false)
        var onMain = false
        // Records whether the finish callback ran on the main looper.
        task.setOnFinishCallbackFun { onMain = Looper.myLooper() == Looper.getMainLooper() }
        assertEquals("21", JsonUtil.findString(run(task).getJsonObject(), "temperature"))
        val r = server.takeRequest()
        // The request line keeps the query string, and the shared User-Agent header is sent.
        assertEquals(listOf(true, "GET /w?location_id=gn:1 HTTP/1.1", HttpClientFactory.USER_AGENT),
            listOf(onMain, r.requestLine, r.getHeader("User-Agent")))
    }

    @Test
    fun postSendsJsonTextWithHeaders() {
        reply("saved")
        val task = AndroidPostTextTask(url, "{}")
        task.headers["X-Client"] = "t"
        assertEquals("saved", run(task).responseText)
        val r = server.takeRequest()
        assertEquals(listOf("POST", "{}", "application/json; charset=utf-8", "t", HttpClientFactory.USER_AGENT),
            listOf(r.method, r.body.readUtf8(), r.getHeader("Content-Type"), r.getHeader("X-Client"), r.getHeader("User-Agent")))
    }

    @Test
    fun errorPaths() {
        reply(code = 404)
        // A 404 becomes an HttpError with that status; a 200 body that is not JSON gives the error
        // id.
        assertEquals(404, (run(JsonDownloadTask(url, false)).error as HttpError).statusCode)
        reply("not json")
        assertEquals("error", run(JsonDownloadTask(url, false)).error!!.id)
        for (task in listOf(AndroidHttpGetTextTask(url), AndroidPostTextTask(url, "x"))) {
            // A body cut off mid-read gives loadError for both GET and POST.
            server.enqueue(MockResponse().setBody("cut off").setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY))
            assertEquals("loadError", run(task).error!!.id)
        }
        val dead = "http://127.0.0.1:1/"
        // Nothing listens on port 1, so connecting fails with loadError; with no active network
        // the same address gives noConnection instead.
        assertEquals("loadError", run(AndroidHttpGetTextTask(dead)).error!!.id)
        cm.setActiveNetworkInfo(null)
        assertEquals("noConnection", run(AndroidPostTextTask(dead, "x")).error!!.id)
        // A malformed URL gives error, and a locked InternetAccess fails the task with its own id.
        assertEquals("error", run(AndroidHttpGetTextTask("ht!tp://x")).error!!.id)
        InternetAccess.locked = true
        assertEquals("internetAccessLocked", run(AndroidHttpGetTextTask(url)).error!!.id)
        // Four requests reached the server: the 404, the non-JSON reply and the two cut-off
        // replies. The dead address, no network, bad URL and locked cases sent nothing.
        assertEquals(4, server.requestCount)
    }

    @Test
    fun cancelDropsLateResultAndRetrySendsAgain() {
        reply("late")
        val task = AndroidHttpGetTextTask(url)
        task.start()
        server.takeRequest()
        Thread.sleep(300) // the reply is posted by now
        // Cancelling after the reply is posted but before the main looper runs it leaves no text
        // and no error.
        task.cancel()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(task.isCancelled && task.responseText == null && task.error == null)

        reply(code = 500)
        reply("ok")
        val failed = run(AndroidHttpGetTextTask(url))
        // The 500 fails the first try; retry(true) sends a new request, which gets ok, three
        // requests in this test.
        assertEquals(500, (failed.error as HttpError).statusCode)
        failed.retry(true)
        waitFor { failed.isFinished }
        assertEquals(listOf(true, "ok", 3), listOf(failed.isSuccess, failed.responseText, server.requestCount))
    }

    @Test
    fun aTaskStartingWhileAnothersResultIsQueuedKeepsBoth() {
        reply("a")
        reply("b")
        val first = AndroidHttpGetTextTask(url).apply { start() }
        // Sleeps in 5 ms steps while the main looper is idle, up to about 5 s, so the first reply
        // is already queued when the second task starts. Each task must still get its own reply.
        repeat(1000) { if (shadowOf(Looper.getMainLooper()).isIdle) Thread.sleep(5) } // until the first reply is queued
        val second = run(AndroidHttpGetTextTask(url))
        assertEquals(listOf("a", "b"), listOf(first.responseText, second.responseText))
    }

    @Test
    fun urlUtilsAndNetworkEvent() {
        assertEquals("b.json", UrlUtils.getLastPathSegment("http://h/a/b.json"))
        // A URL with no path segment throws; invalid base64 gives null; encodeValue writes a space
        // as %20.
        assertThrows(IllegalStateException::class.java) { UrlUtils.getLastPathSegment("http://h") }
        assertEquals("hi", String(UrlUtils.decodeBase64("aGk=")!!))
        assertNull(UrlUtils.decodeBase64("%%"))
        assertEquals("a%20b%26c", UrlUtils.encodeValue("a b&c"))

        var fired = 0
        val listener = EventListener<Event> { fired++ }
        NetworkStatus.eventDispatcher().add(listener)
        val network = ShadowNetwork.newInstance(1)
        // One loss and one return of the network reach the listener as two events.
        cm.networkCallbacks.forEach { it.onLost(network); it.onAvailable(network) }
        NetworkStatus.eventDispatcher().remove(listener)
        assertEquals(2, fired)
    }
}
