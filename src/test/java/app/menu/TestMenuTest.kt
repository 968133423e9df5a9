/*
 * Checks the test menu and server picker rows of the overflow menu, and how the root domain is
 * chosen. open() turns test mode on before tapping, so those rows are present, and returns the
 * list of the dialog that opens.
 */
package app.menu

import android.widget.ListView
import core.Features
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import yo.activity.LandscapeListActivity
import yo.activity.MainActivity
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.*

@RunWith(RobolectricTestRunner::class)
class TestMenuTest {
    @After
    fun tearDown() = resetGlobals()

    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog()

    private fun open(a: MainActivity, row: Int): ListView {
        Features.isTest = true
        menu(a).tap(row)
        return dialog().listView
    }

    @Test
    fun testRowOpensTheTestMenuAndRunsAnAction() {
        val a = home()
        // The fifth action opens the landscape list at a landscape URL built on the root domain
        // home() set, scrolled to the middle, and closes the dialog.
        open(a, 101).performItemClick(null, 4, 0)
        val list = started()!!
        assertEquals(LandscapeListActivity::class.java.name, list.component?.className)
        assertEquals("http://landscape.127.0.0.1:1/l/2866", list.getStringExtra("extra_scroll_to_landscape"))
        assertTrue(list.getBooleanExtra("extra_scroll_to_middle", false))
        assertFalse(dialog().isShowing)
        // The second action resets a guide given a countdown and a timestamp to the values a new
        // guide has.
        val guide = GeneralOptions.getPaymentIsBackSoonRuGuide().apply { setCountdown(2); setTimestamp(5) }
        open(a, 101).performItemClick(null, 1, 0)
        assertEquals(Guide("never shown").run { listOf(getCountdown(), getTimestamp()) }, guide.run { listOf(getCountdown(), getTimestamp()) })
    }

    @Test
    fun serverPickerOffersTheMirrorToRussiansChecksAndSavesTheChoice() {
        val a = home()
        var list = open(a, 102)
        // Auto comes first and is checked. Choosing a server saves it as the user root domain,
        // choosing Auto clears it, and the dialog closes either way.
        assertEquals(listOf("Auto", "main-server.example", "mirror-server.example"), (0 until list.count).map { list.adapter.getItem(it).toString() })
        assertEquals(0, list.checkedItemPosition)
        list.performItemClick(null, 1, 0)
        assertEquals("main-server.example", GeneralSettings.getUserRootDomain())
        assertFalse(dialog().isShowing)
        list = open(a, 102)
        assertEquals(1, list.checkedItemPosition)
        list.performItemClick(null, 0, 0)
        assertNull(GeneralSettings.getUserRootDomain())
        // With this home country code the picker has two rows, so the mirror is not offered.
        GeneralSettings.lastHomeCountryCode = "de"
        assertEquals(2, open(a, 102).count)
    }

    @Test
    fun rootDomainIsTheUsersChoiceElseTheServersElseTheDefault() {
        // A server value overrides the default, and a user value overrides both.
        assertEquals("main-server.example", YoModel.getRootDomain())
        GeneralSettings.serverRootDomain = "server.example"
        assertEquals("server.example", YoModel.getRootDomain())
        GeneralSettings.setUserRootDomain("user.example")
        assertEquals("user.example", YoModel.getRootDomain())
    }
}
