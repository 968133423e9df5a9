/*
 * Holds the helpers the menu tests share and checks the rows of the home screen's overflow menu.
 * home() launches MainActivity with the user root domain on local port 1, where the weather
 * request is refused. drain() then settles the home thread and the main looper. menu() opens the
 * popup through the menu button and returns its list, and tap() clicks a row by its item id. The
 * tests change process-wide state (features, store, purchases, remote config, translations,
 * selected location), and resetGlobals() in each @After puts it back for the next test.
 */
package app.menu

import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.content.res.Configuration
import android.os.Looper
import android.view.View
import android.widget.ListView
import billing.StockPurchases
import core.Features
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import locale.Localization
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import testutil.launch
import testutil.waitFor
import time.TimeUtil
import yo.activity.*
import yo.app.R
import yo.host.ui.alarm.AlarmListActivity
import yo.lib.mp.model.Store
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.options.*
import yo.wallpaper.Wallpaper

/** The home screen once its weather load (refused here) is over. */
internal fun home(): MainActivity {
    // Set before launch so the first weather request already goes to this address.
    GeneralSettings.setUserRootDomain("127.0.0.1:1")
    val a = launch()
    // The failed load sets weatherError; before that, the home screen may still be posting work.
    waitFor { a.homeFragment.controller.weatherError != null }
    drain(a)
    return a
}

/** Waits for the home thread's posted work, then runs the main thread's. */
internal fun drain(a: MainActivity) {
    val latch = CountDownLatch(1)
    // The latch opens once the home thread reaches this post; the 5-second cap fails the test
    // rather than letting it hang.
    a.homeFragment.controller.threadController.post { latch.countDown() }
    assertTrue(latch.await(5, TimeUnit.SECONDS))
    // Work on the home thread may post back to the main thread, so the main looper is idled after
    // the latch opens.
    shadowOf(Looper.getMainLooper()).idle()
}

internal fun popup() = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow

internal fun menu(a: MainActivity): ListView {
    a.findViewById<View>(R.id.menu_button).performClick()
    // The list is read from the latest popup window, which the click has just shown.
    return popup().contentView.findViewById(R.id.overflow_menu_list)
}

internal fun ListView.items() = (0 until count).map { adapter.getItem(it) as SurpriseMenuItem }

/**
 * Rows are found by itemId, not by position, so the same call works whatever rows come before.
 */
internal fun ListView.tap(id: Int) = performItemClick(null, items().indexOfFirst { it.itemId == id }, 0)

/**
 * Each call takes the next started activity Intent off the queue, so repeated calls see successive
 * starts.
 */
