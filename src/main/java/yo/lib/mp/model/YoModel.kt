package yo.lib.mp.model

import android.content.Context
import org.json.JSONObject
import yo.app.R
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManager
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.options.GeneralSettings

object YoModel {
    /**
     * The last fallback of getRootDomain().
     */
    const val DEFAULT_ROOT_DOMAIN = "main-server.example"

    @JvmField
    val remoteConfig = RemoteConfig()
    @JvmField
    val licenseManager = LicenseManager()
    /** The store this build is for. */
    @JvmField
    var store = Store.GOOGLE
    @JvmField
    var avoidStoreLinking = false
    @JvmField
    val locationManager = LocationManager()
    @JvmField
    val landscapeManager = LandscapeManager()

    /** Loads the location and landscape data shipped with the app. */
    fun load(context: Context) {
        // Also returns the selection to home and sets the home from the file.
        locationManager.load(readJson(context, R.raw.locations))
        // Also resets every location's landscape choice to the file's default.
        LandscapeInfoCollection.load(readJson(context, R.raw.landscapes))
    }

    /**
     * Reads the whole raw file; malformed JSON throws JSONException.
     */
    private fun readJson(context: Context, id: Int) =
        JSONObject(context.resources.openRawResource(id).bufferedReader().use { it.readText() })

    fun getLocationManager() = locationManager

    /** The user's choice, else the domain the ru config gave, else the default. */
    fun getRootDomain(): String = GeneralSettings.getUserRootDomain() ?: GeneralSettings.serverRootDomain ?: DEFAULT_ROOT_DOMAIN
}
