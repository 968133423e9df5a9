/*
 * Loads locations from JSON into a map by id and keeps the home and selected ids, resolving
 * "#home" to the home before lookups.
 */
package yo.lib.mp.model.location

import org.json.JSONObject
import yo.lib.mp.model.options.GeneralSettings

/** The known locations, the home and the selected one; "#home" stands for the home's id. */
class LocationManager {
    private val infos = LinkedHashMap<String, LocationInfo>()
    private var homeId: String? = null
    @JvmField
    var selectedId: String? = HOME

    fun load(json: JSONObject) {
        // Each load starts over with the home selected. New locations are added to those already
        // held, and a repeated id replaces the earlier info.
        selectedId = HOME
        val list = json.getJSONArray("locations")
        for (i in 0 until list.length()) {
            val info = LocationInfo(list.getJSONObject(i))
            infos[info.id] = info
        }
        setHomeId(json.getString("home"))
    }

    fun setHomeId(id: String) {
        homeId = id
        // Saves the home's lowercase country code, which LicenseManager reads; an id that was not
        // loaded saves null.
        GeneralSettings.lastHomeCountryCode = infos[id]?.findCountryCode()
    }

    fun resolveHomeId() = homeId

    /**
     * Example: "#home" gives the home id, which is null before setHomeId, while "gn:5" comes back
     * unchanged.
     */
    fun resolveId(id: String?) = if (id == HOME) homeId else id

    fun resolveCityIdOrNull(id: String?) = resolveId(id)?.takeIf { infos.containsKey(it) }

    fun getInfo(id: String?) = infos[resolveId(id)]

    companion object {
        const val HOME = "#home"
    }
}
