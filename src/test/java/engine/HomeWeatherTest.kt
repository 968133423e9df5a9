/*
 * Tests the home screen against a local MockWebServer standing in for the weather service, whose
 * root domain setUp points at the server's port. Each reply must be queued before the action that
 * fetches it. serve() queues one JSON weather body. reload() queues a body or a 500, calls the
 * controller's reloadWeather(), and waits until the model or the error reflects the new fetch. The
 * tests follow the overflow menu controller's cloudy state across fetches, failures and detach.
 */
package engine

import android.view.View
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testutil.launch
import testutil.waitFor
import yo.activity.MainActivity
import yo.app.R
import yo.lib.mp.model.options.GeneralSettings

@RunWith(RobolectricTestRunner::class)
class HomeWeatherTest {
    private val server = MockWebServer()

    @Before
    fun setUp() {
        server.start()
        GeneralSettings.setUserRootDomain("127.0.0.1:" + server.port)
    }

    @After
    fun tearDown() = server.shutdown()

    private fun serve(clouds: String) =
        server.enqueue(MockResponse().setBody("{\"temperature\": 5.4, \"clouds\": \"$clouds\", \"description\": \"Some clouds\"}"))

    private fun reload(activity: MainActivity, clouds: String?) {
        if (clouds != null) serve(clouds) else server.enqueue(MockResponse().setResponseCode(500))
        // The count taken first lets the wait below tell this fetch from earlier ones. With a null
        // clouds the clouds check passes at once, so only the new request and an error matter.
        val count = server.requestCount
        activity.homeFragment.controller.reloadWeather()
        waitFor { server.requestCount > count && activity.homeFragment.controller.getModel().getMomentModel().weather.sky.clouds.value.let { clouds == null || it == clouds } }
        waitFor { clouds != null || activity.homeFragment.controller.weatherError != null }
    }

    @Test
    fun refreshFromTheMenuMakesItCloudy() {
        // Queued before launch, since starting the activity fetches the weather, as the request
        // taken below shows.
        serve("clear")
        val activity = launch()
        val home = activity.homeFragment
        waitFor { home.controller.getModel().getMomentModel().weather.have }
        assertTrue(server.takeRequest().path!!.startsWith("/weather/current?location_id=gn:524901"))
        serve("mostlyCloudy")
        activity.findViewById<View>(R.id.menu_button).performClick()
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<View>(R.id.refresh).performClick()
        waitFor { home.overflowMenuController.isCloudy() }
        // The body's 5.4 must show as "5°C".
        assertTrue(activity.findViewById<android.widget.TextView>(R.id.home_text).text.contains("5°C, Some clouds"))
    }

    @Test
    fun cloudyRuleErrorsAndDetach() {
        serve("mostlyCloudy")
        val activity = launch()
        val menu = activity.homeFragment.overflowMenuController
        waitFor { menu.isCloudy() }
        // A 500 leaves the last clouds in place, so the menu must still count as cloudy.
        reload(activity, null)
        val weather = activity.homeFragment.controller.getModel().getMomentModel().weather
        assertEquals("mostlyCloudy", weather.sky.clouds.value)
        assertTrue(menu.isCloudy())
        reload(activity, "clear")
        waitFor { !menu.isCloudy() }
        // Detach comes before the last reload, so that reload's clouds must not turn the menu
        // cloudy.
        menu.detach()
        reload(activity, "partlyCloudy")
        assertFalse(menu.isCloudy())
    }
}
