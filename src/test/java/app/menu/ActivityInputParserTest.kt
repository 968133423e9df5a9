/*
 * Checks how ActivityInputParser turns an Intent into a location id, a date and time and a launch
 * flag. Some cases call parseIntent directly; others launch MainActivity with the Intent and read
 * the home model. parse() builds a fresh parser for each Intent, so no state carries from one case
 * to the next.
 */
package app.menu

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import testutil.launch
import time.TimeUtil
import yo.activity.YoActivityInputException

@RunWith(RobolectricTestRunner::class)
class ActivityInputParserTest {
    private fun view(data: String) = Intent(Intent.ACTION_VIEW, Uri.parse(data))

    /**
     * apply hands back the parser itself, so the assertions can read the fields that parseIntent
     * filled.
     */
    private fun parse(intent: Intent) = ActivityInputParser().apply { parseIntent(intent) }

    @Test
    fun launchIntentSelectsItsLocationAndMoment() {
        val activity = launch(view("{\"geoname_id\": 524901}").putExtra("date", "2030-05-31").putExtra("time", "14:30"))
        val model = activity.homeFragment.controller.getModel()
        assertEquals("gn:524901", model.getLocation().id)
        val moment = model.getMomentModel().moment
        assertFalse(moment.isNow())
        // The parsed date is divided by 1000, so it is in milliseconds; the clock time is then
        // added in seconds: 14 h is 50400 s and 30 min is 1800 s, 52200 s in all.
        assertEquals(TimeUtil.parseDate("2030-05-31") / 1000 + 14 * 3600 + 30 * 60, moment.localSeconds)
    }

    @Test
    fun locationFromDataAndExtras() {
        assertEquals("gn:703448", parse(view("http://example.com/weather?location_id=gn:703448")).locationId)
        // An id without the gn: prefix is rejected with IllegalStateException, whether it comes in
        // the query or in the locationId extra. A valid extra wins over the geoname id given in
        // the data.
        assertThrows(IllegalStateException::class.java) { parse(view("http://example.com/weather?location_id=703448")) }
        assertEquals("gn:5128581", parse(view("{\"geoname_id\": 524901}").putExtra("locationId", "gn:5128581")).locationId)
        assertThrows(IllegalStateException::class.java) { parse(Intent().putExtra("locationId", "5128581")) }
    }

    @Test
    fun contentUris() {
        parse(view("content://files.example/a/b.yla"))
        // A content uri with no host naming a jpg fails the parser; launching with it shows a
        // toast instead and leaves the home location selected.
        assertThrows(YoActivityInputException::class.java) { parse(view("content:///b.jpg")) }
        val activity = launch(view("content:///b.jpg"))
        assertEquals("Can not open uri", ShadowToast.getTextOfLatestToast())
        assertEquals("#home", activity.homeFragment.controller.getModel().getLocation().id)
    }

    @Test
    fun notificationOpenForHomeSelectsHome() {
        val intent = Intent(Intent.ACTION_MAIN).addCategory("rain_notification").putExtra("locationId", "gn:524901")
        val parser = parse(intent)
        // A rain notification opened with ACTION_MAIN for this id is reported as '#home' and still
        // counts as a launch; without an action, another id is kept as given.
        assertEquals("#home", parser.locationId)
        assertTrue(parser.isLaunch)
        assertEquals("gn:703448", parse(Intent().addCategory("rain_notification").putExtra("locationId", "gn:703448")).locationId)
    }

    @Test
    fun plainLaunch() {
        val parser = parse(Intent(Intent.ACTION_MAIN))
        assertTrue(parser.isLaunch)
        assertNull(parser.locationId)
        assertTrue(TimeUtil.isUnset(parser.date))
        // A time extra alone is enough to stop the Intent counting as a plain launch.
        assertFalse(parse(Intent(Intent.ACTION_MAIN).putExtra("time", "08:00")).isLaunch)
    }
}
