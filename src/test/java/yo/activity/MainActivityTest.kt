/*
 * Launches the main activity and checks how the home screen starts. It finds a HomeFragment in
 * main_content with both controllers set, home location gn:524901 in country ru and text starting
 * "Moscow, Russia". It also checks the landscape resolved for the "#home" location id.
 */
package yo.activity

import android.widget.TextView
import app.menu.HomeFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testutil.launch
import yo.app.R
import yo.lib.mp.model.YoModel

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsWithHomeScreenAndItsControllers() {
        val activity = launch()
        val home = activity.fragmentManager.findFragmentById(R.id.main_content) as HomeFragment
        assertNotNull(home.controller)
        assertNotNull(home.overflowMenuController)
        assertEquals("gn:524901", home.controller.getModel().getLocation().mainResolvedId)
        assertEquals("ru", home.locationInfo.countryId)
        assertTrue(activity.findViewById<TextView>(R.id.home_text).text.startsWith("Moscow, Russia"))
        assertEquals("com.yowindow.valley", YoModel.landscapeManager.resolveLandscapeIdForLocationId("#home"))
    }
}
