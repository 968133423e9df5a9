/*
 * Checks the surprise dialog opened from the overflow menu's surprise button: which rows it lists
 * for the weather, locale, store and licence, and what tapping them starts. It uses the shared
 * menu helpers. After each test it resets the globals and the default locale, which one test
 * changes.
 */
package app.menu

import android.os.Looper
import android.view.View
import android.widget.ListView
import billing.StockPurchases
import core.Features
import java.time.Duration
import java.util.Locale
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import surprise.FootballSurprise
import yo.activity.MainActivity
import yo.app.R
import yo.lib.mp.model.Store
import yo.lib.mp.model.YoModel

@RunWith(RobolectricTestRunner::class)
class SurpriseMenuTest {
    private val locale = Locale.getDefault()

    @After
    fun tearDown() {
        resetGlobals()
        Locale.setDefault(locale)
    }

    private fun surprises(a: MainActivity): ListView {
        menu(a)
        popup().contentView.findViewById<View>(R.id.surprise).performClick()
        return ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.list)
    }

    private fun labels(a: MainActivity) = surprises(a).items().map { it.label }

    /**
     * Ids of the surprises the landscape has shown, in the order they were shown.
     */
    private fun shown(a: MainActivity) = a.homeFragment.controller.renderer.scene.landscape.shownSurprises

    @Test
    fun listHasLandscapeSurprisesFirstAndAdsOnlyForFreeUsers() {
        val a = home()
        assertEquals(listOf("Balloon", "UFO", "Football", "Fiesta", "Frost Orb - Ad"), labels(a))
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // Cloudy weather adds Amelie before the ad rows. Opening the list again keeps the same
        // dialog rather than creating a new one.
        a.homeFragment.overflowMenuController.setCloudy(true)
        assertEquals(listOf("Balloon", "UFO", "Football", "Fiesta", "Amelie", "Frost Orb - Ad"), labels(a))
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog())
        remote["fillwords_show_menu_item"] = true
        // Ad labels follow the default locale when the list is built. A running trial, the other
        // store value or hideAds each drop every ad row.
        Locale.setDefault(Locale("ru"))
        assertEquals(listOf("Amelie", "Фрост Орб - Ad", "Игра в слова - Ad"), labels(a).takeLast(3))
        StockPurchases.instance.isTrialRunning = true
        assertEquals("Amelie", labels(a).last())
        StockPurchases.instance.isTrialRunning = false
        YoModel.store = Store.HUAWEI
        assertEquals("Amelie", labels(a).last())
        YoModel.store = Store.GOOGLE
        Features.hideAds = true
        assertEquals("Amelie", labels(a).last())
    }

    @Test
    fun rowsStartFootballOnceShowSurprisesAndOpenAdLinks() {
        val a = home()
        val controller = a.homeFragment.controller.surpriseController
        a.homeFragment.overflowMenuController.setCloudy(true)
        // Tapping row 1 twice records football only once; rows 100, 2 and 3 add balloon, fiesta
        // and amelie in that order.
        for (id in listOf(1, 1, 100, 2, 3)) surprises(a).tap(id)
        drain(a)
        assertEquals(listOf("football", "balloon", "fiesta", "amelie"), shown(a))
        assertTrue(controller.currentSurprise is FootballSurprise)
        // Advancing the main clock by the football duration ends it, and drain() lets the home
        // thread clear currentSurprise.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FootballSurprise.DURATION_MS))
        drain(a)
        assertNull(controller.currentSurprise)

        surprises(a).tap(11)
        assertTrue(started()!!.dataString!!.startsWith("https://play.google.com/"))
        // checkActivities(true) makes starting an activity that nothing resolves throw, so each ad
        // row ends in an Error toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        remote["fillwords_show_menu_item"] = true
        for (id in listOf(11, 12)) {
            ShadowToast.reset()
            surprises(a).tap(id)
            assertEquals("Error", ShadowToast.getTextOfLatestToast())
        }
    }
}
