/*
 * A manual launcher run as a test. It builds the launch intent from system properties and starts
 * the main activity, then waits for weather or an error. It opens the overflow menu and prints the
 * home text and each menu row.
 */
package yo.app

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ListView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testutil.launch
import testutil.waitFor
import yo.lib.mp.model.options.GeneralSettings

/**
 * Starts the app as its user does (README): -Dstart.root=<root domain>, -Dstart.action, -Dstart.data and
 * -Dstart.extras=key=value,... make the launch intent; prints what the home screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        System.getProperty("start.root")?.let { GeneralSettings.setUserRootDomain(it) }
        val intent = Intent(System.getProperty("start.action") ?: Intent.ACTION_MAIN)
        System.getProperty("start.data")?.let { intent.data = Uri.parse(it) }
        // Entries without '=' are dropped. Each remaining entry splits at its first '=', so
        // "a=b=c" gives key a and value "b=c".
        System.getProperty("start.extras")?.split(',')?.filter { it.contains('=') }?.forEach {
            intent.putExtra(it.substringBefore('='), it.substringAfter('='))
        }
        val activity = launch(intent)
        val controller = activity.homeFragment.controller
        // runCatching keeps the 10 s timeout from failing the run, so the screen is printed even
        // if no answer came.
        runCatching { waitFor(10000) { controller.getModel().getMomentModel().weather.have || controller.weatherError != null } }
        activity.findViewById<View>(R.id.menu_button).performClick()
        // The condition holds at once, so this just idles the main looper, letting the click open
        // the popup.
        waitFor { true }
        println("== Home screen\n" + activity.findViewById<TextView>(R.id.home_text).text)
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        val list = popup.contentView.findViewById<ListView>(R.id.overflow_menu_list)
        println("== Overflow menu\n[Refresh] [Alarm] [Surprise]")
        for (i in 0 until list.adapter.count) {
            val item = list.adapter.getItem(i) as app.menu.SurpriseMenuItem
            // A row of kind 1 prints as a divider. Other rows join emoji and label, leaving out
            // whichever is null.
            println(if (item.kind == 1) "----" else listOfNotNull(item.emoji, item.label).joinToString(" "))
        }
    }
}
