/*
 * Tests the worker that downloads a config JSON and sets the server root domain from it.
 * serveConfigHost() makes the MockWebServer an HTTPS tunnelling proxy: JVM proxy and trust-store
 * properties send the worker's requests through it. Each reply is queued after one that answers
 * the CONNECT, so every download takes two queued responses. tearDown undoes what the tests
 * change: the properties, the default locale and InternetAccess.locked.
 */
package yo.host.worker

import android.os.Looper
import androidx.work.Data
import androidx.work.WorkerParameters
import app.net.InternetAccess
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.json.JsonDownloadTask
import testutil.waitFor
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralSettings as Settings
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.util.Locale
import java.util.concurrent.TimeUnit.SECONDS

@RunWith(RobolectricTestRunner::class)
class RuConfigDownloadWorkerTest {
    private val server = MockWebServer()
    /**
     * Holds each property's value from before the test set it, null if it was unset, so tearDown
     * can restore or clear it.
     */
    private val saved = HashMap<String, String?>()
    private val locale = Locale.getDefault()

    @After
    fun tearDown() {
        saved.forEach { (k, v) -> if (v == null) System.clearProperty(k) else System.setProperty(k, v) }
        server.shutdown()
        Locale.setDefault(locale)
        InternetAccess.locked = false
    }

    /** The server is the https proxy for config.weatherhost.example, with a certificate the JVM trusts. */
    private fun serveConfigHost(vararg replies: MockResponse) {
        val cert = HeldCertificate.Builder().addSubjectAlternativeName("config.weatherhost.example").build()
        // true makes the server a tunnelling proxy that expects a CONNECT before each request.
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), true)
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        val file = File.createTempFile("trust", ".p12").apply { deleteOnExit() }
        // load(null, null) makes an empty store; the certificate goes in as a trusted entry the
        // JVM will accept.
        KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("c", cert.certificate()) }
            .store(file.outputStream().buffered(), "pw".toCharArray())
        mapOf("https.proxyHost" to "127.0.0.1", "https.proxyPort" to "${server.port}", "javax.net.ssl.trustStore" to file.path,
            "javax.net.ssl.trustStorePassword" to "pw", "javax.net.ssl.trustStoreType" to "PKCS12")
            .forEach { (k, v) -> saved[k] = System.setProperty(k, v) }
        for (r in replies) {
            // UPGRADE_TO_SSL_AT_END then switches the tunnel to TLS for the queued reply that
            // follows.
            server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)) // answers CONNECT
            server.enqueue(r)
        }
    }

    /**
     * Returns the worker together with the future from startWork(), so tests can read both its
     * current task and its result.
     */
    private fun startWorker() = RuConfigDownloadWorker(RuntimeEnvironment.getApplication(), WorkerParameters(Data.Builder().build()))
        .let { it to it.startWork() }

    @Test
    fun startDownloadSetsServerRootDomain() {
        serveConfigHost(MockResponse().setBody("""{"root_domain":"ru.example"}"""))
        Locale.setDefault(Locale.forLanguageTag("ru-RU"))
        Settings.lastHomeCountryCode = "ru"
        RuConfigDownloadWorker.downloadIfDue()
        waitFor { Settings.serverRootDomain != null }
        assertEquals("ru.example", YoModel.getRootDomain())
        // The first takeRequest() gives the CONNECT to port 443, the second the tunnelled path.
        // The file named is the one for a ru locale and a ru home.
        assertEquals("CONNECT config.weatherhost.example:443 HTTP/1.1 /ru_config_ru_locale_ru_home.json",
            server.takeRequest().requestLine + " " + server.takeRequest().path)
    }

    @Test
    fun dueRulesAndFileChoice() {
        InternetAccess.locked = true // the workers here fail at once, sending nothing
        // A changed ruConfigLastDownloadGmt is taken as the sign that downloadIfDue() started a
        // worker. The stub WorkManager posts that start to the main looper, which is idled here.
        fun scheduled(policy: String, language: String, lastGmt: Long): Boolean {
            Settings.ruConfigFetchPolicy = policy
            Settings.ruConfigLastDownloadGmt = lastGmt
            Locale.setDefault(Locale.forLanguageTag(language))
            RuConfigDownloadWorker.downloadIfDue()
            shadowOf(Looper.getMainLooper()).idle()
            return Settings.ruConfigLastDownloadGmt != lastGmt
        }
        val now = System.currentTimeMillis()
        // As expected here, ru_locale starts only under a ru locale, and not one minute after a
        // download. never does not start. all starts under en both two hours after a download and
        // with a stamp two hours ahead.
        assertEquals(listOf(false, false, true, false, true, true), listOf(scheduled("ru_locale", "en", 0),
            scheduled("never", "ru", 0), scheduled("ru_locale", "ru", 0), scheduled("ru_locale", "ru", now - 60_000),
            scheduled("all", "en", now - 7_200_000), scheduled("all", "en", now + 7_200_000)))

        fun file(language: String, home: String?): String {
            Locale.setDefault(Locale.forLanguageTag(language))
            Settings.lastHomeCountryCode = home
            // The file is the url's last segment. Locale ru adds _ru_locale and home ru adds
            // _ru_home; a ua home or no home adds nothing.
            return (startWorker().first.currentTask as JsonDownloadTask).url.substringAfterLast('/')
        }
        assertEquals(listOf("ru_config_ru_locale_ru_home.json", "ru_config_ru_locale.json", "ru_config_ru_home.json", "ru_config.json"),
            listOf(file("ru", "ru"), file("ru", "ua"), file("en", "ru"), file("en", null)))
    }

    @Test
    fun repliesAndStop() {
        serveConfigHost(MockResponse().setBody("""{"root_domain":"a.example"}"""), MockResponse().setBody("{}"),
            MockResponse().setResponseCode(500), MockResponse().setResponseCode(404), MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE))
        // Waits for the task to finish, then needs the future done within a second, and yields the
        // result's class name.
        fun download() = startWorker().also { (worker, _) -> waitFor { worker.currentTask!!.isFinished } }.second.get(1, SECONDS)::class.simpleName
        // A body with root_domain and a bare {} both succeed, and the 500 gives Retry.
        assertEquals(listOf("Success", "Success", "Retry"), List(3) { download() })
        assertEquals("a.example", Settings.serverRootDomain)
        // The 404 fails and clears the stored root domain.
        assertEquals("Failure", download())
        assertNull(Settings.serverRootDomain)

        val (worker, future) = startWorker()
        val task = worker.currentTask!!
        // Ten requests: the four earlier downloads took two each, plus this one's CONNECT and GET,
        // whose reply never comes.
        waitFor { server.requestCount == 10 }
        worker.onStopped()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(task.isCancelled && future.isCancelled)
    }
}
