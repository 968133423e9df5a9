package yo.activity

import android.app.Activity

// Screens of the larger app that the home screen opens; each shows its manifest label as its title.
class WeatherActivity : Activity()

class LocationsActivity : Activity()

class SettingsActivity : Activity()

class RateActivity : Activity()

class ProblemActivity : Activity()

class RadarActivity : Activity()

class LandscapeActivity : Activity()

/** Takes the extras extra_scroll_to_landscape and extra_scroll_to_middle. */
class LandscapeListActivity : Activity()
