/*
 * Sets up the home screen. It adds a HomeFragment, parses the launch intent, and passes the
 * location, date and time from it to the fragment. It also relays configuration changes through
 * onConfigurationChange.
 */
package yo.activity

import android.app.Activity
import android.content.res.Configuration
import android.os.Bundle
import android.widget.Toast
import app.menu.ActivityInputParser
import app.menu.ConfigurationChangeEvent
import app.menu.HomeFragment
import rs.lib.mp.event.Signal
import yo.app.R

class MainActivity : Activity() {
    val onConfigurationChange = Signal<ConfigurationChangeEvent>()
    lateinit var homeFragment: HomeFragment
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        homeFragment = HomeFragment()
        // commitNow attaches the fragment before applyInput is called below.
        fragmentManager.beginTransaction().add(R.id.main_content, homeFragment).commitNow()
        val parser = ActivityInputParser()
        try {
            parser.parseIntent(intent)
        } catch (e: YoActivityInputException) {
            Toast.makeText(this, e.message, Toast.LENGTH_SHORT).show()
            // On bad input the message is shown and no input is applied.
            return
        }
        homeFragment.applyInput(parser.locationId, parser.date, parser.time)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        onConfigurationChange.fire(ConfigurationChangeEvent(newConfig))
    }
}