internal fun started(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

internal fun title() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString()

/**
 * The live remote config map: tests write flags into it directly, and resetGlobals() clears it.
 */
internal val remote = YoModel.remoteConfig.values

/**
 * Returns every global a menu test changes to the state the tests expect at start, including a
 * free user, no remote flags and the home location selected.
 */
internal fun resetGlobals() {
    Features.apply { isTest = false; isCaptureEnabled = false; isStoreShots = false; isVideoCapture = false; hideAds = false }
    YoModel.apply { store = Store.GOOGLE; avoidStoreLinking = false; locationManager.selectedId = LocationManager.HOME }
    StockPurchases.instance.apply { isPaid = false; isTrialRunning = false; hasUserTriedIntroductorySubscription = false }
    remote.clear()
    Localization.translations.clear()
}

@RunWith(RobolectricTestRunner::class)
class OverflowMenuTest {
    @After
    fun tearDown() = resetGlobals()

    /**
     * Takes the items, then dismisses the popup so the next menu() call builds the rows again from
     * the current state.
     */
    private fun rows(a: MainActivity) = menu(a).items().also { popup().dismiss() }

    private fun ids(a: MainActivity) = rows(a).map { it.itemId }

    private fun label(a: MainActivity, id: Int) = rows(a).find { it.itemId == id }?.label

    private fun opened() = started()?.component?.className

    @Test
    fun rowsFollowModeLocationStoreAndLicence() {
        val a = home()
        // Moscow, portrait, free user
        assertEquals(listOf(22, 20, 1, 0, 2, 10, 11, 18), ids(a))
        // The first row for a free user in portrait opens a link, passed as the started Intent's
        // data.
        menu(a).tap(22)
        assertEquals("https://t.me/joinchat/example-chat-2", started()?.dataString)
        assertEquals("Settings", label(a, 1))
        // Labels go through Localization each time the menu is built, so a translation added now
        // shows on the next open.
        Localization.translations["Options"] = "Optionen"
        assertEquals("Optionen", label(a, 1))
        // Debug mode puts rows 101 and 102 ahead of the rest.
        DebugOptions.isDebugMode = true
        assertEquals(listOf(101, 102, 22), ids(a).take(3))
        DebugOptions.isDebugMode = false
        remote["show_landscape_menu_item"] = true
        assertEquals(17, ids(a)[1])

        // With the radar flag, row 12 reads Map at the first location and Radar at the second,
        // where row 22 also drops out. Without the flag the row is gone at the second location but
        // still reads Radar at the third, and it opens RadarActivity.
        remote["foreca_radar_enabled"] = true
        assertEquals("Map", label(a, 12))
        val location = a.homeFragment.controller.getModel().getLocation()
        location.select("gn:2950159")
        assertEquals("Radar", label(a, 12))
        assertFalse(22 in ids(a))
        remote.remove("foreca_radar_enabled")
        assertNull(label(a, 12))
        location.select("gn:5128581")
        assertEquals("Radar", label(a, 12))
        menu(a).tap(12)
        assertEquals(RadarActivity::class.java.name, opened())
        // With the other store value, row 12 is not listed.
        YoModel.store = Store.AMAZON
        assertFalse(12 in ids(a))
        YoModel.store = Store.GOOGLE

        val chooser = Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER)
        // A resolver for the chooser Intent lets the wallpaper row start it.
        shadowOf(a.packageManager).addResolveInfoForIntent(chooser, ResolveInfo().apply { activityInfo = ActivityInfo() })
        menu(a).tap(5)
        assertEquals(chooser.action, started()?.action)
        shadowOf(a.application).grantPermissions("android.permission.SET_WALLPAPER_COMPONENT")
        // Once this app's Wallpaper is the set live wallpaper and its engine turns visible, the
        // engine reports the wallpaper as running and row 5 is hidden. onDestroy reports it as
        // stopped, and the row comes back.
        WallpaperManager.getInstance(a).setWallpaperComponent(ComponentName(a, Wallpaper::class.java))
        val engine = Robolectric.setupService(Wallpaper::class.java).onCreateEngine()
        engine.onVisibilityChanged(true)
        assertFalse(5 in ids(a))
        engine.onDestroy()
        assertTrue(5 in ids(a))

        YoModel.avoidStoreLinking = true
        assertFalse(10 in ids(a))
        YoModel.avoidStoreLinking = false
        // A rate click 31 days ago hides row 10, and so does avoidStoreLinking; a click just now
        // shows the row again.
        GeneralOptions.rateClickedGmt = TimeUtil.currentGmtMillis() - 31 * 24 * 3600 * 1000L
        assertFalse(10 in ids(a))
        GeneralOptions.rateClickedGmt = TimeUtil.currentGmtMillis()
        assertTrue(10 in ids(a))

        // In sale mode the last row carries the remote discount percent; a running trial removes
        // row 18.
        remote["sale_mode"] = true
        remote["discount_percent"] = 30
        assertEquals("Sale! 30% off", rows(a).last().label)
        StockPurchases.instance.isTrialRunning = true
        assertFalse(18 in ids(a))

        // A remote notification text adds row 16 at the end. A paid user loses that row unless the
        // notification is flagged as not an ad.
        remote["overflow_notification_text"] = "News"
        assertEquals(16, ids(a).last())
        StockPurchases.instance.isPaid = true
        assertFalse(16 in ids(a))
        remote["overflow_notification_not_ad"] = true
        assertEquals(16, ids(a).last())
    }

    @Test
    @Config(qualifiers = "land")
    fun locationsRowOnlyInLandscapeOnAPhone() {
        // In landscape on a phone-size screen, row 21 exists and opens LocationsActivity; the
        // added +large qualifier removes it.
        val a = home()
        menu(a).tap(21)
        assertEquals(LocationsActivity::class.java.name, opened())
        RuntimeEnvironment.setQualifiers("+large")
        assertFalse(21 in ids(a))
    }

    @Test
    fun rowsAndHeaderButtonsReachTheirTargetsAndClose() {
        // These are set before home() so the first menu already has the test, landscape and
        // notification rows.
        Features.isTest = true
        remote["show_landscape_menu_item"] = true
        remote["overflow_notification_text"] = "News"
        remote["overflow_notification_url"] = "https://news.example/"
        val a = home()
        // Each of these rows starts its screen and closes the popup.
        for ((id, screen) in listOf(20 to WeatherActivity::class, 1 to SettingsActivity::class, 11 to ProblemActivity::class, 17 to LandscapeActivity::class)) {
            menu(a).tap(id)
            assertEquals(screen.java.name, opened())
            assertFalse(popup().isShowing)
        }
        menu(a).tap(16)
        assertEquals("https://news.example/", started()?.dataString)
        menu(a).tap(18)
        assertEquals("Get Full Version", title())
        remote["sale_mode"] = true
        menu(a).tap(18)
        // With no discount_percent set, the sale title shows 0%.
        assertEquals("Sale! 0% off", title())
        menu(a).tap(102)
        assertEquals("Server", title())
        Features.apply { isCaptureEnabled = true; isStoreShots = true; isVideoCapture = true }
        // Both capture rows queue their work, so drain() is needed before the log holds both start
        // messages, in tap order.
        for (id in listOf(14, 15)) menu(a).tap(id)
        drain(a)
        assertEquals(listOf("store shots started", "video capture started"), ShadowLog.getLogsForTag("capture").map { it.msg })

        // a separator does nothing, a second show() keeps the one popup, the rate screen leaves it open
        val list = menu(a)
        val first = popup()
        list.tap(0)
        menu(a)
        assertSame(first, popup())
        // The list from the first open still works after the second show, since the popup is the
        // same one.
        list.tap(10)
        assertEquals(RateActivity::class.java.name, opened())
        assertTrue(first.isShowing)
        first.dismiss()
        // With five_star_trick on, row 10 opens the store page directly and closes the popup
        // instead of opening RateActivity.
        remote["five_star_trick"] = true
        menu(a).tap(10)
        assertEquals(YoModel.store.pageUrl, started()?.dataString)
        assertFalse(popup().isShowing)

        // Each header button closes the popup. The alarm start and the surprise dialog are checked
        // after the loop, where started() and title() read them.
        for (button in listOf(R.id.alarm, R.id.surprise, R.id.refresh)) {
            menu(a)
            popup().contentView.findViewById<View>(button).performClick()
            assertFalse(popup().isShowing)
        }
        assertEquals(AlarmListActivity::class.java.name, opened())
        assertEquals("Surprises", title())

        // only a real orientation change closes the popup
        val land = Configuration(a.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE }
        menu(a)
        // The first call changes the orientation and closes the popup. The second passes the same
        // configuration again, so the popup stays open.
        a.onConfigurationChanged(land)
        assertFalse(popup().isShowing)
        menu(a)
        a.onConfigurationChanged(land)
        assertTrue(popup().isShowing)
    }
}
